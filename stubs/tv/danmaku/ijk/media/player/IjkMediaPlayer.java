/*
 * Stand-in for ijkplayer's IjkMediaPlayer (not served; it also needs native libraries). It hands the
 * work on to the platform MediaPlayer: display, start, pause and volume. The platform player does not
 * report its network read rate, so getTcpSpeed returns 0 (unknown).
 */
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

public class IjkMediaPlayer {

    private final MediaPlayer player = new MediaPlayer();

    public void setDisplay(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    public void start() {
        try {
            player.start();
        } catch (IllegalStateException noSource) {
            // nothing prepared to play yet
        }
    }

    public void pause() {
        try {
            player.pause();
        } catch (IllegalStateException notPlaying) {
            // nothing playing
        }
    }

    public void setVolume(float left, float right) {
        player.setVolume(left, right);
    }

    public long getTcpSpeed() {
        return 0;
    }
}
