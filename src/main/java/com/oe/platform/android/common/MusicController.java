/*
 * Static front end to the MusicPlay service. It loads mp3 tracks from the device media store,
 * starts and binds the service lazily on first play, and forwards playback commands to the bound
 * MusicBinder. A play requested before binding waits in pendingIndex and is replayed from
 * onServiceConnected, together with the control target (shortId and type), which is also sent
 * again before most commands. State listeners keyed by name and a list of theme colour listeners
 * are called through the notify methods. While no service is connected, most commands do nothing.
 */
package com.oe.platform.android.common;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.MediaStore;

import com.oe.platform.android.service.MusicPlay;
import com.oe.platform.android.util.UiUtils;
import com.oe.platform.android.white.neutral.R;
import com.ws.up.frame.CoreData;
import com.ws.utils.Schedulers;
import com.ws.utils.Util;
import com.ws.utils.logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MusicController {
	/**
	 * Empty until loadTracks finishes a query, then replaced as a whole; positions passed to
	 * playTrack index into it.
	 */
	private static List<Track> tracks = new ArrayList<>();

	public static List<Track> getTracks() {
		return tracks;
	}

	private static final String logTag = "m";

	/**
	 * -1 means no play request is waiting for the service connection.
	 */
	private static int pendingIndex = -1;

	private static MusicPlay.MusicBinder service;

	/**
	 * Keyed by name, so adding again under the same name replaces the earlier listener.
	 */
	private static HashMap<String, MusicStateListener> stateListeners = new HashMap<>();

	/**
	 * Set true when binding is requested, before the connection arrives.
	 */
	private static boolean bound = false;

	/**
	 * Target shortId and type stay at -1 until setControlTarget is called; they are kept here so
	 * they survive reconnects.
	 */
	private static int targetShortId = -1;

	private static int targetType = -1;

	private static ArrayList<ThemeColorListener> colorListeners = new ArrayList<>();

	public interface TrackListCallback {
		void onTracksLoaded(List<Track> tracks);
	}

	public interface MusicStateListener {
		void onTargetChanged(int shortId, int type);

		void onStateChanged(boolean isPlaying);

		void onPause();
	}

	public interface ThemeColorListener {
		void onColorChanged(Util.UIColor color);
	}

    /**
     * A class to represent track imported from system
     */
	public static class Track {
		public String album;
		public int id;
		public String title;
		public String artist;
		public String displayName;
		public String mimeType;
		public String path;
		public long size;
		public long duration;

		@Override
		public String toString() {
			return "Music{" +
					"album='" + album + '\'' +
					", id=" + id +
					", title='" + title + '\'' +
					", artist='" + artist + '\'' +
					", name='" + displayName + '\'' +
					", type='" + mimeType + '\'' +
					", path='" + path + '\'' +
					", size=" + size +
					", duration=" + duration +
					"}\n"
					;
		}

		/**
		 * The type argument is stored as mimeType; the parameter order differs from the field
		 * order.
		 */
		public Track(int id, String title, String album, String artist, String displayName, String type, String path, long size, long duration) {
			this.album = album;
			this.artist = artist;
			this.duration = duration;
			this.id = id;
			this.displayName = displayName;
			this.path = path;
			this.size = size;
			this.title = title;
			this.mimeType = type;
		}
	}

	/**
	 * Play music by index
	 */
	public static void playTrack(int position) {
		// Requires loadTracks to have filled the list; otherwise only a toast is shown.
		if (getTracks() == null || getTracks().isEmpty()) {
			UiUtils.showToastRes(R.string.no_music, false);
			return;
		}
		if (!bound) {
			// The index waits while the service binds; onServiceConnected calls this method again,
			// which then takes the bound branch and clears the pending index.
			pendingIndex = position;
			bindMusicService();
		} else if (service == null) {
			// Binding was already requested; the latest index waits for the connection.
			pendingIndex = position;
		} else {
			service.playTrack(position);
			service.setTarget(targetShortId, targetType);
			pendingIndex = -1;
        }
    }

    public static void notifyTargetChanged(int nodeId, int spType) {
		// Iterates over a copy of the keys so a listener may remove itself during the callback.
		// Calls run on the caller's thread.
		for (String activityName : new ArrayList<String>(stateListeners.keySet())) {
			stateListeners.get(activityName).onTargetChanged(nodeId, spType);
        }
    }

    public static void addColorListener(ThemeColorListener listener) {
		colorListeners.add(listener);
	}

	public static void notifyColorChanged(Util.UIColor color) {
		if (!colorListeners.isEmpty()) {
			for (ThemeColorListener themeColorListener : colorListeners) {
				themeColorListener.onColorChanged(color);
            }
        }
    }

	/**
	 * With tracks already loaded, the callback runs at once on the caller's thread. Otherwise the
	 * media store is queried on the serial pool and the callback runs on that worker. Only entries
	 * whose display name ends in .mp3 are kept. The callback receives the new list before the
	 * cache is replaced; on an exception it receives an empty list and the cache stays as it was.
	 */
	public static void loadTracks(TrackListCallback cb) {
		if (!tracks.isEmpty()) {
			cb.onTracksLoaded(tracks);
			return;
		}
		Schedulers.getSerialPool().submit(() -> {
			Cursor cursor = null;
			try {
				// 使用MediaStore获取音频相关数据
				ContentResolver resolver = UiUtils.getContext().getContentResolver();
				cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						null, null, null, null);

				if (cursor != null) {
					List<Track> r = new ArrayList<>();
					while (cursor.moveToNext()) {
						String displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
						if (displayName.endsWith(".mp3")) {
							int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
							String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
							String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
							String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
							String type = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));
							String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
							// Duration is read as int and widened to long.
							long duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
							long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
							r.add(new Track(id, title, album, artist, displayName, type, path, size, duration));
                        }
                    }
					cb.onTracksLoaded(r);
					tracks = r;
                }
			} catch (Exception e) {
				CoreData.handleException(e);
				cb.onTracksLoaded(new ArrayList<>());
            } finally {
				if (cursor != null) {
					cursor.close();
                }
            }
		});

	}

	public static void removeColorListener(ThemeColorListener listener) {
		colorListeners.remove(listener);
	}

	public static void removeStateListener(String name) {
		stateListeners.remove(name);
	}

	public static void addStateListener(String activityName, MusicStateListener listener) {
		stateListeners.put(activityName, listener);
	}

	public static void notifyStateChanged(boolean isMusicPlaying) {
		for (String activityName : new ArrayList<>(stateListeners.keySet())) {
			// Unlike notifyTargetChanged and notifyPause, each call is delivered through
			// UiUtils.post rather than directly.
			UiUtils.post(() -> {
				MusicStateListener listener = stateListeners.get(activityName);
				if (listener != null) {
					listener.onStateChanged(isMusicPlaying);
				}
			});
		}
	}

    public static void notifyPause() {
		for (String activityName : new ArrayList<String>(stateListeners.keySet())) {
			stateListeners.get(activityName).onPause();
        }
    }

    /**
     * Pause current playing music
     */
	public static void pause() {
		if (service != null) {
			service.pause();
		}
	}

	public static void seekTo(int progress) {
		if (service != null) {
			service.seekTo(progress);
        }
    }

    /**
     * Unbinds first, which also clears service, then stops the service that bindMusicService
     * started. Later commands are ignored until playTrack binds again.
     */
    public static void stopPlayback() {
		unbindMusicService();

		Intent serviceIntent = new Intent(UiUtils.getContext(), MusicPlay.class);
		UiUtils.getContext().stopService(serviceIntent);
	}

	/**
	 * Play next track
	 */
	public static void playNext() {
		if (service != null) {
			service.setTarget(targetShortId, targetType);
			service.playNext();
		} else {
			// Without a service, next starts at index 1; this binds through playTrack like any
			// first play.
			playTrack(1);
        }
    }

    /**
     * Play previous track
     */
	public static void playPrevious() {
		if (service != null) {
			service.setTarget(targetShortId, targetType);
			service.playPrevious();
		} else {
			// Without a service, previous starts at the last track, e.g. index 4 of 5.
			playTrack(tracks.size() - 1);
        }
    }

    /**
     * Play or pause current song
     */
    public static void togglePlayPause() {
		String what;
		if (service != null) {
			// The target is sent again before each toggle, so the service always acts on the
			// latest target.
			service.setTarget(targetShortId, targetType);
			if (service.isPlaying()) {
				service.pause();
				what = "pause";
			} else {
				service.resume();
				what = "continue";
			}
		} else {
			// With no service yet, toggling starts the first track.
			playTrack(0);
			what = "play";
		}
		Logger.debug("switch", what);
	}

    public static void resume() {
		if (service != null) {
			service.resume();
		}
	}

	public static void setPlayMode(int mode) {
		if (service != null) {
			service.setPlayMode(mode);
        }
    }

    public static int getCurrentPosition() {
		return service != null ? service.getCurrentPosition() : 0;
	}

	public static int getPlayMode() {
		// Without a service, play mode reads as 1 and the current index as 0.
		return service != null ? service.getPlayMode() : 1;
	}

	public static int getPosition() {
		return service != null ? service.getCurrentIndex() : 0;
	}

	public static boolean isPlaying() {
		return service != null && service.isPlaying();
	}

	public static boolean isPaused() {
		return service == null || service.isLightSyncEnabled();
	}

	public static int getTargetShortId() {
		return targetShortId;
	}

	/**
	 * Stored first so a later connection can apply it, and sent at once when a service is
	 * connected.
	 */
	public static void setControlTarget(int shortId, int type) {
		Logger.debug(logTag, "Setting control target: { shortId: " +
				shortId +
				", type: " + type + "}");
		targetShortId = shortId;
		targetType = type;
		if (service != null) {
			service.setTarget(targetShortId, targetType);
		}
	}

    private static void bindMusicService() {
		// bound turns true before the connection exists, so repeated plays during binding do not
		// bind twice. startService keeps the service running after an unbind until stopPlayback
		// stops it.
		bound = true;
		Intent serviceIntent = new Intent(UiUtils.getContext(), MusicPlay.class);
		UiUtils.getContext().startService(serviceIntent);
		UiUtils.getContext().bindService(serviceIntent, serviceConnection, Service.BIND_AUTO_CREATE);
	}

	private static void unbindMusicService() {
		// Guarded so unbindService is only called after a bind.
		if (bound) {
			UiUtils.getContext().unbindService(serviceConnection);
			bound = false;
			service = null;
        }
    }

	private static ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iService) {
			// On connect, stores the binder, sends the saved target, and replays any waiting play
			// request.
			synchronized (MusicController.class) {
				service = (MusicPlay.MusicBinder) iService;
				setControlTarget(targetShortId, targetType);
				if (pendingIndex != -1) {
					playTrack(pendingIndex);
                }
            }
        }

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
}
