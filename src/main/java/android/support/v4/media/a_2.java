package android.support.v4.media;

/** String helper. */
public final class a_2 {

    /** Appends a, then b, to the builder and returns its text. */
    public static String h(StringBuilder builder, String a, String b) {
        builder.append(a);
        builder.append(b);
        return builder.toString();
    }
}
