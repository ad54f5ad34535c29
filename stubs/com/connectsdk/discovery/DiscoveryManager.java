// Stand-in for the Connect SDK's DiscoveryManager. It finds one device: the stand-in TV at the
// address that the Java system property "connectsdk.device.host" names (by default this machine's
// first non-loopback IPv4 address, as a TV on the phone's network would have, else 127.0.0.1),
// provided that DLNAService, the TV's only service, is registered. start() resolves that address
// off the main thread and calls the listeners' onDeviceAdded on the main looper, or
// onDiscoveryFailed when it does not resolve. The devices found stay listed after stop().
// No pairing is needed with the stand-in TV, so the pairing level changes nothing.
package com.connectsdk.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.command.ServiceCommandError;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DiscoveryManager {
    public enum PairingLevel { ON }

    private static DiscoveryManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<DiscoveryManagerListener> listeners = new ArrayList<>();
    private final Set<Class<?>> services = new HashSet<>();
    private final Map<String, ConnectableDevice> devices = new LinkedHashMap<>();
    private boolean started;

    public static void init(Context context) {
        if (instance == null) instance = new DiscoveryManager();
    }

    public static DiscoveryManager getInstance() {
        // Gives null before init or after destroy; the SDK's getInstance throws an Error then.
        return instance;
    }

    public static void destroy() {
        instance = null;
    }

    public void addListener(DiscoveryManagerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DiscoveryManagerListener listener) {
        listeners.remove(listener);
    }

    public void setPairingLevel(PairingLevel pairingLevel) {
    }

    public void registerDeviceService(Class<?> deviceService, Class<?> discoveryProvider) {
        // The provider is ignored here; the SDK uses it to search the network for that service's
        // devices.
        services.add(deviceService);
    }

    public Map<String, ConnectableDevice> getAllDevices() {
        return devices;
    }

    /** This machine's first non-loopback IPv4 address, else 127.0.0.1. */
    private static String thisMachine() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) return address.getHostAddress();
                }
            }
        } catch (Exception ignored) {
        }
        return "127.0.0.1";
    }

    public void start() {
        if (started) return;
        started = true;
        new Thread(() -> {
            String host = System.getProperty("connectsdk.device.host", thisMachine());
            try {
                String ipAddress = InetAddress.getByName(host).getHostAddress();
                handler.post(() -> found(ipAddress));
            } catch (Exception e) {
                handler.post(() -> {
                    for (DiscoveryManagerListener l : new ArrayList<>(listeners)) l.onDiscoveryFailed(this, new ServiceCommandError("Cannot find " + host + ": " + e));
                });
            }
        }).start();
    }

    private void found(String ipAddress) {
        if (!started || !services.contains(DLNAService.class) || devices.containsKey(ipAddress)) return;
        ConnectableDevice device = new ConnectableDevice(ipAddress, new DLNAService());
        devices.put(ipAddress, device);
        for (DiscoveryManagerListener l : new ArrayList<>(listeners)) l.onDeviceAdded(this, device);
    }

    public void stop() {
        started = false;
    }

    public void onDestroy() {
        stop();
        listeners.clear();
    }
}
