/*
 * Holds listener counts, stream status, bitrate and song title parsed from a stream server's
 * status text. parse builds a fresh instance each time, and one shared instance stands for no
 * data.
 */
package net.calsazo.AlHussaryMujawed;

/**
 * Figures of a SHOUTcast-style status page.
 */
public class ShoutcastInfo {

    /**
     * Created with all figures zero and an empty title.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** Non-zero when the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one "no info" instance; callers compare it by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the page text "currentlisteners,streamstatus,peaklisteners,maxlisteners,
     * uniquelisteners,bitrate,songtitle" (markup already stripped); null if it is not one.
     */
    static ShoutcastInfo parse(String text) {
        // The limit of 7 keeps commas inside the song title, e.g. 5,1,9,100,7,128,Artist, Song
        // gives the title "Artist, Song".
        String[] parts = text.trim().split(",", 7);
        if (parts.length < 7)
            return null;
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(parts[0].trim());
            info.status = Integer.parseInt(parts[1].trim());
            info.peakListeners = Integer.parseInt(parts[2].trim());
            info.maxListeners = Integer.parseInt(parts[3].trim());
            info.uniqueListeners = Integer.parseInt(parts[4].trim());
            info.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = parts[6].trim();
        return info;
    }
}
