// Stand-in for the Connect SDK's ImageInfo: the URL of a picture that goes with the media.
package com.connectsdk.core;

public class ImageInfo {
    private final String url;

    public ImageInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
