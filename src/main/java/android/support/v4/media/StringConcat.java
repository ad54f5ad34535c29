package android.support.v4.media;

/** String helper. */
public final class StringConcat {

    /** Appends first, then second, to the builder and returns its text. */
    public static String concat(StringBuilder builder, String first, String second) {
        // The builder is not cleared first, so any text already in it comes before first.
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }
}
