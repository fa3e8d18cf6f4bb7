/*
 * Filled by RemoteInfoTask; ItemTrackInfoListener copies artist, album and year but not title.
 */
package net.calsazo.AlHussaryMujawed;

/**
 * Tags read from an audio file; any may be null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
