// Stand-in for the Connect SDK's RokuService: only registered by MainActivity; the stand-in
// discovery finds no Roku.
package com.connectsdk.service;

public class RokuService {
}
