package com.zentatec.forevermapngtrial.audio;

import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.ui.activity.BaseActivity;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;

import java.io.IOException;

/**
 * Represents the manager for the playback functionality
 */
public abstract class AdvicePlayer {

	/**
	 * Defines the extension for the "mp3" audio format
	 */
	public static final String EXT_MP3 = ".mp3";
	/**
	 * Defines the extension for the "amr" audio format
	 */
	public static final String EXT_AMR = ".amr";
	/**
	 * Defines the extension for the "awb" audio format
	 */
	public static final String EXT_AWB = ".awb";
	/**
	 * Defines the extension for the "mp4" audio format
	 */
	public static final String EXT_MP4 = ".mp4";
	/**
	 * Defines the type to identify the files with audio data
	 * saved in the "amr" audio format
	 */
	public static final int TYPE_AMR = 0;
	/**
	 * Defines the type to identify the files with audio data
	 * saved in the "awb" audio format 
	 */ 
	public static final int TYPE_AWB = 1;
	/**
	 * Defines the type to identify the files with audio data 
	 * saved in the "mp3" audio format
	 */
	public static final int TYPE_MP3 = 2;
	/**
	 * Defines the type to identify the files with audio data
	 * saved in the "mp4" audio format
	 */
	public static final int TYPE_MP4 = 3;
	/**
	 * Defines to identify the invalid types of files with audio data
	 */
	public static final int TYPE_INVALID = -1;
	/**
	 * Defines the mime type used to identify the "amr" audio format
	 */
	public static final String FORMAT_AMR   = "audio/amr";
	/**
	 * Defines the mime type used to identify the "awb" audio format
	 */
	public static final String FORMAT_AWB   = "audio/amr-wb";
	/**
	 * Defines the mime type used to identify the "mp3" audio format 
	 */
	public static final String FORMAT_MP3   = "audio/mpeg";
	/**
	 * Defines the mime type used to identify the "mp4" audio format
	 */
	public static final String FORMAT_MP4   = "audio/mp4a-latm";
	/**
	 * Default volume of the audio (100)
	 */
	public  static final int DEFAULT_VOLUME = 100;
	/**
	 * Defines the type to identify the files for navigation advices
	 */
	public static final int TYPE_NAV = 4;
	/**
	 * Extension used for the advice files
	 */
	public static String ADDITIONAL_FILENAME_EXT = "_nav";
	/**
	 * Single shared player; it stays null until the first getInstance call and becomes null again
	 * after clearAdvicePlayerInstance.
	 */
	private static AdvicePlayer instance = null;
	/**
	 * Both creation and clearing lock on this object, so a clear cannot run between the null check
	 * and the assignment in getInstance.
	 */
	private static final Object lock = new Object();

	/**
	 * Instances come from getInstance, which always builds an AndroidAudioPlayer.
	 */
	protected AdvicePlayer(){
	}
	/**
	 * Checks whether the player is busy or not
	 * 
	 * @return boolean indicating whether the player is busy
	 */
	public abstract boolean isBusy();
	/**
	 * Checks whether the player is muted or not
	 * 
	 * @return boolean indicating whether the player is muted
	 */
	public abstract boolean isMuted();
	/**
	 * Returns the maximum volume provided for the player
	 * 
	 * @return int representing the maximum volume
	 */
	public abstract int getMaxVolume();
	/**
	 * Returns the current volume set for the player
	 * 
	 * @return float representing the current volume
	 */
	public abstract float getVolume() ;
	/**
	 * Sets the volume for the player
	 * 
	 * @param volume
	 *            int representing the current volume to be set
	 */
	public abstract void setVolume(int volume);
	/**
	 * Stops the player
	 */
	public abstract void stop();
	/**
	 * Plays the passed advice tokens
	 * 
	 * @param adviceTokens
	 *            String array holding the names of the sound files to be played
	 *            (the array index represents the order of the sound file)
	 * @param priority
	 *            int representing the priority of the advice to be played
	 * @throws IOException
	 *             if an exception occurred while attempting to play the audio
	 */
	public abstract void playAdvice(String[] adviceTokens, int priority) throws IOException;
	/**
	 * Defines the reset functionality for the player
	 */
	public abstract void reset();
	/**
	 * Mutes the player
	 * 
	 * @param isMuted 
	 *            boolean indicating whether the player should mute or unmute,
	 *            the value passed as argument represents the new status of the
  	 *            player (muted or unmuted)
	 */
	public abstract void setMute(boolean isMuted);
	/**
	 * Creates the full path for the audio file to be played
	 * 
	 * @param token
	 *            String representing the name of the file
	 * @return String representing the full path to the sound file
	 */
	public abstract String attachFullResourcePathToToken(String token);
	/**
	 * Returns an unique instance of AdvicePlayer
	 * 
	 * @return AdvicePlayer an unique instance of this class
	 */
	public static AdvicePlayer getInstance(){
		// BaseActivity.currentActivity must be set before the first call; it supplies the
		// language, the folder and the audio service.
		synchronized (lock) {
			if(AdvicePlayer.instance == null){	
				String selectedLanguageCode = 
						((ForeverMapApplication) BaseActivity.currentActivity.getApplicationContext()).getSelectedLanguage();
				// The language is fixed into the path at creation, e.g. code "en" gives the
				// advisor folder followed by "en/.sound_files/".
				String soundFolderPath = ForeverMapUtils.getAdvisorFolderPath(BaseActivity.currentActivity) + 
						selectedLanguageCode + "/.sound_files/";
				// TYPE_MP3 makes every token resolve to "<folder><token>.mp3".
				AdvicePlayer instance = new AndroidAudioPlayer(soundFolderPath, AdvicePlayer.TYPE_MP3);
				// DEFAULT_VOLUME of 100 becomes a gain of 1.0f in AndroidAudioPlayer.setVolume.
				instance.setVolume(AdvicePlayer.DEFAULT_VOLUME);
				// The field is assigned only after the volume is set, so callers never get the
				// player before its volume is set.
				AdvicePlayer.instance = instance;
			}
			return AdvicePlayer.instance;
		}
	}
	/**
	 * Clears the AdvicePlayer
	 */
	public static void clearAdvicePlayerInstance(){
		synchronized (lock) {
			// This only drops the reference and does not stop or reset the old player. The next
			// getInstance call rebuilds the path with the language selected at that time.
			AdvicePlayer.instance = null;
		}
	}
}
