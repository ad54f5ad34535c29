// Stand-in for the Connect SDK's FireTVService: only registered by MainActivity; the stand-in
// discovery finds no Fire TV.
package com.connectsdk.service;

public class FireTVService {
}
