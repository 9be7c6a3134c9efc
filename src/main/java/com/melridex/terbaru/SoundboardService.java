package com.melridex.terbaru;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

// extend AudioService for soundboard
public class SoundboardService extends AudioService {

	// define required methods
	final int getKind(){return 1;}
	final int getKindCount(){return 2;}
	final void markLoaded(){
		// The state is set only once, and only if the controller accepts a transient, may-duck focus
		// request. A refused request leaves it unchanged, so a later call tries again.
		if(loadState!=LoadState.Loaded&&controller!=null&&controller.request(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)){
			loadState=LoadState.Loaded;
		}
	}
	final void play(Intent intent){
		// if playing, seek to beginning
		if(playbackState==PlaybackState.Playing&&player!=null&&player.supports(PlayerControl.PlayerCommands.SEEK_TO)){
			player.seekTo(0);
		}

		super.play(intent);
	}

	// override these methods with empty bodies
	protected final void applyUrl(String url){}
	protected final void prepare(String url, long offset){}

	// configure actions
	public final String getPlayAction(){return "com.melridex.terbaru.soundboard.action.PLAY";}
	public final String getPauseAction(){return "com.melridex.terbaru.soundboard.action.PAUSE";}
	public final String getStopAction(){return "com.melridex.terbaru.soundboard.action.STOP";}
	public final String getSkipAction(){return "com.melridex.terbaru.soundboard.action.SKIP";}
	public final String getRewindAction(){return "com.melridex.terbaru.soundboard.action.REWIND";}

	// leave empty all those methods that do not apply
	protected final void onPlaySkip(){}
	protected final void onPlayStart(){}
	protected final void onPlayPause(){}
	protected final void onPlayStop(){}

	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	public void onPrepared(MediaPlayer player) {
		setPlaybackState(PlaybackState.Playing);
		// The text is set before refreshNotification, so the refreshed notification shows the
		// title with the playing label.
		setNotificationText(getTitle()+" ("+getString(com.melridex.terbaru.R.string.audio_notification_playing)+")");
		refreshNotification();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// These strings must match the getXAction values. URL, PAUSE_IF_PLAYING and
			// PLAY_IF_PAUSED have no getter. A null intent or an unknown action does nothing.
			if ("com.melridex.terbaru.soundboard.action.PLAY".equals(action)) {
				play(intent);
			} else if ("com.melridex.terbaru.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.melridex.terbaru.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.melridex.terbaru.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("com.melridex.terbaru.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.melridex.terbaru.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			} else if ("com.melridex.terbaru.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.melridex.terbaru.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		// If the system kills the service, it is not recreated until another intent starts it.
		return Service.START_NOT_STICKY;
	}
}
