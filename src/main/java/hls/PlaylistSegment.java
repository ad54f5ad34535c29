package hls;

/** A media segment of an HLS playlist, with the key and #EXTINF tags that stand before it. */
public final class PlaylistSegment {
    public final String keyTag;
    public final String extinf;
    public final String url;
    public final Integer sequence;

    public PlaylistSegment(String keyTag, String extinf, String url, Integer sequence) {
        this.keyTag = keyTag;
        this.extinf = extinf;
        this.url = url;
        this.sequence = sequence;
    }
}
