/*
 * Plays spoken advice by joining the sound files named by tokens into one temporary file and
 * playing it through a single MediaPlayer. playAdvice resolves each token to resPath + token +
 * extension, copies the bytes into the temp file and calls playFile. The player's completion and
 * error callbacks both lead to onCompletion, which resets the player and starts the one queued
 * advice, if any. Busy, mute, volume and the saved speakerphone state live in instance fields. The
 * static getCurrentAudioStream picks the output stream from the audio output preference and sets a
 * shared flag that playAdvice checks and clears.
 */
package com.zentatec.forevermapngtrial.audio;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.view.KeyEvent;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogHandler;
import com.zentatec.forevermapngtrial.ui.custom.view.DialogView;
import com.zentatec.forevermapngtrial.util.Logging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Represents an implementation of AdvicePlayer in Android
 */
public class AndroidAudioPlayer extends AdvicePlayer implements OnCompletionListener, OnErrorListener {

	private static final String       TAG = "AndroidAudioPlayer";
	private String                    resPath = null;
	/**
	 * Reused by attachFullResourcePathToToken for every path it builds, so its content is only
	 * valid until the next call.
	 */
	private StringBuffer              adviceTokenPath;
	/**
	 * Built from resPath, so the joined advice is written beside the token sound files with the
	 * same extension.
	 */
	private String                    tempAdviceFile  = null;
	private String                    		soundExtension;
	/**
	 * Player gain from 0 to 1, derived in setVolume; it is kept while muted so unmuting can
	 * restore it.
	 */
	private float                     	volume;
	int 								maxVolume;
	MediaPlayer                       androidPlayer;
	/**
	 * One-slot queue holding the advice that arrived while another was playing; a newer request
	 * only replaces it under the priority rule in playAdvice.
	 */
	private String[]                  nextAdvice;
	private int                       nextAdvicePriority;
	private boolean isMuted;
	/**
	 * Speakerphone state saved by setAudioOutput before playback and put back by
	 * restoreInitialAudioSettings.
	 */
	private boolean 					speakerWasEnabled;
	/**
	 * Set true only when a joined advice is handed to playFile, and cleared by stop and reset.
	 */
	private boolean						isBusy;
	
	/**
	 * Priority of navigation advices (a lower value is preferred when queueing)
	 */
	public static final int PRIORITY_NAVIGATION = 1;
	
	/**
	 * Priority of advices requested by the user
	 */
	public static final int PRIORITY_USER = 0;
	
	/**
	 * Priority of speed warning advices
	 */
	public static final int PRIORITY_SPEED_WARNING = 2;
	
	/**
	 * Static flag set by getCurrentAudioStream when Bluetooth output is chosen but no Bluetooth
	 * device is on; playAdvice reads and clears it.
	 */
	private static boolean cannotPlayAudio = false;
	private AudioManager audioManager;

	AndroidAudioPlayer( String resPath, int audioType ) {
		this.resPath = resPath;

		// Cases 0 to 3 match TYPE_AMR, TYPE_AWB, TYPE_MP3 and TYPE_MP4; getInstance passes
		// TYPE_MP3, so tokens resolve to ".mp3" files.
		switch ( audioType ) {
			case 0:
			soundExtension = AdvicePlayer.EXT_AMR;
			break;

			case 1:
			soundExtension = AdvicePlayer.EXT_AWB;
			break;
			case 2:
				soundExtension = AdvicePlayer.EXT_MP3;
				break;
			case 3:
				soundExtension = AdvicePlayer.EXT_MP4;
				break;
		}
		
		audioManager = (AudioManager) BaseActivity.currentActivity.getSystemService(Context.AUDIO_SERVICE);
		adviceTokenPath = new StringBuffer();
		// Must run after soundExtension is set, because the temp path uses the same extension as
		// the token files.
		tempAdviceFile = attachFullResourcePathToToken("tempAdvice");
		// With maxVolume at 100, setVolume maps the 0 to 100 range to a player gain of 0 to 1.
		maxVolume = 100;
		
		androidPlayer = new MediaPlayer();
		androidPlayer.setAudioStreamType(AndroidAudioPlayer.getCurrentAudioStream(BaseActivity.currentActivity));
		// Both listeners are this object, so normal ends and errors both run onCompletion and
		// advance the queue.
		androidPlayer.setOnCompletionListener( this );
		androidPlayer.setOnErrorListener( this );
	}
	
	/**
	 * Enables the volume adjustment using the HW keys of the device
	 */
	public static void enableVolumeAdjustmentFromHardKeys(Activity activity) {
		// Hardware volume keys now change the stream advice is played on.
		activity.setVolumeControlStream(AndroidAudioPlayer.getCurrentAudioStream(activity));
		AudioManager audioManager = (AudioManager) BaseActivity.currentActivity.
				getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = audioManager.getStreamVolume(getCurrentAudioStream(activity));
		// The mute state follows the system volume of that stream: a volume of 0 mutes the player,
		// any other value unmutes it.
		AdvicePlayer.getInstance().setMute(currentVolume == 0 ? true : false);
	}
	
	/**
	 * Returns the current stream audio output
	 * 
	 * @return int representing the current stream audio output
	 */
	public static int getCurrentAudioStream(Activity activity) {
		AudioManager audioManager = (AudioManager) activity.
				getSystemService(Context.AUDIO_SERVICE);
		String audioOutputPref = ((ForeverMapApplication) activity.
				getApplicationContext()).getApplicationPreferences().
				getStringPreference("audioOutput");
		String automaticSettingValue = activity.getResources().
				getStringArray(R.array.audio_output_values)[0];
		// Index 0 of the audio_output_values array is the automatic choice and index 1 is the
		// Bluetooth choice; any other stored value counts as neither.
		boolean automaticSetting = audioOutputPref.equals(automaticSettingValue);
		String bluetoothSettingValue = activity.getResources().
				getStringArray(R.array.audio_output_values)[1];
		boolean bluetoothSetting = audioOutputPref.equals(bluetoothSettingValue);
		boolean isBluetoothConnected = (audioManager.isBluetoothA2dpOn() || 
				audioManager.isBluetoothScoOn()) ? true : false;
		// if the bluetooth audio is on and neither the automatic nor the
		// bluetooth setting is selected, return the voice call output stream
		if (!automaticSetting && !bluetoothSetting && isBluetoothConnected) {
			// Any choice other than automatic or Bluetooth, while A2DP or SCO is on, sends advice
			// over the voice call stream.
			return AudioManager.STREAM_VOICE_CALL;
		}
		// if the user selected the bluetooth setting and no bluetooth device
		// is connected, flag that the audio cannot be played
		if (!automaticSetting && bluetoothSetting && !isBluetoothConnected) {
			// This is a side effect of every call, including calls made only to compare streams in
			// stop and playFile; the flag stays set until the next playAdvice consumes it.
			cannotPlayAudio = true;
		}
		// otherwise return the default media output stream
		return AudioManager.STREAM_MUSIC;
	}
	
	/**
	 * Returns the maximal audio level
	 * 
	 * @param activity
	 *           parent Activity where the AudioManager is gotten
	 * @return int representing the maximum audio level represented by an 
	 *           integer value
	 */
	public static int getMaximAudioLevel(Activity activity) {
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int currentAudioStream = getCurrentAudioStream(activity);
		// Reports the maximum of whichever stream getCurrentAudioStream selects right now, so the
		// answer can change when Bluetooth connects.
		return audioManager.getStreamMaxVolume(currentAudioStream);
	}
	
	/**
	 * Returns the current audio level
	 * 
	 * @param activity
	 *            parent Activity where the AudioManager is gotten
	 * @return int representing the current audio level represented by an
	 *         integer value
	 */
	public static int getCurrentDeviceVolume(Activity activity) {
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		int currentAudioStream = getCurrentAudioStream(activity);
		return audioManager.getStreamVolume(currentAudioStream);
	}
	
	@Override
	public boolean isBusy(){
		return isBusy;
	}
	
	@Override
	public boolean isMuted(){
		return this.isMuted;
	}
	
	@Override
	public void stop(){
		this.isBusy = false;
		// The queued nextAdvice is kept and the temp file is not deleted here; reset does that
		// cleanup.
		this.androidPlayer.stop();
		restoreInitialAudioSettings();
		// Focus is abandoned only on the music stream, mirroring the request made in playFile.
		if (getCurrentAudioStream(BaseActivity.currentActivity) == AudioManager.STREAM_MUSIC) {
			audioManager.abandonAudioFocus(null);
		}
	}

	

	@Override
	public void playAdvice(String[] adviceTokens, int priority) throws IOException  {
		ForeverMapApplication mapApp = (ForeverMapApplication) BaseActivity.currentActivity.
				getApplicationContext();
		// Advice is dropped entirely, not queued, while the app reports a phone call during
		// navigation.
		if ( adviceTokens == null ||  mapApp.isInPhoneCallWhileNavigating()) {
			return;
		}
		if ( isBusy ) {

			//switch between normal (nav, poi, etc.) and speed advice priority
			if ( nextAdvice == null || 
					( nextAdvice != null && priority <= nextAdvicePriority ) ) {
				nextAdvice = adviceTokens;
				nextAdvicePriority = priority;
			}

			return;
		}
		// Saves the speakerphone state and routes the player before the flag check, so the early
		// return must restore the speaker setting.
		setAudioOutput(BaseActivity.currentActivity);
		if (cannotPlayAudio) {
			cannotPlayAudio = false;
			restoreInitialAudioSettings();
			return;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		boolean validTokensFound = false;
		//copy the files into the temp file
		if (adviceTokens != null) {
			for ( String adviceToken : adviceTokens ) {
				// A null entry ends the token list, so the array may be longer than the advice it
				// holds.
				if ( adviceToken == null) {
					break;
				}
				final String fullResourcePath = attachFullResourcePathToToken(adviceToken);
				try {
					//reads the sound file of the token
					InputStream is = new FileInputStream( new File( fullResourcePath ) );
					// available() is used as the file length; for a local file it gives the bytes
					// left to read, so each file is copied in one read.
					int availableBytes = is.available();
					byte[] tmp = new byte[availableBytes];
					is.read(tmp, 0, availableBytes);
					if (bos != null) {
						bos.write(tmp);
					}
					is.close();
					validTokensFound = true;
				} catch ( IOException ioe ) {
					ioe.printStackTrace();
					Logging.writeLog(TAG, "Not found: " + fullResourcePath, Logging.LOG_WARNING);
					if ("production".equals("test") && 
							mapApp.getApplicationPreferences().
							getBooleanPreference("showMissingFiles")) {
						BaseActivity.currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								createMissingSoundFileDialog(fullResourcePath);
							}
						});
					}
				}
			}
		}
		if (validTokensFound) {
			isBusy = true;
			// The sound files are joined as raw bytes in token order and overwrite any earlier
			// temp file.
			writeFile(bos.toByteArray(), tempAdviceFile);
			playFile( tempAdviceFile );
		}
	}
	
	private void createMissingSoundFileDialog(final String fullResourcePath) {
		final String missingFile = fullResourcePath;
		final DialogView missingFileDialog= new DialogView();
		Resources resources = BaseActivity.currentActivity.getResources();
		missingFileDialog.createDialog(BaseActivity.currentActivity,
				(byte) 6, "Missing sound files", missingFile,
				new DialogHandler() {
					@Override
					public void handleDialog(final byte dialogType, final byte actionType,
							final int... args) {
						// When the dialog handler receives action type 12, the missing path is
						// copied to the clipboard.
						if (actionType == 12) {
							copySoundFileNameToClipboard(missingFile);
						}
					}
				}, null, null, false, resources.getString(R.string.ok_label),
				resources.getString(R.string.copy));
		missingFileDialog.getDialog().setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back and search keys close the dialog and are reported as handled.
				if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
					missingFileDialog.dismiss();
					return true;
				}
				return false;
			}
		});
	}
	
	
	private void copySoundFileNameToClipboard(String fileName) {
		int sdk = android.os.Build.VERSION.SDK_INT;
		// Devices before Honeycomb only have the text clipboard API; later ones need a ClipData
		// item.
		if(sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) BaseActivity.
					currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(fileName);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) BaseActivity.
					currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData.
					newPlainText("Copied Text",fileName);
			clipboard.setPrimaryClip(clip);
		}
	}
	
	/**
	 * Failures are logged and swallowed; the caller still calls playFile, whose open or prepare
	 * then fails and advances the queue through onCompletion.
	 */
	private void writeFile( byte[] data, String filePath ) {
		OutputStream out = null;
		try {
			out = new FileOutputStream( new File( filePath ) );
			out.write(data);
			try{
				out.flush();
				out.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
		} catch(IOException e) {
			e.printStackTrace();
			Logging.writeLog(TAG, "IOException while writing file to filesystem: \n" + e.getMessage(),
					Logging.LOG_WARNING);
			if (out != null) {
				try {
					out.close();
				} catch (IOException ce) {
					ce.printStackTrace();
				}
			}
		}
	}
	
	private void deleteTempFile() {
		File tempFile = new File(this.tempAdviceFile);
		if (tempFile.exists()) {
			tempFile.delete();
		}
	}
	
	private void playFile(String filePath) {
		// Transient focus that allows ducking lets other music lower its volume instead of
		// stopping while advice plays.
		if ( getCurrentAudioStream(BaseActivity.currentActivity) == AudioManager.STREAM_MUSIC ) {
			audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.
					AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
		}
		try {
			// The player must be back in the idle state before a new data source can be set,
			// because the previous advice left it completed or stopped.
			androidPlayer.reset();
			File file = new File(filePath);
			FileInputStream fileInputStream = new FileInputStream(file);
			FileDescriptor fileDescriptor = fileInputStream.getFD();
			try {
				androidPlayer.setDataSource(fileDescriptor);
			} catch (IllegalStateException e) {
				androidPlayer.reset();
				androidPlayer.setDataSource(fileDescriptor);
			}
			// The stream is closed after setDataSource and before prepare, so the player depends
			// only on the descriptor it was handed.
			fileInputStream.close();
			androidPlayer.prepare();
			androidPlayer.start();
		} catch(IOException ioe) {
			ioe.printStackTrace();
			Logging.writeLog(TAG, "Couldn't play current file " + filePath, Logging.LOG_WARNING);
			// A failed start is treated like a finished advice so the temp file is removed, busy
			// is cleared and any queued advice is tried.
			onCompletion(androidPlayer);
		}
	}

	@Override
	public String attachFullResourcePathToToken(String token) {
		// Example: with soundExtension ".mp3", the token "left" yields resPath + "left.mp3".
		this.adviceTokenPath.setLength(0);
		this.adviceTokenPath.append(this.resPath);
		this.adviceTokenPath.append(token);
		this.adviceTokenPath.append(this.soundExtension);
		return this.adviceTokenPath.toString();
	}

	@Override
	public void reset() {
		Logging.writeLog(TAG, "Entering reset", Logging.LOG_WARNING);
		if (this.androidPlayer != null) {
			try {
				this.androidPlayer.reset();
				deleteTempFile();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		restoreInitialAudioSettings();
		this.isBusy = false;
	}

	@Override
	public void setMute( boolean isMuted ) {
		this.isMuted = isMuted;
		if ( this.isMuted ) {
			Logging.writeLog(TAG, "Set volume to 0", Logging.LOG_DEBUG);
			// Only the player gain is zeroed; the stored volume is untouched, so unmuting restores
			// the earlier level.
			androidPlayer.setVolume(0f, 0f);
		} else {
			Logging.writeLog(TAG, "Set volume", Logging.LOG_DEBUG);
			androidPlayer.setVolume(volume, volume);
		}
	}

	@Override
	public int getMaxVolume() {
		return this.maxVolume;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// reset clears isBusy first, so the playAdvice call below is not queued again behind the
		// advice that just ended.
		reset();

		// play the next advice in queue, if it's available
		if ( this.nextAdvice != null ) {
			String[] adviceToPlay = nextAdvice;
			// The slot is cleared before playing, so a request arriving during the new playback
			// can fill it again.
			this.nextAdvice = null;
			try {
				playAdvice(adviceToPlay, nextAdvicePriority);
				// Returns as soon as the queued advice has been passed on, so audio focus is
				// abandoned below only when nothing was queued or playAdvice threw.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if ( getCurrentAudioStream(BaseActivity.currentActivity) == AudioManager.STREAM_MUSIC ) {
			audioManager.abandonAudioFocus(null);
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		onCompletion(mediaPlayer);
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion a
		// second time.
		return true; //prevent 'on completion' to be called
	}

	@Override
	public float getVolume() {
		return volume;
	}
	
	@Override
	public void setVolume(int volume) {
		try {
			if ( volume < 0 || volume > 100) {
				Logging.writeLog(TAG, "Illegal value for Volume", Logging.LOG_DEBUG);
				return;
			}
			// Example: with maxVolume 100, a volume of 50 gives 100 / 10000 × 50 = 0.5, and
			// DEFAULT_VOLUME 100 gives full gain 1.0.
			this.volume = ( ( ( float ) this.maxVolume )/10000 )* volume; 
			if ( isMuted ) {
				androidPlayer.setVolume(0f, 0f);
			} else {
				androidPlayer.setVolume(this.volume, this.volume);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the audio output according to the current audio stream
	 * 
	 * @param activity
	 *            Activity whose volume control stream is updated
	 */
	public void setAudioOutput(Activity activity) {
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		saveInitialAudioSettings();
		int audioStream = getCurrentAudioStream(activity);
		//set the application volume control based on his audio output
		BaseActivity.currentActivity.setVolumeControlStream(audioStream);
		// The stream type is set on the MediaPlayer before playFile calls setDataSource and
		// prepare.
		this.androidPlayer.setAudioStreamType(audioStream);
		if (audioStream == AudioManager.STREAM_VOICE_CALL) {
			// The voice call stream would otherwise go to the earpiece, so the speakerphone is
			// turned on unless a wired headset is plugged in.
			audioManager.setSpeakerphoneOn(!audioManager.isWiredHeadsetOn());
		}
	}
	
	private void saveInitialAudioSettings() {
		
		final AudioManager audioManager = (AudioManager) BaseActivity.currentActivity.getSystemService(Context.AUDIO_SERVICE);
		this.speakerWasEnabled = audioManager.isSpeakerphoneOn();

	}
	
	private void restoreInitialAudioSettings() {
		AudioManager audioManager = (AudioManager) BaseActivity.
				currentActivity.getSystemService(Context.AUDIO_SERVICE);
		// The speaker is changed only when it differs from the saved state.
		if (speakerWasEnabled != audioManager.isSpeakerphoneOn()) {
			audioManager.setSpeakerphoneOn(speakerWasEnabled);
		}
	}
	
	/**
	 * Gets a value indicating if there's a need to mute or demute the media
	 * 
	 * @param increaseMedia
	 *            is true if you increase the media volume
	 */
	public void adjustMutedState(boolean increaseMedia) {
		AudioManager audioManager = (AudioManager) 
				BaseActivity.currentActivity.getSystemService(Context.AUDIO_SERVICE);
		int audioStream = getCurrentAudioStream(BaseActivity.currentActivity);
		int systemPreviousMedia = audioManager.getStreamVolume(audioStream);
		// Any volume increase unmutes; a decrease while the stream is at 1 or below mutes, since
		// that step reaches silence.
		if (increaseMedia && systemPreviousMedia >= 0) {
			setMute(false);
		} else if (!increaseMedia && systemPreviousMedia <= 1) {
			setMute(true);
		}
	}
}
