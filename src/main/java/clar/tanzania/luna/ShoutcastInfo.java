/*
 * Parses and holds the six counters and the title from a 7.html body. Callers read the counters as
 * fields and the title through getStreamTitle, which never returns null.
 */
package clar.tanzania.luna;

/**
 * Statistics of a SHOUTcast v1 stream as its 7.html page reports them. The screen shows them in
 * the track info dialog and compares against empty() by reference to mean "no statistics".
 */
public class ShoutcastInfo {

    /**
     * A single shared instance, so comparing with empty() by reference works; its counters are all
     * 0 and its title is empty.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    ShoutcastInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle != null ? streamTitle : "";
    }

    /**
     * Parses a 7.html body: the tags are dropped, leaving
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
     * The title is everything after the sixth comma, since it may hold commas itself. A body with
     * fewer fields or a non-numeric count gives empty().
     */
    static ShoutcastInfo parse(String body) {
        // Example: <html><body>12,1,40,100,30,128,Artist - Song, Live</body></html> becomes
        // 12,1,40,100,30,128,Artist - Song, Live. With the limit of 7, the last field is Artist -
        // Song, Live, kept untrimmed.
        String text = body.replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        // For example, a page with no commas yields a single field.
        if (fields.length < 7) {
            return EMPTY;
        }
        try {
            // Each count is trimmed first, so spaces around the commas are allowed.
            return new ShoutcastInfo(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6]);
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }
}
