/*
 * Shows the music screen: a track list, a bar with the current track's cover, title, artist and a
 * circular progress ring, a visual-mode spinner, and a bottom dialog with fuller playback
 * controls. Playback state lives in the static MusicController. The fragment registers a color
 * listener, a keyed state listener and a SpectrumRecorder record listener, and redraws its views
 * when they fire. createContentView must run first, because it assigns recordTip, soundIcon,
 * switchIcon and progressHandler, which refreshControls and onViewDestroyedHook then use. Cover
 * art is decoded on TaskPool's serial pool and handed back through postIfAlive, and
 * onViewDestroyedHook and onStop undo what was registered.
 */
package com.oe.platform.android.monitor;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.permission.PermissionRequester;

import io.reactivex.disposables.Disposable;

import io.reactivex.functions.Consumer;

import com.oe.platform.android.base.BaseFragment;
import com.oe.platform.android.common.AppSettings;
import com.oe.platform.android.common.MusicController;
import com.oe.platform.android.service.MusicPlay;
import com.oe.platform.android.service.SpectrumRecorder;
import com.oe.platform.android.util.ThemeColors;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.oe.platform.android.widget.CircleProgressBar;
import com.oe.platform.android.widget.MusicWave;
import com.oe.platform.android.widget.TImageView;
import com.oe.platform.android.widget.TintImageView;
import com.oe.platform.android.widget.replace.LinearLayoutManager;
import com.ws.up.ui.config.UiFeedbackHelper;
import com.ws.utils.logging.Logger;
import com.ws.utils.TaskPool;
import com.ws.utils.Util;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MusicFragment extends BaseFragment {
    private final static String TAG3=MusicFragment.class.getSimpleName();

    /**
     * Kept as a field so onViewDestroyedHook can remove this same instance, and so
     * playbackListener can forward SpectrumRecorder colors through it to the wave view.
     */
    private MusicController.ThemeColorListener colorListener;
    /**
     * Key for the bar's state listener, which onViewDestroyedHook removes by this key. The dialog
     * registers under its own key built from shortId, so the two never replace each other.
     */
    private String playerListenerKey = MusicFragment.class.getSimpleName() + "bar";
    /**
     * Built once on the first bar click and reused. Later clicks only call show() again, and do
     * nothing while it is already showing.
     */
    private Dialog controlDialog;
    /**
     * Drives the once-a-second refresh of the progress ring, and is cleared in
     * onViewDestroyedHook.
     */
    private Handler progressHandler;
    /**
     * Stays -1 unless the fragment arguments carry a value. It is passed to
     * MusicController.setControlTarget and to musicService.setDevice in startPlayback.
     */
    private int shortId = -1;
    private int devType = -1;
    private SpectrumRecorder musicService = SpectrumRecorder.getInstance();

    private View recordTip = null;
    private TintImageView soundIcon = null;
    private ImageView switchIcon = null;
    private Spinner visualModeSpinner = null;
    /**
     * Every Disposable returned by the PermissionRequester goes here, so that onViewDestroyedHook can
     * call f() on each one whose g() is false.
     */
    private ArrayList<Disposable> permissionRequests = new ArrayList<>();

    /**
     * With permission, uses MusicController's cached tracks when they are non-empty; otherwise it
     * calls loadTracks and fills the list once onTracksLoaded delivers a non-null list. Without
     * permission it only shows a confirm dialog and leaves the list empty. hasPermission is
     * unboxed, so it must not be null.
     */
    public void loadPlaylist(final RecyclerView rlMusicList, final TImageView ivThumb, final TextView tvName,
                             final TextView tvArtist, final CircleProgressBar cpbProgress, Boolean hasPermission) {
        if (hasPermission) {
            List<MusicController.Track> tracks = MusicController.getTracks();
            if (tracks != null && !tracks.isEmpty()) {
                setupPlaylist(rlMusicList, tracks);
                bindTrackInfo(ivThumb, tvName, tvArtist, cpbProgress, MusicController.getPosition());
            } else {
                MusicController.loadTracks(new MusicController.TrackListCallback() {
                    public void onTracksLoaded(final List<MusicController.Track> tracks) {
                        // The track list arrives in a callback, so the list and bar update is
                        // passed through postIfAlive rather than applied directly.
                        postIfAlive(new Runnable() {
                            @Override
                            public void run() {
                                if (tracks != null) {
                                    setupPlaylist(rlMusicList, tracks);
                                    bindTrackInfo(ivThumb, tvName, tvArtist, cpbProgress, MusicController.getPosition());
                                }

                            }
                        });
                    }
                });
            }
        } else {
            showConfirmDialog(UiUtils.getStringRes(R.string.need_to_read_storage_for_music));
        }
    }

    /**
     * Each call sets a fresh MusicAdapter over the given list, so a reload replaces the old
     * adapter and its rows.
     */
    private void setupPlaylist(RecyclerView rlMusicList, List<MusicController.Track> tracks) {
        final MusicAdapter adapter = new MusicAdapter(tracks);
        rlMusicList.setAdapter(adapter);
        rlMusicList.setLayoutManager(new LinearLayoutManager(getActivity()));
    }


    private void bindTrackInfo(TImageView ivThumb, TextView tvName, TextView tvArtist,
                               CircleProgressBar cpbProgress, int id) {
        // A negative position falls back to the first track: -1 becomes 0.
        id = id < 0 ? 0 : id;
        // With no tracks there is nothing to bind, and get(0) would throw on an empty list.
        if (MusicController.getTracks() == null || MusicController.getTracks().isEmpty()) {
            return;
        }
        final MusicController.Track track = MusicController.getTracks().get(id);
        tvName.setText(track.title);
        tvArtist.setText(track.artist);
        // The ring's max is the track duration cast to int and its progress is
        // MusicController.getCurrentPosition(), so both must use the same unit for the ring to fill
        // correctly.
        cpbProgress.setMax((int) MusicController.getTracks().get(id).duration);
        cpbProgress.setProgress(MusicController.getCurrentPosition());

        // Only a weak reference reaches the background task, so reading the file does not keep a
        // discarded view alive. If the view has been collected, the decoded cover is dropped.
        final WeakReference<TImageView> ref = new WeakReference<>(ivThumb);
        TaskPool.getSerialPool().execute(() -> {
            Bitmap cover = extractCover(track.path);
            TImageView comp = ref.get();
            if (null == comp) {
                return;
            }
            // A real cover is drawn untinted. The fallback icon is tinted, so it takes the theme
            // tint color set on the thumbnail.
            if (cover != null) {
                postIfAlive(()-> {
                    comp.setTint(false);
                    comp.setImageBitmap(cover);
                });

            } else {
                postIfAlive(()->{
                    comp.setTint(true);
                    comp.setImageResource(R.drawable.ic_music_default);
                });

            }
        });
    }

    @Override
    public LinearLayout createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout contentView = (LinearLayout) inflater.inflate(R.layout.lay_music, container, false);

        final RecyclerView rlMusicList = contentView.findViewById(R.id.rv_music_list);
        final TImageView ivThumb = contentView.findViewById(R.id.iv_thumb);
        ivThumb.setTintColor(ThemeColors.getThemeMode());

        final TextView tvName = contentView.findViewById(R.id.tv_music_name);
        final TextView tvArtist = contentView.findViewById(R.id.tv_artist);
        soundIcon = contentView.findViewById(R.id.iv_sound);
        switchIcon= contentView.findViewById(R.id.iv_switch);
        final CircleProgressBar cpbProgress = contentView.findViewById(R.id.cpb_progress);
        final MusicWave mvAnim = contentView.findViewById(R.id.mv_anim);
        final RelativeLayout rlBar = contentView.findViewById(R.id.rl_bar);

        // The order must match the MusicEffect mode numbers, because the spinner position is
        // stored directly as the mode and getMode() selects the entry.
        String [] musicModes = new String[]{
            UiFeedbackHelper.getResString(R.string.music_mode_normal),
            UiFeedbackHelper.getResString(R.string.music_mode_rock),
            UiFeedbackHelper.getResString(R.string.music_mode_colorful),
            UiFeedbackHelper.getResString(R.string.music_mode_dreamatic),
            UiFeedbackHelper.getResString(R.string.music_mode_one_color),
        };
        visualModeSpinner = contentView.findViewById(R.id.visual_mode_spin);
        visualModeSpinner.setAdapter(UiUtils.createSpinnerAdapter(getActivity(), musicModes));
        // Passing false selects without animating, and the selection is set before the listener is
        // attached.
        visualModeSpinner.setSelection(MusicPlay.MusicEffect.getMode(), false);
        visualModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                MusicPlay.MusicEffect.setMode(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        View notSupportTip = contentView.findViewById(R.id.not_support_music_tip);
        // Enabled and selected draws in the app theme color; enabled but not selected draws
        // translucent black. refreshControls switches between the two through
        // soundIcon.setSelected.
        soundIcon.setTintColorGenerator(()->{
                return new ColorStateList(
                    new int[][]{
                        new int[]{android.R.attr.state_enabled,android.R.attr.state_selected},
                        new int[]{android.R.attr.state_enabled},
                    },
                    new int[]{AppSettings.getThemeColor(),0xA0000000}
                );
            }
        );
        recordTip = contentView.findViewById(R.id.lay_record_tip);
        colorListener = new MusicController.ThemeColorListener() {
            @Override
            public void onColorChanged(final Util.UIColor colors) {
                            // The wave animation is driven both by MusicController colors and by
                            // SpectrumRecorder colors forwarded from playbackListener.
                            postIfAlive(()-> {
                                mvAnim.debugPerform(colors);
                            });
            }
        };
        MusicController.addColorListener(colorListener);

        // Without arguments, shortId and devType stay -1 and setControlTarget is never called.
        if (null != getArguments()) {
            shortId = getArguments().getInt("shortId", -1);
            devType = getArguments().getInt("devType", -1);
            MusicController.setControlTarget(shortId,devType);
        }
        // The same requester is reused later by the sound icon click for a RECORD_AUDIO-only
        // request.
        PermissionRequester requester = new PermissionRequester(this);
        DeviceStatusCallback statusCallback = new DeviceStatusCallback(this, rlMusicList, ivThumb, tvName, tvArtist, cpbProgress);
        Disposable requestResp = requester
                .request(Manifest.permission.READ_EXTERNAL_STORAGE,
                         Manifest.permission.RECORD_AUDIO)
                .subscribe(statusCallback::onValue);
        permissionRequests.add(requestResp);
        // Store listener so we can remove it when this fragment is destroyed
        MusicController.addStateListener(playerListenerKey, new MusicController.MusicStateListener() {
            // Rebinds the bar, the play/pause icon and every list row. The highlighted row is read
            // from MusicController.getPosition() at bind time, so a full notifyDataSetChanged is
            // needed to move it.
            private void refreshViews() {
                postIfAlive(() -> {
                    bindTrackInfo(ivThumb, tvName, tvArtist, cpbProgress, MusicController.getPosition());
                    switchIcon.setImageResource(
                        MusicController.isPlaying() ? R.drawable.pause_two_line : R.drawable.play_triangle
                    );

                    // And update the RecyclerView
                    MusicAdapter adapter = (MusicAdapter) rlMusicList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override public void onTargetChanged(int shortId, int devType) {
                refreshViews();
            }

            @Override public void onStateChanged(boolean bIsPlayReady) {
                // Only this callback and the initial setup below touch notSupportTip: the tip is
                // hidden while MusicController reports paused.
                notSupportTip.setVisibility(MusicController.isPaused()?View.GONE:View.VISIBLE);
            }

            @Override
            public void onPause() {
                refreshViews();
            }
        });

        notSupportTip.setVisibility(MusicController.isPaused() ? View.GONE : View.VISIBLE);
        
        switchIcon.setImageResource(MusicController.isPlaying() ? R.drawable.pause_two_line :
                R.drawable.play_triangle);
        // togglePlayback first pauses the spectrum recorder if it is running, then playback is
        // toggled. Afterwards the icon is reset from isPlaying().
        switchIcon.setOnClickListener(v -> {
            togglePlayback();
            MusicController.togglePlayPause();
            switchIcon.setImageResource(MusicController.isPlaying() ? R.drawable.pause_two_line :
                    R.drawable.play_triangle);
        });

        //SeekBar color
        cpbProgress.setProgressColor(ThemeColors.getThemeMode());

        // Message 0 reschedules itself every 1000 ms, so the ring updates once a second until
        // onViewDestroyedHook clears the queue.
        progressHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        cpbProgress.setProgress(MusicController.getCurrentPosition());
                        progressHandler.sendEmptyMessageDelayed(0, 1000);
                        break;
                }
            }
        };
        progressHandler.sendEmptyMessageDelayed(0, 1000);

        rlBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without tracks the dialog is never built, because its setup reads the current
                // track straight away.
                if (MusicController.getTracks() == null || MusicController.getTracks().isEmpty()) {
                    return;
                }
                if (controlDialog != null) {
                    if (controlDialog.isShowing()) {
                        return;
                    }
                    controlDialog.show();
                    return;
                }
                controlDialog = UiUtils.showBottomDialog(
                        getActivity(), R.layout.dialog_music_control,
                        new UiUtils.DialogReadyListener() {

                            @Override
                            public void onDialogReady(final Dialog dialog, Window window) {
                                final TextView musicName = window.findViewById(R.id.tv_music_name);
                                final ImageView ivPlayMode = window.findViewById(R.id.iv_play_mode);
                                final TextView artist = window.findViewById(R.id.tv_artist);
                                // This view only dismisses the dialog.
                                ImageView ivNext = window.findViewById(R.id.iv_hide);
                                final TImageView ivBigThumb = window.findViewById(R.id.iv_thumb);
                                ivBigThumb.setTintColor(ThemeColors.getThemeMode());
                                final TextView progress = window.findViewById(R.id.tv_progress);
                                final SeekBar seekBar = window.findViewById(R.id.seekBar);
                                final TextView duration = window.findViewById(R.id.tv_duration);
                                final ImageView ivPrevious = window.findViewById(R.id.iv_previous);
                                final ImageView ivNext2 = window.findViewById(R.id.iv_next);
                                final ImageView ivSwitch = window.findViewById(R.id.iv_switch);

                                final MusicController.Track track = MusicController.getTracks().get(MusicController.getPosition());
                                musicName.setText(track.title);
                                artist.setText(track.artist);
                                refreshModeIcon(ivPlayMode);
                                ivPlayMode.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Cycles through 0, 1 and 2: from mode 2, (2 + 1) % 3
                                        // gives 0. refreshModeIcon then shows single for 0, list
                                        // for 1 and random for 2.
                                        MusicController.setPlayMode((MusicController.getPlayMode() + 1) % 3);
                                        refreshModeIcon(ivPlayMode);

                                    }
                                });
                                ivNext.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();

                                    }
                                });

                                // Uses the same weak-reference cover load as bindTrackInfo, aimed
                                // at the dialog's large thumbnail.
                                final WeakReference<TImageView> ref = new WeakReference<>(ivBigThumb);
                                TaskPool.getSerialPool().execute(() -> {
                                    Bitmap cover = extractCover(track.path);
                                    TImageView comp = ref.get();
                                    if (null == comp) {
                                        return;
                                    }
                                    if (cover != null) {
                                        postIfAlive(()-> {
                                            comp.setTint(false);
                                            comp.setImageBitmap(cover);
                                        });

                                    } else {
                                        postIfAlive(()->{
                                            comp.setTint(true);
                                            comp.setImageResource(R.drawable.ic_music_default);
                                        });
                                    }
                                });
                                // format() treats the number as a millisecond duration and prints
                                // its minutes and seconds, with hours added for tracks of an hour
                                // or more. The same instance is shared with
                                // ProgressTicker and DialogPlayerListener.
                                final SimpleDateFormat format = new SimpleDateFormat(track.duration >= 3600000 ? "H:mm:ss" : "mm:ss", Locale.CHINA);
                                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                progress.setText(format.format(MusicController.getCurrentPosition()));
                                duration.setText(format.format(track.duration));
                                ivPrevious.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        MusicController.playPrevious();

                                    }
                                });
                                ivNext2.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        MusicController.playNext();

                                    }
                                });
                                // The dialog uses the pause and play drawables, not the bar's
                                // pause_two_line and play_triangle.
                                ivSwitch.setImageResource(MusicController.isPlaying() ? R.drawable.pause : R.drawable.play);
                                // Unlike the bar's switch, this handler does not reset the icon
                                // itself; DialogPlayerListener.refreshDisplay redraws it.
                                ivSwitch.setOnClickListener(v -> {
                                    togglePlayback();
                                    MusicController.togglePlayPause();
                                });
                                // Max and progress use the same values as the bar's ring, so the
                                // value SeekListener passes to seekTo is in the track's duration
                                // units.
                                seekBar.setMax((int) track.duration);
                                seekBar.setProgress(MusicController.getCurrentPosition());
                                final Handler handler = new ProgressTicker(MusicFragment.this, seekBar, progress, format);
                                final MusicController.MusicStateListener dialogListener = new DialogPlayerListener(
                                        MusicFragment.this,
                                        musicName, artist, progress, format, duration, seekBar, ivSwitch, ivBigThumb);
                                // Keyed on shortId, so re-adding after each show replaces the
                                // earlier registration instead of stacking listeners.
                                final String key = shortId + "dialog";

                                // Dismissing stops the ticker and unregisters the dialog listener.
                                // The dialog object itself stays in controlDialog for reuse.
                                DialogInterface.OnDismissListener dismissListener = (iface) -> {
                                    handler.removeCallbacksAndMessages(null);
                                    MusicController.removeStateListener(key);
                                };
                                dialog.setOnDismissListener(dismissListener);
                                // Runs on every show: it restarts the one-second ticker, fills the
                                // views through onPause(), and registers the listener again under
                                // the same key.
                                DialogInterface.OnShowListener showListener = (iface) -> {
                                    Logger.debug(TAG3,"on show dialog");
                                    handler.sendEmptyMessageDelayed(0, 1000);
                                    dialogListener.onPause();
                                    MusicController.addStateListener(key, dialogListener);
                                };
                                dialog.setOnShowListener(showListener);
                                // Run the show logic right away as well
                                showListener.onShow(dialog);

                                seekBar.setOnSeekBarChangeListener(new SeekListener());
                            }
                        });
            }
        });

        // Toggles spectrum recording. If musicService is running, it is paused and music playback
        // resumes; otherwise playback pauses and recording starts. RECORD_AUDIO is requested only
        // when it is not already granted.
        soundIcon.setOnClickListener((view)->{
            int permissionState = ContextCompat.checkSelfPermission(getContext(),Manifest.permission.RECORD_AUDIO);
            Runnable doToggle = ()->{
                if(musicService.isRunning()){
                    togglePlayback();
                    MusicController.resume();
                }else {
                    MusicController.pause();
                    startPlayback();
                }
            };

            if(permissionState ==  PackageManager.PERMISSION_GRANTED){
                doToggle.run();
            }else {
                // This handle is kept with the others so it can be cleaned up in
                // onViewDestroyedHook.
                Disposable recordRequest = requester
                        .requestEach(Manifest.permission.RECORD_AUDIO)
                        .subscribe((Consumer<app.permission.Permission>) (permission)->{
                            // When granted on the result is true, the toggle runs as if permission had
                            // been granted already; otherwise only a dialog explains the need.
                            if(permission.granted){
                                doToggle.run();
                            }else {
                                showConfirmDialog(getString(R.string.need_record_permission));
                            }
                        });
                permissionRequests.add(recordRequest);
            }
        });
        return contentView;
    }

    /**
     * Row text comes from the list given at construction, while the highlight is read from
     * MusicController.getPosition() on each bind.
     */
    protected class MusicAdapter extends RecyclerView.Adapter<MusicViewHolder> {
        private List<MusicController.Track> tracks;

        public MusicAdapter(List<MusicController.Track> tracks) {
            this.tracks = tracks;
        }

        @Override
        public void onBindViewHolder(MusicViewHolder holder, final int position) {
            // Highlighted styling must be undone in the else branch, because recycled holders keep
            // their earlier colors and icon visibility.
            if (position == MusicController.getPosition()) {
                holder.playingIcon.setVisibility(View.VISIBLE);
                holder.sequenceView.setTextColor(ThemeColors.getThemeMode());
                holder.nameView.setTextColor(ThemeColors.getThemeMode());
                holder.nameView.setFocusable(true);
                holder.nameView.requestFocus();
            } else {
                holder.playingIcon.setVisibility(View.INVISIBLE);
                holder.sequenceView.setTextColor(getResources().getColor(R.color.black));
                holder.nameView.setTextColor(getResources().getColor(R.color.black));
            }
            holder.nameView.setText(tracks.get(position).title);
            holder.artistView.setText(tracks.get(position).artist);
            // Numbering is one-based: position 0 shows "1:".
            holder.sequenceView.setText((position + 1) + ":");
            // The tapped row is highlighted at once. playTrack is skipped when the row is already
            // current, and its exceptions are only printed.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.playingIcon.setVisibility(View.VISIBLE);
                    holder.sequenceView.setTextColor(ThemeColors.getThemeMode());
                    holder.nameView.setTextColor(ThemeColors.getThemeMode());

                    if (position != MusicController.getPosition()) {
                        try {
                            MusicController.playTrack(position);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        @Override
        public MusicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_music, parent, false);
            MusicViewHolder holder = new MusicViewHolder(view);
            return holder;
        }

    }

    protected class MusicViewHolder extends RecyclerView.ViewHolder {
        TextView sequenceView, nameView, artistView;
        TintImageView playingIcon;

        public MusicViewHolder(View itemView) {
            super(itemView);
            sequenceView = itemView.findViewById(R.id.tv_sequence);
            nameView = itemView.findViewById(R.id.tv_music_name);
            artistView = itemView.findViewById(R.id.tv_artist);
            playingIcon = itemView.findViewById(R.id.iv_playing);
        }
    }

    /**
     * Reads the embedded artwork of the file at audioPath and decodes it. Returns null when there
     * is no artwork, when decoding yields nothing, or when any exception occurs. It does blocking
     * file I/O, and every shown caller runs it on TaskPool's serial pool. The retriever is
     * released in finally on every path.
     */
    public Bitmap extractCover(String audioPath) {
        Bitmap cover = null;
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(audioPath);
            final byte[] embedded = retriever.getEmbeddedPicture();
            if (embedded != null) {
                cover = BitmapFactory.decodeByteArray(embedded, 0, embedded.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cover;
    }

    /**
     * Points the recorder at shortId and devType before resuming, so every start uses the
     * fragment's current target. Does nothing if the recorder is already running.
     */
    private void startPlayback(){
        if(musicService.isRunning()){
            return; //Already running
        }
        // Setup new device
        musicService.setDevice(shortId,devType);
        musicService.resume();
        refreshControls();
    }

    /**
     * Only ever pauses the recorder and never starts it. It returns early when the recorder is
     * null or already stopped, so it is safe to call before any playback toggle.
     */
    private void togglePlayback() {
        if(musicService==null|| !musicService.isRunning()){
            return; //Not running
        }
        musicService.pause();
        refreshControls();
    }

    /**
     * Fades recordTip from its current alpha toward 1 while recording or 0 when stopped. When
     * recording, the tip is made visible at once so the fade-in can be seen. When stopped, it
     * stays visible through the 300 ms fade and is set to GONE afterwards, checking isRunning
     * again in case recording restarted in the meantime.
     */
    private void refreshControls(){
        boolean visible = musicService.isRunning();
        // Animate viewport alpha
        ObjectAnimator.ofFloat(recordTip,"alpha",recordTip.getAlpha(),visible ? 1.0f:0.0f)
                .start();
        // Override visibility if we are now visible, but not after animating out
        if(visible){
            recordTip.setVisibility(musicService.isRunning() ? View.VISIBLE:View.GONE);
        }
        // After animation ends
        postDelayedTask(()->{
            if (!musicService.isRunning()) { // Hide again when no longer running
                recordTip.setVisibility(musicService.isRunning() ? View.VISIBLE:View.GONE);
            }
        },300);
        // Refresh icon
        soundIcon.setSelected(visible);
        // While recording, the play switch is dimmed to 0.618 alpha.
        switchIcon.setAlpha(visible ? 0.618f:1f);
    }

    /**
     * Mode 1 shows list, mode 0 shows single, and any other value shows random.
     */
    private void refreshModeIcon(ImageView ivPlayMode) {
        ivPlayMode.setImageResource(
            MusicController.getPlayMode() == 1 ? R.drawable.mode_list :
            MusicController.getPlayMode() == 0 ? R.drawable.mode_single :
            R.drawable.mode_random
        );
    }

    @Override
    public void onViewDestroyedHook() {
        // Stops the ring's one-second loop, which would otherwise keep rescheduling itself.
        progressHandler.removeCallbacksAndMessages(null);
        // Dismissing runs the dialog's dismiss listener, which stops its ticker and listener.
        if (controlDialog != null) {
            controlDialog.dismiss();
            controlDialog = null;
        }
        MusicController.removeColorListener(colorListener);
        MusicController.removeStateListener(playerListenerKey);
        // Each request handle not yet disposed is disposed before the view goes away.
        for(Disposable handle : permissionRequests){
            if(!handle.isDisposed()){
                handle.dispose();
            }
        }
        super.onViewDestroyedHook();
    }

    @Override
    public void onResumed() {
        super.onResumed();
        // playbackListener is detached between onStop and onStart, so recorder changes in that
        // window are caught up here.
        refreshControls();
    }

    /**
     * Attached only between onStart and onStop. It forwards recorder colors to colorListener and
     * redraws the controls when the recorder pauses or resumes.
     */
    private SpectrumRecorder.RecordListener playbackListener = new SpectrumRecorder.RecordListener(){

        @Override
        public void onColor(Util.UIColor color) {
            // colorListener stays null until createContentView has run.
            if(null != colorListener){
                colorListener.onColorChanged(color);
            }
        }

        @Override
        public void onPause() {
            refreshControls();
        }

        @Override
        public void onResume() {
            refreshControls();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        musicService.listeners.add(playbackListener);
    }

    @Override
    public void onStop() {
        musicService.listeners.remove(playbackListener);
        super.onStop();
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

}
