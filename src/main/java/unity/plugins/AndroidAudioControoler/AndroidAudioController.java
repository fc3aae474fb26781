/*
 * Reads and sets the music stream's volume as a fraction of that stream's maximum level, so a
 * value returned by AudioManager_GetVolume can be passed back to AudioManager_SetVolume.
 */
package unity.plugins.AndroidAudioControoler;

import android.content.Context;
import android.media.AudioManager;

import com.unity3d.player.UnityPlayer;

public class AndroidAudioController {

	public static float AudioManager_GetVolume() {
		AudioManager rAudioManager = (AudioManager) UnityPlayer.currentActivity
				.getSystemService(Context.AUDIO_SERVICE);

		int rCurrent = rAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);

		int rMax = rAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Float division gives the fraction, e.g. level 7 of a maximum of 15 returns about 0.467.
		return (float) rCurrent / (float) rMax;
	}

	public static void AudioManager_SetVolume(float volume) {
		AudioManager rAudioManager = (AudioManager) UnityPlayer.currentActivity
				.getSystemService(Context.AUDIO_SERVICE);

		int rMax = rAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// volume is a fraction of the maximum, as returned by AudioManager_GetVolume
		int rVolume = (int) (rMax * volume);
		// The int cast truncates, so 0.5 of 15 sets level 7; FLAG_PLAY_SOUND plays a sound at the
		// new level.
		rAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, rVolume,
				AudioManager.FLAG_PLAY_SOUND);

	}
}
