/*
 * These tests check Playlist building, saving and navigation, and DateParser, under Robolectric.
 * expand passes file and type arrays straight to PlaylistExpander, while sample builds four tracks
 * from the Audio318444 resource arrays. The tests cover feed expansion against WebRoot feeds,
 * skipping a failing feed, a JSON round trip through PlaylistLoader and a Parcel round trip of one
 * item. They also cover next and previous under each repeat mode and shuffle, and ISO dates with
 * offsets.
 */
package net.calsazo.AlHussaryMujawed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Titles and descriptions are arrays of nulls of the same length, so episode text can only
     * come from the feeds. The expander title is null as well.
     */
    private static Playlist expand(String[] files, String[] types) {
        WebRoot.start();
        return new Playlist.PlaylistExpander("Podcast28642/podcast_playlist_1", null)
                .expand(files, new String[files.length], new String[files.length], types).build();
    }

    private Playlist sample() {
        return new Playlist.PlaylistExpander("Audio318444/playlist_0", null).addTracks(context, R.array.Audio318444_track_files,
                R.array.Audio318444_track_titles, R.array.Audio318444_track_descriptions,
                R.array.Audio318444_track_types).build();
    }

    @Test
    public void feedOnLoopbackExpandsIntoEpisodes() {
        // One asset plus one feed: the size of 4 is the asset at index 0 followed by three
        // episodes.
        Playlist p = expand(new String[] {"audio/tone1.wav", WebRoot.url("podcast28642.xml")},
                new String[] {"asset", "podcast"});
        assertEquals(4, p.size());
        assertTrue(p.getItem(0).isAsset());
        AudioItem first = p.getItem(1);
        assertEquals(WebRoot.url("audio/p28_1.wav"), first.uri);
        assertTrue(first.isCacheable());
        assertEquals("Episode 1", first.title);
        assertEquals("Mon, 02 Mar 2020 10:00:00 +0000", first.date);
        // The same instant is asserted for the ISO forms in the last test, so both date styles
        // agree.
        assertEquals(1583143200000L, DateParser.parse(first.date).getTime());
        assertEquals("2020", first.year);
        // Durations are in seconds: 750 s is 12 min 30 s, the "12:30" the episode screen shows for
        // episode 2.
        assertEquals(65, first.duration);
        assertEquals(750, p.getItem(2).duration);
        assertEquals(45, p.getItem(3).duration);
        assertEquals("Sample Author A", first.artist);
        assertEquals("Sample Podcast A", first.channel);
        // With no title given to the expander, the playlist title equals the feed's channel.
        assertEquals("Sample Podcast A", p.title);
        // The section tag matches the part of the id "Podcast28642/podcast_playlist_1" before the
        // slash.
        assertEquals("Podcast28642", p.sectionTag);
        assertTrue(p.expandedTime > 0);
    }

    @Test
    public void failedFeedIsSkipped() {
        // The missing feed adds nothing, and "PODCAST " with upper case and a trailing space is
        // still read as a feed. The 3 tracks all come from podcast31860.xml.
        Playlist p = expand(new String[] {WebRoot.url("missing.xml"), WebRoot.url("podcast31860.xml")},
                new String[] {"podcast", "PODCAST "});
        assertEquals(3, p.size());
        assertEquals(WebRoot.url("audio/p31_1.wav"), p.getUri(0));
        assertEquals(3600, p.getItem(0).duration);
        // no feed gave an episode: no playlist, so a saved one is not overwritten by an empty list
        assertNull(expand(new String[] {WebRoot.url("missing.xml")}, new String[] {"podcast"}));
    }

    @Test
    public void jsonRoundTripKeepsTracksAndCurrentIndex() throws Exception {
        Playlist p = sample();
        // Non-default index, repeat mode and expansion time are set so the round trip has
        // something to keep.
        p.setCurrentIndex(2);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.expandedTime = 1000L;
        new Playlist.PlaylistLoader(p).save(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // open comes before read, and open is the step that throws FileNotFoundException for a
        // missing file, as checked below.
        loader.open(context, "test_playlist.json");
        Playlist read = loader.read(context);
        assertTrue(read.matches(p));
        assertEquals(2, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        // Index 3 is typed STREAM by the Audio318444_track_types array, which read keeps.
        assertEquals(AudioItem.Type.STREAM, read.getItem(3).type);
        assertEquals("Track 2", read.getItem(1).title);
        // the stored expansion time, not the file's, is what the managers' max age compares
        assertEquals(1000L, loader.lastModified);

        try {
            new Playlist.PlaylistLoader().open(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }

        Parcel parcel = Parcel.obtain();
        read.getItem(3).writeToParcel(parcel, 0);
        // The position is rewound to 0 after writing, or createFromParcel would start reading at
        // the end of the data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(read.getItem(3)));
        assertTrue(copy.type.isLiveStream());
        assertEquals("Track 4", copy.title);
    }

    @Test
    public void nextAndPreviousFollowRepeatModes() {
        Playlist p = sample();
        // On a fresh sample a MANUAL next ends on index 0 and previous at 0 stays at 0. With the
        // default repeat mode an AUTOMATIC next at the last index (3) stays at 3.
        p.moveToNext(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(3);
        p.moveToNext(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(3, p.getCurrentIndex());

        // ONE_TRACK repeats only on AUTOMATIC (1 to 1). MANUAL still advances (1 to 2) and does
        // not wrap at the end (3 to 3).
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        p.moveToNext(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(1, p.getCurrentIndex());
        p.moveToNext(Playlist.AdvanceMode.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(3);
        p.moveToNext(Playlist.AdvanceMode.MANUAL);
        assertEquals(3, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways: next from 3 gives 0, then previous from 0 gives 3.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.moveToNext(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(3, p.getCurrentIndex());

        p.playOrder = Playlist.PlayOrder.SHUFFLE;
        p.shuffle();
        Set<Integer> seen = new HashSet<>();
        // size MANUAL steps in shuffle order must visit size distinct indexes, so no track repeats
        // within one cycle.
        for (int i = 0; i < p.size(); i++) {
            p.moveToNext(Playlist.AdvanceMode.MANUAL);
            seen.add(p.getCurrentIndex());
        }
        assertEquals(p.size(), seen.size());
    }

    @Test
    public void isoDateOffsetsAreReadWithoutApi24Patterns() {
        // 11:00+01:00 and 05:00-0500 are both 10:00Z, so all three equal the same ms value.
        // Surrounding spaces are accepted, while a one-digit offset hour and non-date text give
        // null.
        assertEquals(1583143200000L, DateParser.parse("2020-03-02T10:00:00Z").getTime());
        assertEquals(1583143200000L, DateParser.parse("2020-03-02T11:00:00+01:00").getTime());
        assertEquals(1583143200000L, DateParser.parse(" 2020-03-02T05:00:00-0500 ").getTime());
        assertNull(DateParser.parse("2020-03-02T10:00:00+1:00"));
        assertNull(DateParser.parse("Episode 12"));
    }
}
