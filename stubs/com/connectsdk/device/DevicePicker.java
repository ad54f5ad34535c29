// Stand-in for the Connect SDK's DevicePicker: a plain AlertDialog that lists the devices the
// DiscoveryManager has found when it is shown; a tap closes it and hands the ListView, whose
// adapter holds the ConnectableDevice items, to the program's OnItemClickListener.
package com.connectsdk.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.connectsdk.discovery.DiscoveryManager;

public class DevicePicker {
    private final Activity activity;
    private AlertDialog dialog;

    public DevicePicker(Activity activity) {
        this.activity = activity;
    }

    public AlertDialog getPickerDialog(String title, AdapterView.OnItemClickListener listener) {
        ArrayAdapter<ConnectableDevice> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        ListView listView = new ListView(activity);
        listView.setAdapter(adapter);
        dialog = new AlertDialog.Builder(activity).setTitle(title).setView(listView).create();
        dialog.setOnShowListener(d -> {
            // Filled once per showing; the SDK's picker also adds devices found while it is open.
            adapter.clear();
            DiscoveryManager manager = DiscoveryManager.getInstance();
            if (manager != null) adapter.addAll(manager.getAllDevices().values());
        });
        listView.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            listener.onItemClick(parent, view, position, id);
        });
        return dialog;
    }

    // The program connects the chosen device itself; the picker has nothing more to do with it.
    public void pickDevice(ConnectableDevice device) {
    }

    public void cancelPicker() {
        if (dialog != null) dialog.dismiss();
    }
}
