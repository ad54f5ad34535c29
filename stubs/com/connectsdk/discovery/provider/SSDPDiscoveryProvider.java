// Stand-in for the Connect SDK's SSDPDiscoveryProvider, which finds DLNA and Roku devices over SSDP.
// MainActivity only registers it; the stand-in DiscoveryManager finds the one device that its
// setting points at.
package com.connectsdk.discovery.provider;

public class SSDPDiscoveryProvider {
}
