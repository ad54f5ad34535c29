/*
 * Item click handler for two host lists, selected by mode. In mode 0 the index is a position in
 * the category adapter: a hidden category is toggled back, and a visible one becomes the current
 * filter and the media view is reloaded. Any other mode treats the clicked item as a cast device
 * and connects to it. This happens only while the static CastCommunicationService.connectedDevice
 * is null.
 */
package app.callback;

import android.view.View;
import android.widget.AdapterView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;

import net.cyravio.free.R;
import net.cyravio.free.ui.MainActivity;
import net.cyravio.free.cast.CastCommunicationService;

import app.ui.list.MediaCategory;

public final class ListItemClickListener implements AdapterView.OnItemClickListener {
    public final int mode;
    public final MainActivity host;

    public ListItemClickListener(MainActivity host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int index, long id) {
        switch (mode) {
            case 0: {
                MediaCategory category = host.categoryAdapter.categories.get(index);
                // A category listed as invisible is only toggled and is not opened.
                if (MainActivity.invisibleCategories.contains(category.id)) {
                    host.toggleCategoryVisibility(category.id);
                } else {
                    // Clears the query and collapses the search view before setting the static
                    // filter shared through MainActivity.
                    host.searchQuery = "";
                    host.searchMenuItem.collapseActionView();
                    MainActivity.currentFilter = category.id;
                    // An empty category id shows the app name as the title; otherwise the category
                    // name is used.
                    host.pageTitle = category.id.isEmpty() ? host.getString(R.string.app_name) : category.name;
                    host.showMediaView();
                    host.refreshMediaList();
                }
            } break;
            default: {
                // Clicks are ignored while a device is stored, so the field must be null again
                // before another device can be picked.
                if (CastCommunicationService.connectedDevice == null) {
                    CastCommunicationService.connectedDevice = (ConnectableDevice) adapter.getItemAtPosition(index);
                    // Clearing the device's listeners first leaves host.deviceListener as its only
                    // listener.
                    CastCommunicationService.connectedDevice.getListeners().clear();
                    CastCommunicationService.connectedDevice.addListener(host.deviceListener);
                    // Pairing is set to NONE before connect(), so it applies to this connection
                    // attempt.
                    CastCommunicationService.connectedDevice.setPairingType(DeviceService.PairingType.NONE);
                    CastCommunicationService.connectedDevice.connect();
                    host.devicePicker.pickDevice(CastCommunicationService.connectedDevice);
                }
            }
        }
    }
}
