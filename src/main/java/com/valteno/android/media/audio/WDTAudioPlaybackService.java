/*
 * Runs a started service that plays one shared static MediaPlayer and reports progress through
 * local broadcasts. Callers use the static methods: setupUrl or setupUri prepare a source
 * asynchronously, and onPrepared starts it, while playAudio prepares and starts in one blocking
 * call. The player's listeners are attached in onCreate, so start() has to have created the
 * service before an asynchronous setup if onPrepared is to start playback. The static
 * playbackState is shared by the controls and the player callbacks, and it decides whether
 * onPrepared, playMedia and the buffering broadcasts act. Unplugging a headset stops playback, and
 * phone calls pause playback and resume it afterwards.
 */
package com.valteno.android.media.audio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.valteno.android.networking.WDTServerSetting;
import com.valteno.android.utils.WDTDebugUtils;
import com.valteno.android.utils.WDTIntentUtils;
import com.valteno.android.utils.WDTPlatformUtils;
import com.valteno.android.utils.WDTResourceUtils;

import java.io.IOException;

public class WDTAudioPlaybackService extends Service implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
	public static final String SERVICE_NAME = "com.valteno.android.weatherradio.audio.WDTAlertPlaybackService";
	/**
	 * These action strings are built from the package name when the class loads. Seek progress
	 * broadcasts carry the extras "counter" and "mediamax".
	 */
	public static final String BROADCAST_SEEKBAR_ACTION = WDTPlatformUtils.getPackageName() + ".alerts" + ".seekprogress";
	/**
	 * Each broadcast on this action carries one of the four int codes declared below.
	 */
	public static final String BROADCAST_AUDIO_BUFFERING_ACTION = WDTPlatformUtils.getPackageName() + ".alerts" + ".broadcastbuffer";
	/**
	 * Registered by seekReceiver in onStartCommand. The sender supplies the target position in the
	 * "seekpos" extra, which updateSeekPos reads.
	 */
	public static final String BROADCAST_SEEKBAR_CHANGE_ON_USER_ACTION = WDTPlatformUtils.getPackageName() + ".alerts"
			+ ".sendseekbar";

	private enum PlaybackState {
		PLAYING, PAUSE, PREPARING, ERROR
	}

	public static final int BUFFERING_COMPLETE = 0;
	public static final int BUFFERING_IN_PROGRESS = 1;
	public static final int AUDIO_PLAY_DONE = 2;
	public static final int BUFFERING_COMPLETED_WITH_ERROR = 3;
	/**
	 * Created in onCreate, or lazily by stopMedia and startSeekBarUpdates on the calling thread's
	 * looper. stopAudio and onDestroy use it directly.
	 */
	private static Handler handler;
	private static PlaybackState playbackState = PlaybackState.PAUSE;

	private static Intent serviceIntent = null;
	private static String playerUrl = null;
	/**
	 * One player is shared by every service instance and every static call. onDestroy releases it
	 * and puts a fresh instance in its place.
	 */
	private static MediaPlayer mediaPlayer = new MediaPlayer();

	/**
	 * Holds the player's position in milliseconds while it plays, or the last requested seek
	 * position.
	 */
	private static int mediaPosition = 0;
	private static int mediaMax = 0;

	/**
	 * Guards start() and stop(), so startService is called only once until stop() or a headset
	 * unplug clears the flag.
	 */
	private static boolean serviceStarted = false;

	/**
	 * Reposts itself every 1000 ms whether or not audio is playing, but broadcasts only while the
	 * player is playing. Only removeCallbacks in stopAudio, stopMedia or onDestroy ends the loop.
	 */
	private static Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (mediaPlayer.isPlaying()) {
				mediaPosition = mediaPlayer.getCurrentPosition();
				mediaMax = mediaPlayer.getDuration();
				// send to broadcast
				Bundle bundle = new Bundle();
				bundle.putInt("counter", mediaPosition);
				bundle.putInt("mediamax", mediaMax);
				WDTIntentUtils.broadcastLocalMessageWithData(BROADCAST_SEEKBAR_ACTION, bundle);
			}
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * Set only when a call paused playback, so a call ending resumes only playback that this
	 * service paused.
	 */
	private boolean resumeAfterCall;
	private PhoneStateListener phoneStateListener;
	private TelephonyManager telephonyManager;

	/**
	 * Only the value 0 triggers a stop. onCreate sets it to 1, so nothing stops until an unplug
	 * transition is seen.
	 */
	private int headsetState;
	private boolean seekReceiverRegistered;
	private BroadcastReceiver seekReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateSeekPos(intent);
		}
	};

	private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

		// Remembers the last plug state, so headsetState changes only on transitions. If the first
		// broadcast after registration reports state 0, headsetPlugged is already false,
		// headsetState stays 1, and playback continues. A later 1 followed by 0 sets headsetState
		// to 0 and stops playback.
		private boolean headsetPlugged = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("state")) {
				if (headsetPlugged && intent.getIntExtra("state", 0) == 0) {
					headsetPlugged = false;
					headsetState = 0;
				} else if (!headsetPlugged && intent.getIntExtra("state", 0) == 1) {
					headsetPlugged = true;
					headsetState = 1;
				}
			}
			switch (headsetState) {
				case 0:
					stopPlayback();
					break;
			}
		}

		// Clearing serviceStarted lets a later start() launch the service again.
		private void stopPlayback() {
			stopMedia();
			serviceStarted = false;
			stopSelf();
		}
	};

	/**
	 * Sends the complete code only while PREPARING. onPrepared therefore calls it before switching
	 * the state to PLAYING.
	 */
	private static void broadcastBufferingComplete() {
		if (playbackState == PlaybackState.PREPARING) {
			WDTIntentUtils.broadcastLocalMessageWithData(BROADCAST_AUDIO_BUFFERING_ACTION, BUFFERING_COMPLETE);
		}
	}

	private static void broadcastBufferingInProgress() {
		WDTIntentUtils.broadcastLocalMessageWithData(BROADCAST_AUDIO_BUFFERING_ACTION, BUFFERING_IN_PROGRESS);
	}

	private static void broadcastPlayDone() {
		WDTIntentUtils.broadcastLocalMessageWithData(BROADCAST_AUDIO_BUFFERING_ACTION, AUDIO_PLAY_DONE);
	}

	private static void broadcastBufferingError() {
		WDTIntentUtils.broadcastLocalMessageWithData(BROADCAST_AUDIO_BUFFERING_ACTION, BUFFERING_COMPLETED_WITH_ERROR);
	}

	/**
	 * Start the service on demand.
	 */
	public static void start() {
		// If no context is available, nothing happens and serviceStarted stays false, so a later
		// call can try again.
		if (!serviceStarted) {
			Context context = WDTResourceUtils.appContext();
			if (null != context) {
				serviceStarted = true;
				serviceIntent = new Intent(context, WDTAudioPlaybackService.class);
				context.startService(serviceIntent);
			}
		}
	}

	/**
	 * Stop the service on demand.
	 */
	public static void stop() {
		// Any exception from stopService is swallowed. In that case the intent and the flag are
		// left as they were.
		try {
			if (serviceStarted) {
				Context context = WDTResourceUtils.appContext();
				if (null != context) {
					context.stopService(serviceIntent);
				}
				serviceIntent = null;
				serviceStarted = false;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Check playback state to see if alerts are currently playing back.
	 * @return true if the service is playing back audio, false otherwise.
	 */
	public static boolean isPlaying() {
		return playbackState == PlaybackState.PLAYING;
	}

	/**
	 * Check playback state to see if alerts are currently preparing.
	 * @return true if the service is preparing to play back audio, false otherwise.
	 */
	public static boolean isPreparing() {
		return playbackState == PlaybackState.PREPARING;
	}

	/**
	 * Set up audio playback.
	 * @param inFd audio file descriptor - maintains all information needed to build the file for playback.
	 */
	public static void playAudio(AssetFileDescriptor inFd) {
		try {
			// reset returns the player to its idle state, where setDataSource is allowed, and
			// drops any previous source.
			mediaPlayer.reset();
			if (!mediaPlayer.isPlaying()) {
				try {
					mediaPlayer.setDataSource(inFd.getFileDescriptor(), inFd.getStartOffset(), inFd.getLength());
					// A blocking prepare. The state becomes PLAYING right after start, so
					// onPrepared, which only acts in PREPARING, leaves this path alone.
					mediaPlayer.prepare();
					mediaPlayer.start();
					playbackState = PlaybackState.PLAYING;
					startSeekBarUpdates();
				} catch (IllegalArgumentException e) {
					WDTDebugUtils.log("WDTAlertPlaybackService", "IllegalArgumentException: " + e.getMessage());
				} catch (IllegalStateException e) {
					WDTDebugUtils.log("WDTAlertPlaybackService", "IllegalStateException: " + e.getMessage());
				} catch (IOException e) {
					WDTDebugUtils.log("WDTAlertPlaybackService", "IOException: " + e.getMessage());
				} catch (SecurityException e) {
					WDTDebugUtils.log("WDTAlertPlaybackService", "SecurityException: " + e.getMessage());
				}
			}
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * If playback is currently running, stop it.
	 */
	public static void stopAudio() {
		// Acts only while the player is actually playing. Otherwise the state and the updater are
		// left untouched.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			playbackState = PlaybackState.PAUSE;
			handler.removeCallbacks(seekBarUpdater);
		}
	}

	/**
	 * Set up audio playback
	 * @param inUri
	 * location of the uri resource
	 */
	public static void setupUri(Uri inUri) {
		if (inUri != null) {
			// Only the URI's path is stored, while the data source gets the full URI string after
			// WDTServerSetting.rewrite.
			playerUrl = inUri.getPath();
			try {
				mediaPlayer.reset();
				if (!mediaPlayer.isPlaying()) {
					try {
						Context context = WDTResourceUtils.appContext();
						if (null != context) {
							mediaPlayer.setDataSource(context, Uri.parse(WDTServerSetting.rewrite(inUri.toString())));
							// Sends the in-progress code before preparing. The PREPARING state set
							// next is what lets onPrepared broadcast completion and start
							// playback.
							broadcastBufferingInProgress();
							mediaPlayer.prepareAsync();
							playbackState = PlaybackState.PREPARING;
						}
					} catch (IllegalArgumentException e) {
						WDTDebugUtils.log("WDTAlertPlaybackService", "IllegalArgumentException: " + e.getMessage());
					} catch (IllegalStateException e) {
						WDTDebugUtils.log("WDTAlertPlaybackService", "IllegalStateException: " + e.getMessage());
					} catch (IOException e) {
						WDTDebugUtils.log("WDTAlertPlaybackService", "IOException: " + e.getMessage());
					} catch (SecurityException e) {
						WDTDebugUtils.log("WDTAlertPlaybackService", "SecurityException: " + e.getMessage());
					}
				}
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Set up audio playback.
	 * @param inUrl
	 * location of the audio resource
	 */
	public static void setupUrl(String inUrl) {
		if (inUrl != null) {
			playerUrl = inUrl;
			try {
				mediaPlayer.reset();
				if (!mediaPlayer.isPlaying()) {
					try {
						mediaPlayer.setDataSource(WDTServerSetting.rewrite(playerUrl));
						broadcastBufferingInProgress();
						mediaPlayer.prepareAsync();
						playbackState = PlaybackState.PREPARING;
					} catch (IllegalArgumentException e) {
						WDTDebugUtils.log("WDTAlertPlaybackService", "IllegalArgumentException: " + e.getMessage());
					} catch (IllegalStateException e) {
						WDTDebugUtils.log("WDTAlertPlaybackService", "IllegalStateException: " + e.getMessage());
					} catch (IOException e) {
						WDTDebugUtils.log("WDTAlertPlaybackService", "IOException: " + e.getMessage());
					} catch (SecurityException e) {
						WDTDebugUtils.log("WDTAlertPlaybackService", "SecurityException: " + e.getMessage());
					}
				}
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * @return the URL path associated with the media player.  This could be an on-disk file, remote URL, providerURL, etc.
	 * @return The URL of the media item.
	 */
	public static String getPlayerUrl() {
		return playerUrl;
	}

	/**
	 * @return the current position of seek bar, so it can resume playback at that point in time.
	 */
	public static int getMediaPosition() {
		return mediaPosition;
	}

	/**
	 * @return the total play time for the current audio item.
	 */
	public static int getMediaMax() {
		return mediaMax;
	}

	/**
	 * Play through the media player, if not already playing or preparing.
	 */
	public static void playMedia() {
		// Skipped while PREPARING, because onPrepared will start the player once it is ready.
		if (playbackState != PlaybackState.PLAYING && playbackState != PlaybackState.PREPARING) {
			mediaPlayer.start();
			playbackState = PlaybackState.PLAYING;
			startSeekBarUpdates();
		}
	}

	/**
	 * Pause through the media player
	 */
	public static void pauseMedia() {
		if (playbackState == PlaybackState.PLAYING && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		// Sets PAUSE even when nothing is playing. Calling this during PREPARING therefore stops
		// onPrepared from auto-starting the prepared stream.
		playbackState = PlaybackState.PAUSE;
	}

	/**
	 * Stop through the media player
	 */
	public static void stopMedia() {
		pauseMedia();
		// stopMedia can run before onCreate, for example through the headset path, so the handler
		// may not exist yet.
		if (null == handler) {
			handler = new Handler();
		}
		handler.removeCallbacks(seekBarUpdater);
	}

	@Override
	public void onCreate() {
		handler = new Handler();
		headsetState = 1;
		seekReceiverRegistered = false;
		resumeAfterCall = false;
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnInfoListener(this);

		// Registered once per service instance here and unregistered unconditionally in onDestroy.
		registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// On API 33 and later, a receiver registered at runtime must declare whether it is
		// exported. This one accepts only broadcasts from within the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(seekReceiver, new IntentFilter(BROADCAST_SEEKBAR_CHANGE_ON_USER_ACTION), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(seekReceiver, new IntentFilter(BROADCAST_SEEKBAR_CHANGE_ON_USER_ACTION));
		}
		seekReceiverRegistered = true;

		telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		// Pauses on ringing or off-hook. When the phone returns to idle, it resumes only if this
		// listener did the pausing.
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
					case TelephonyManager.CALL_STATE_OFFHOOK:
					case TelephonyManager.CALL_STATE_RINGING:
						if (mediaPlayer != null) {
							if (isPlaying()) {
								pauseMedia();
								resumeAfterCall = true;
							}
						}
						break;
					case TelephonyManager.CALL_STATE_IDLE:
						// Phone idle. Start playing.
						if (mediaPlayer != null) {
							if (resumeAfterCall) {
								resumeAfterCall = false;
								playMedia();
							}
						}
						break;
				}
			}
		};
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		// START_STICKY asks the system to recreate the service if it is killed. The static player
		// state survives only while the process lives.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; clients control playback through the static methods.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			// release frees the native player, and the new instance keeps the static methods
			// working. Its listeners are attached in the next onCreate.
			mediaPlayer.release();
			mediaPlayer = new MediaPlayer();
			playbackState = PlaybackState.PAUSE;
		}
		if (null != phoneStateListener) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}

		unregisterReceiver(headsetReceiver);
		if (seekReceiverRegistered) {
			unregisterReceiver(seekReceiver);
		}
		handler.removeCallbacks(seekBarUpdater);
	}

	private static void startSeekBarUpdates() {
		if (null == handler) {
			handler = new Handler();
		}
		handler.removeCallbacks(seekBarUpdater);
		// Removing first leaves at most one pending tick. The first broadcast comes about one
		// second after playback starts.
		handler.postDelayed(seekBarUpdater, 1000);
	}

	public void updateSeekPos(Intent intent) {
		try {
			int seekPos = intent.getIntExtra("seekpos", 0);
			// The stored position changes even when the player is not playing, but the seek is
			// applied only while it plays.
			mediaPosition = seekPos;
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.seekTo(seekPos);
			}
		} catch (IllegalStateException e) {
			//do nothing
		}

	}

	@Override
	public void onBufferingUpdate(MediaPlayer arg0, int percent) {
		//do nothing.
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// After a seek completes, playback resumes unless the player is already playing. playMedia
		// also refuses while PLAYING or PREPARING.
		if (!mediaPlayer.isPlaying()) {
			playMedia();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		switch (what) {
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				Toast.makeText(this, "MEDIA ERROR SERVER DIED", Toast.LENGTH_LONG).show();
				break;
			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
				Toast.makeText(this, "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK", Toast.LENGTH_LONG).show();
				break;
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				Toast.makeText(this, "MEDIA ERROR UNKNOWN, PLEASE TRY AGAIN", Toast.LENGTH_LONG).show();
				break;
		}
		// Any error leaves the state at PAUSE and broadcasts code 3. Returning false makes
		// MediaPlayer then call onCompletion, which also broadcasts code 2.
		playbackState = PlaybackState.PAUSE;
		broadcastBufferingError();
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Runs only for asynchronous setups that are still PREPARING, so a pauseMedia or stopMedia
		// in the meantime cancels the auto-start.
		if (playbackState == PlaybackState.PREPARING) {
			broadcastBufferingComplete();
			mediaPlayer.start();
			playbackState = PlaybackState.PLAYING;
			startSeekBarUpdates();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Sends code 2 before stopMedia sets PAUSE and cancels the seek updater.
		broadcastPlayDone();
		stopMedia();
	}
}
