// Stand-in for the Connect SDK's FireTVDiscoveryProvider, which finds Fire TV devices.
// MainActivity only registers it; the stand-in DiscoveryManager finds the one device that its
// setting points at.
package com.connectsdk.discovery.provider;

public class FireTVDiscoveryProvider {
}
