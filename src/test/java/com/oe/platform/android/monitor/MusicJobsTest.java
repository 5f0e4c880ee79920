/*
 * Music to lights, its playback half (issue 11), from the start as the local user with one stand-in
 * light added by the scan: the light page's Music tab lists the phone's tracks, a tapped track plays
 * in the app's music service, and the played sound colours the light. The test stands in for what
 * the phone's system gives: a media store holding two tracks, the player knowing their file, the
 * service started on the app's bind, and the audio system's capture of the playing sound.
 */
package com.oe.platform.android.monitor;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;
import android.widget.TextView;

import com.oe.platform.android.StartRunner;
import com.oe.platform.android.service.MusicPlay;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

import standin.mesh.StandInLight;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = MusicJobsTest.AudioCaptureRange.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicJobsTest {

    /** The phone's media store: two tracks of one album. */
    public static class MediaStoreStandIn extends ContentProvider {
        static final String PATH = "/sdcard/Music/songs.mp3";

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{Media._ID, Media.DISPLAY_NAME, Media.TITLE, Media.ALBUM, Media.ARTIST,
                    Media.MIME_TYPE, Media.DATA, Media.DURATION, Media.SIZE});
            c.addRow(new Object[]{1, "evening.mp3", "Evening Song", "Songs", "Stand-in Band", "audio/mpeg", PATH, 180000, 4000});
            c.addRow(new Object[]{2, "morning.mp3", "Morning Song", "Songs", "Stand-in Band", "audio/mpeg", PATH, 180000, 4000});
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The phone's audio capture sizes and rate, which Robolectric's Visualizer leaves unanswered (null and 0). */
    @Implements(Visualizer.class)
    public static class AudioCaptureRange extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }
    }

    @BeforeClass
    public static void standIns() throws Exception {
        StartRunner.startStandIns();
    }

    @Test
    public void aTrackPlayedFromTheListColoursTheLight() throws Exception {
        StartRunner app = MonitorJobsTest.startWith(Collections.singletonList(DeviceTypes.LightTypes.rgbcw));
        StandInLight light = app.mesh.lights.get(0);
        Application phone = app.activity().getApplication();
        shadowOf(phone).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, Media.EXTERNAL_CONTENT_URI.getAuthority());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MediaStoreStandIn.PATH), new ShadowMediaPlayer.MediaInfo(180000, 0));
        app.steps("tap:" + MonitorJobsTest.name(light) + ";wait:2000;tap:Music;wait:1000");
        app.waitFor("the track list", () -> app.screenText().contains("[tv_sequence] 2:\n    [tv_music_name] Morning Song"));
        // The system creates the app's music service on its first bind, once the list is loaded.
        MusicPlay service = Robolectric.setupService(MusicPlay.class);
        shadowOf(phone).setComponentNameAndServiceForBindServiceForIntent(new Intent(phone, MusicPlay.class),
                new ComponentName(phone, MusicPlay.class), service.onBind(new Intent()));
        app.steps("tap:Morning Song");
        TextView playing = app.find("rl_bar").findViewById(R.id.tv_music_name);
        app.waitFor("the tapped track plays", () -> service.isPlaying() && playing.getText().toString().equals("Morning Song"));
        // The audio system captures the playing sound, a tone in 8-bit samples, for the app's visualizer.
        ShadowVisualizer capture = shadowOf((Visualizer) ReflectionHelpers.getField(service, "visualizer"));
        capture.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] wave) {
                for (int i = 0; i < wave.length; i++) wave[i] = (byte) (128 + 100 * Math.sin(i * Math.PI / 16));
                return Visualizer.SUCCESS;
            }
        });
        app.waitFor("the music makes the light a dim orange", () -> {
            capture.triggerDataCapture();
            return light.state.red > light.state.green && light.state.green > 0 && light.state.blue == 0 && light.state.level < 64;
        });
        // The bar's play switch pauses the track.
        app.find("rl_bar").findViewById(R.id.iv_switch).performClick();
        assertFalse(service.isPlaying());
    }
}
