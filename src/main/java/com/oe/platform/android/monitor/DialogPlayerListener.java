/*
 * Keeps the control dialog's views in step with MusicController. On onTargetChanged and onPause it
 * posts refreshDisplay through the owning fragment's postIfAlive. refreshDisplay rewrites title,
 * artist, times, seek bar max and the play icon, then loads the cover on TaskPool's serial pool.
 * The dialog calls onPause itself on every show, filling the views before this listener is
 * registered.
 */
package com.oe.platform.android.monitor;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oe.platform.android.common.MusicController;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.TImageView;
import com.ws.utils.TaskPool;

import java.text.SimpleDateFormat;

class DialogPlayerListener implements MusicController.MusicStateListener {
    final MusicFragment owner;
    final TextView musicName;
    final TextView artist;
    final TextView progress;
    final SimpleDateFormat format;
    final TextView duration;
    final SeekBar seekBar;
    final ImageView ivSwitch;
    final TImageView ivBigThumb;

    DialogPlayerListener(MusicFragment owner, TextView musicName,
                         TextView artist, TextView progress,
                         SimpleDateFormat format, TextView duration, SeekBar seekBar, ImageView ivSwitch, TImageView ivBigThumb) {
        this.owner = owner;
        this.musicName = musicName;
        this.artist = artist;
        this.progress = progress;
        this.format = format;
        this.duration = duration;
        this.seekBar = seekBar;
        this.ivSwitch = ivSwitch;
        this.ivBigThumb = ivBigThumb;
    }

    /**
     * Reads the track at getPosition() from the current list. Seek bar progress is left to
     * ProgressTicker; only the max is set here.
     */
    protected void refreshDisplay() {
        final MusicController.Track track = MusicController.getTracks().get(MusicController.getPosition());
        if (null == track) {
            return;
        }
        this.musicName.setText(track.title);
        this.artist.setText(track.artist);
        this.progress.setText(this.format.format(MusicController.getCurrentPosition()));
        this.duration.setText(this.format.format(track.duration));
        this.seekBar.setMax((int) track.duration);
        ImageView imageView;
        int res;
        if (MusicController.isPlaying()) {
            imageView = this.ivSwitch;
            res = R.drawable.pause;
        } else {
            imageView = this.ivSwitch;
            res = R.drawable.play;
        }

        imageView.setImageResource(res);
        // Unlike bindTrackInfo, this task holds the views directly rather than through a weak
        // reference, and it does not change the thumbnail's tint.
        TaskPool.getSerialPool().execute(() -> {
            Bitmap cover = this.owner.extractCover(track.path);
            if (cover != null) {
                DialogPlayerListener.this.owner.postIfAlive(() ->
                    ivBigThumb.setImageBitmap(cover)
                );

            } else {
                DialogPlayerListener.this.owner.postIfAlive(() ->
                    ivBigThumb.setImageResource(R.drawable.ic_music_default)
                );
            }
        });
    }

    @Override
    public void onTargetChanged(int shortId, int devType) {
        this.owner.postIfAlive(this::refreshDisplay);

    }

    /**
     * Play readiness affects none of the dialog's views.
     */
    @Override
    public void onStateChanged(boolean bIsPlayReady) {
        //NOP
    }

    @Override
    public void onPause() {
        this.owner.postIfAlive(this::refreshDisplay);

    }
}
