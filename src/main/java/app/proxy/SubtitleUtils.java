/*
 * Converts subtitles between a millisecond cue form and SRT or WebVTT text. toPlainSrt reads SRT
 * or WebVTT cues into blocks such as "1000 --> 2500" followed by plain text, using parseTimestamp
 * for the times. toWebVtt reads that form back, drops cues before an offset and writes the shifted
 * times through formatTimestamp.
 */
package app.proxy;

import android.text.Html;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SubtitleUtils {
    /**
     * Splits milliseconds into fields by division and remainder, e.g. 3723456 with "," gives
     * 01:02:03,456; sep goes before the milliseconds, "," for SRT and "." for WebVTT.
     */
    public static String formatTimestamp(float input, String sep) {
        int hours = (int) (input / 3600000);
        int minutes = (int) ((input % 3600000) / 60000);
        int seconds = (int) ((input % 60000) / 1000);
        int milliseconds = (int) (input % 1000);

        return String.format(Locale.US, "%02d:%02d:%02d%s%03d", hours, minutes, seconds, sep, milliseconds);
    }

    public static String toWebVtt(int offset, String srt) {
        // Expects toPlainSrt output; blocks without a timing line are skipped, and numbering
        // starts at 1 over the cues that are kept.
        Pattern srtPattern = Pattern.compile("\\s*(\\d*)\\s*-->\\s*(\\d*)\\s*");

        StringBuilder offsetSrt = new StringBuilder("WEBVTT\r\n\r\n");
        int timer = 0;

        for (String block : srt.split("\\R{2}")) {
            Matcher srtMatcher = srtPattern.matcher(block);
            if (srtMatcher.find()) {
                String startTime = srtMatcher.group(1);
                String endTime = srtMatcher.group(2);
                if (startTime != null && endTime != null) {
                    int start = Integer.parseInt(startTime);
                    int end = Integer.parseInt(endTime);
                    if (start >= offset) {
                        timer++;
                        offsetSrt.append(timer).append("\r\n");
                        offsetSrt.append(SubtitleUtils.formatTimestamp(start - offset, ".")).append(" --> ").append(SubtitleUtils.formatTimestamp(end - offset, ".")).append("\r\n");
                        offsetSrt.append(block.substring(srtMatcher.end())).append("\r\n").append("\r\n");
                    }
                }
            }
        }

        return offsetSrt.toString();
    }

    public static String toPlainSrt(String srt) {
        // The cue number line is optional, and anything after the end time on the timing line,
        // such as WebVTT cue settings, is skipped; blocks with no match, like a WEBVTT header, are
        // left out.
        Pattern pattern = Pattern.compile("(?:\\d*\\R)?\\s*([0-9:.,]*)\\s*-->\\s*([0-9:.,]*).*?\\R");

        StringBuilder sb = new StringBuilder();

        for (String block : srt.split("\\R{2}")) {
            Matcher matcher = pattern.matcher(block);
            if (matcher.find()) {
                String start = matcher.group(1);
                String end = matcher.group(2);
                if (start != null && end != null) {
                    int timeStart = parseTimestamp(start);
                    int timeEnd = parseTimestamp(end);
                    // Line breaks are swapped for a marker before Html.fromHtml, which strips tags
                    // but treats newlines as spaces, and are put back as CRLF afterwards.
                    String textSrt = block.substring(matcher.end()).replaceAll("\\R", "#blank#");
                    String text = Html.fromHtml(textSrt).toString().replace("#blank#", "\r\n");
                    sb.append(timeStart).append(" --> ").append(timeEnd).append("\r\n");
                    sb.append(text).append("\r\n").append("\r\n");
                }
            }
        }

        return sb.toString();
    }

    public static int parseTimestamp(String input) {
        // Accepts hh:mm:ss, mm:ss or ss, with "." or "," before the fraction, e.g. 00:01:02,500
        // gives 62500 and 01:02.250 gives 62250.
        String[] parts = input.replace(",", ".").split(":");
        int size = parts.length;
        int hours = size == 3 ? Integer.parseInt(parts[0]) : 0;
        int minutes = size >= 2 ? Integer.parseInt(parts[size - 2]) : 0;
        double seconds = Double.parseDouble(parts[size - 1]);
        int total = (int) ((hours * 3600 + minutes * 60 + seconds) * 1000);

        return total;
    }
}
