/*
 * Loads the game's sounds into one SoundPool shared by the process and plays them by name.
 * loadSounds must run before play; until then, or for an unknown name, play only logs a warning.
 * Both methods are synchronized, so loading and playing from different threads do not interleave.
 */
package com.belvetia.chess.free.sound;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;

/**
 * Process-wide player of the game's short sounds. Each name the board plays, such as
 * "sound-check", is the raw resource of the same name with underscores, such as sound_check.
 */
public class SoundPlayer {
	
	private static final String[] SOUND_NAMES = { "sound-moved-1", "sound-moved-2", "sound-moved-3",
			"sound-captured", "sound-castle", "sound-enpassent", "sound-promoted", "sound-check",
			"sound-won", "sound-lost" };
	
	private static SoundPlayer instance = null;
	
	private SoundPool soundPool = null;
	private HashMap<String, Integer> soundIds = new HashMap<String, Integer>();
	
	private SoundPlayer() {
		super();
	}
	
	public static synchronized SoundPlayer getInstance() {
		
		if (instance == null) {
			
			instance = new SoundPlayer();
		}
		
		return instance;
	}
	
	/**
	 * Loads every sound once; later calls do nothing.
	 */
	public synchronized void loadSounds(Context context) {
		
		if(soundPool != null) {
			return;
		}
		
		AudioAttributes attributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build();
		// At most four sounds play at the same time.
		soundPool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attributes).build();
		
		for(String name : SOUND_NAMES) {
			// Android resource names may not contain hyphens, hence the mapping to underscores.
			int resourceId = context.getResources().getIdentifier(name.replace('-', '_'), "raw", context.getPackageName());
			soundIds.put(name, soundPool.load(context, resourceId, 1));
		}
	}
	
	public synchronized void play(String name) {
		
		Integer soundId = soundIds.get(name);
		
		if(soundPool == null || soundId == null) {
			Log.w("SoundPlayer", "Sound not loaded: " + name);
			return;
		}
		
		// Full volume on both channels, no loop, normal rate. SoundPool loads asynchronously, so a
		// sound played right after loadSounds may not be heard yet.
		soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
	}
}
