package com.melridex.terbaru;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.IOException;

/**
 * Wraps the service's one MediaPlayer. It keeps track of what the player holds, so position,
 * duration and seeking are only asked of a prepared player, and it starts the sound as soon as
 * preparation ends, before the prepared listener hears of it.
 */
public class PlayerControl {

	/**
	 * Commands that depend on the source: a live stream can be neither paused nor sought.
	 */
	public enum PlayerCommands {
		SEEK_TO,
		PAUSE
	}

	private final MediaPlayer player;
	private final MediaPlayer.OnPreparedListener preparedListener;
	private String source = "";
	private boolean live;
	private boolean preparing;
	private boolean prepared;
	private int startPosition;

	@SuppressWarnings("deprecation")
	PlayerControl(Context context, MediaPlayer.OnPreparedListener preparedListener,
			MediaPlayer.OnCompletionListener completionListener, final MediaPlayer.OnErrorListener errorListener) {
		this.preparedListener = preparedListener;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Keeps the CPU awake while the screen is off and a sound plays.
		player.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				preparing = false;
				prepared = true;
				if (startPosition > 0 && supports(PlayerCommands.SEEK_TO)) {
					mp.seekTo(startPosition);
				}
				mp.start();
				PlayerControl.this.preparedListener.onPrepared(mp);
			}
		});
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// After an error the player only accepts reset, so nothing counts as loaded.
				preparing = false;
				prepared = false;
				return errorListener.onError(mp, what, extra);
			}
		});
	}

	/**
	 * Hands the player a file inside the app's assets. The descriptor is closed here, since the
	 * player keeps its own copy.
	 */
	void open(AssetFileDescriptor descriptor, String name) throws IOException {
		reset();
		try {
			player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
		} finally {
			descriptor.close();
		}
		source = name;
	}

	/**
	 * Hands the player a file path or a web address; live marks a stream, which has no length.
	 */
	void open(String pathOrUrl, boolean live) throws IOException {
		reset();
		player.setDataSource(pathOrUrl);
		source = pathOrUrl;
		this.live = live;
	}

	/**
	 * Starts preparing what open gave the player. Once prepared it seeks to position (when the
	 * source allows it), starts, and then tells the prepared listener.
	 */
	void prepare(int position) {
		startPosition = position;
		preparing = true;
		player.prepareAsync();
	}

	/** The path, address or asset name last opened, "" after a reset. */
	String getSource() {
		return source;
	}

	/** Whether the player is preparing or holds a prepared sound. */
	boolean isActive() {
		return preparing || prepared;
	}

	void start() {
		if (prepared) {
			player.start();
		}
	}

	void pause() {
		if (prepared && player.isPlaying()) {
			player.pause();
		}
	}

	/** Drops the source; the player can be opened again. */
	void reset() {
		player.reset();
		source = "";
		live = false;
		preparing = false;
		prepared = false;
	}

	void release() {
		reset();
		player.release();
	}

	/** The position in milliseconds, or -1 when nothing is prepared. */
	int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** The length in milliseconds, or -1 when nothing is prepared or the source has no length. */
	int getDuration() {
		if (!prepared) {
			return -1;
		}
		int duration = player.getDuration();
		return duration > 0 ? duration : -1;
	}

	/**
	 * Whether the prepared source allows the command: a live stream allows neither.
	 */
	public boolean supports(PlayerCommands command) {
		if (!prepared || live) {
			return false;
		}
		if (command == PlayerCommands.SEEK_TO) {
			return getDuration() > 0;
		}
		return true;
	}

	/** Seeks when the source allows it; otherwise does nothing. */
	public void seekTo(int position) {
		if (supports(PlayerCommands.SEEK_TO)) {
			player.seekTo(position);
		}
	}
}
