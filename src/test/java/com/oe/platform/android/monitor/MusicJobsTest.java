/*
 * Music to lights, its playback half, from the start as the local user with one stand-in
 * light added by the scan: the light page's Music tab lists the phone's tracks, a tapped track plays
 * in the app's music service, and the played sound colours the light. What the phone's system gives
 * (a media store holding two tracks, the player knowing their files, the service started on the app's
 * bind, the audio system's capture of the playing sound) is the start's tracks: step (standin.media.PhoneMedia).
 */
package com.oe.platform.android.monitor;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import com.oe.platform.android.StartRunner;
import com.oe.platform.android.common.MusicController;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.frame.network.NetworkConfig.DeviceTypes;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

import standin.mesh.StandInLight;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicJobsTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StartRunner.startStandIns();
    }

    @Test
    public void aTrackPlayedFromTheListColoursTheLight() throws Exception {
        StartRunner app = MonitorJobsTest.startWith(Collections.singletonList(DeviceTypes.LightTypes.rgbcw));
        StandInLight light = app.mesh.lights.get(0);
        shadowOf(app.activity().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        app.steps("tracks:Evening Song,Morning Song;tap:" + MonitorJobsTest.name(light) + ";wait:2000;tap:Music;wait:1000");
        app.waitFor("the track list", () -> app.screenText().contains("[tv_sequence] 2:\n    [tv_music_name] Morning Song"));
        app.steps("tap:Morning Song");
        TextView playing = app.find("rl_bar").findViewById(R.id.tv_music_name);
        app.waitFor("the tapped track plays", () -> MusicController.isPlaying() && playing.getText().toString().equals("Morning Song"));
        // The audio system captures the playing sound, a tone, for the app's visualizer.
        app.waitFor("the music makes the light a dim orange", () -> light.state.red > light.state.green && light.state.green > 0
                && light.state.blue == 0 && light.state.level < 64);
        // The bar's play switch pauses the track.
        app.find("rl_bar").findViewById(R.id.iv_switch).performClick();
        assertFalse(MusicController.isPlaying());
    }
}
