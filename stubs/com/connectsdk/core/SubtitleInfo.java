// Stand-in for the Connect SDK's SubtitleInfo: a subtitle track (URL, MIME type, label, language)
// that goes with the media handed to the stand-in TV.
package com.connectsdk.core;

public class SubtitleInfo {
    private final String url;
    private final String mimeType;
    private final String label;
    private final String language;

    /**
     * No getters here, unlike the SDK's SubtitleInfo, which gives each field back.
     */
    private SubtitleInfo(Builder builder) {
        url = builder.url;
        mimeType = builder.mimeType;
        label = builder.label;
        language = builder.language;
    }

    public static class Builder {
        private final String url;
        private String mimeType;
        private String label;
        private String language;

        public Builder(String url) {
            this.url = url;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public SubtitleInfo build() {
            return new SubtitleInfo(this);
        }
    }
}
