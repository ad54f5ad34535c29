// Stand-in for the Connect SDK's ConnectableDevice: the stand-in TV that DiscoveryManager finds at
// the address its setting names, with one service (DLNAService) that gives its capabilities.
// connect() marks it connected and calls onDeviceReady, disconnect() calls onDeviceDisconnected,
// both on the main looper. It needs no pairing, so the pairing type and key change nothing.
package com.connectsdk.device;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.service.DeviceService;

import java.util.ArrayList;
import java.util.List;

public class ConnectableDevice {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ConnectableDeviceListener> listeners = new ArrayList<>();
    private final String ipAddress;
    private final DeviceService service;
    private boolean connected;

    public ConnectableDevice(String ipAddress, DeviceService service) {
        this.ipAddress = ipAddress;
        this.service = service;
    }

    public String getId() {
        return service.getServiceName() + "@" + ipAddress;
    }

    public String getFriendlyName() {
        // The name is made from the address, while a real device's friendly name comes from the
        // device itself.
        return "TV at " + ipAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getConnectedServiceNames() {
        return service.getServiceName();
    }

    public DeviceService getServiceByName(String name) {
        return service.getServiceName().equals(name) ? service : null;
    }

    public boolean hasCapability(String capability) {
        return service.hasCapability(capability);
    }

    public <T> T getCapability(Class<T> capability) {
        return capability.isInstance(service) ? capability.cast(service) : null;
    }

    public List<ConnectableDeviceListener> getListeners() {
        return listeners;
    }

    public void addListener(ConnectableDeviceListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConnectableDeviceListener listener) {
        listeners.remove(listener);
    }

    public void setPairingType(DeviceService.PairingType pairingType) {
    }

    public void sendPairingKey(String pairingKey) {
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        connected = true;
        handler.post(() -> {
            for (ConnectableDeviceListener l : new ArrayList<>(listeners)) l.onDeviceReady(this);
        });
    }

    public void disconnect() {
        connected = false;
        handler.post(() -> {
            for (ConnectableDeviceListener l : new ArrayList<>(listeners)) l.onDeviceDisconnected(this);
        });
    }

    // The device picker lists the device by this name.
    @Override
    public String toString() {
        return getFriendlyName();
    }
}
