// Stand-in for the Connect SDK's DeviceService: a service of a device, known by its name, with the
// capability names it supports. The stand-in TV's one service is DLNAService.
package com.connectsdk.service;

import java.util.List;

public class DeviceService {
    public enum PairingType { NONE, FIRST_SCREEN, PIN_CODE, MIXED }

    private final String serviceName;
    private final List<String> capabilities;

    protected DeviceService(String serviceName, List<String> capabilities) {
        this.serviceName = serviceName;
        this.capabilities = capabilities;
    }

    public String getServiceName() {
        return serviceName;
    }

    public boolean hasCapability(String capability) {
        return capabilities.contains(capability);
    }
}
