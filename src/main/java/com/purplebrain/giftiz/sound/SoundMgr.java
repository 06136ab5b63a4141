/*
 * Preloads a fixed set of short effects into one SoundPool and maps each GiftizSound to the sample
 * id that load returns, so play can fire an effect by enum value. initSounds must run before play.
 * Until then the map is empty and play does nothing.
 */
package com.purplebrain.giftiz.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.receiver.GiftizRingerModeReceiver;

import java.util.HashMap;
import java.util.Map;

public class SoundMgr {

	public enum GiftizSound {
		BOUTON_BASIC,
		NEW_SCRATCH_TICKET,
		SCRATCH_TICKET,
		WHEEL_TICKER_WOOD,
		WHEEL_TICKER_STONE,
		WHEEL_TICKER_STEEL,
		WHEEL_TICKER_GOLD,
		WHEEL_TICKER_DIAMOND,
		GIFTIZ_USE,
		GIFTIZ_BACK,
		JACKPOT_OPEN,
		GAIN_LOSE,
		GAIN_BASIC,
		GAIN_JACKPOT,
		LEVEL_UP,
		XP_UP,
		MISSION_COMPLETE,
		IN_APP_RECORDED,
		GCODE_CHECKED
	}

	private static SoundPool soundPool;
	/**
	 * Values are SoundPool sample ids, not raw resource ids, and a value that has no entry maps to
	 * null.
	 */
	private static Map<GiftizSound, Integer> map = new HashMap<GiftizSound, Integer>();

	public static void initSounds(Context context) {
		// At most 8 streams play at once, all on the music stream.
		soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		map.put(GiftizSound.BOUTON_BASIC, soundPool.load(context, R.raw.bouton_basic, 1));
		map.put(GiftizSound.NEW_SCRATCH_TICKET, soundPool.load(context, R.raw.scratch_launch, 1));
		map.put(GiftizSound.SCRATCH_TICKET, soundPool.load(context, R.raw.grattage, 1));
		map.put(GiftizSound.WHEEL_TICKER_WOOD, soundPool.load(context, R.raw.wheel_ticker_wood, 1));
		map.put(GiftizSound.WHEEL_TICKER_STONE, soundPool.load(context, R.raw.wheel_ticker_stone, 1));
		map.put(GiftizSound.WHEEL_TICKER_STEEL, soundPool.load(context, R.raw.wheel_ticker_steel, 1));
		map.put(GiftizSound.WHEEL_TICKER_GOLD, soundPool.load(context, R.raw.wheel_ticker_gold, 1));
		map.put(GiftizSound.WHEEL_TICKER_DIAMOND, soundPool.load(context, R.raw.wheel_ticker_diamond, 1));
		map.put(GiftizSound.GIFTIZ_USE, soundPool.load(context, R.raw.wheel_giftiz_use, 1));
		map.put(GiftizSound.GIFTIZ_BACK, soundPool.load(context, R.raw.wheel_giftiz_back, 1));
		map.put(GiftizSound.JACKPOT_OPEN, soundPool.load(context, R.raw.wheel_gift_open, 1));
		map.put(GiftizSound.GAIN_LOSE, soundPool.load(context, R.raw.wheel_lost, 1));
		map.put(GiftizSound.GAIN_BASIC, soundPool.load(context, R.raw.wheel_gain_basic, 1));
		map.put(GiftizSound.GAIN_JACKPOT, soundPool.load(context, R.raw.wheel_gain_max, 1));
		map.put(GiftizSound.LEVEL_UP, soundPool.load(context, R.raw.level_up, 1));
		map.put(GiftizSound.XP_UP, soundPool.load(context, R.raw.xp_up, 1));
		map.put(GiftizSound.MISSION_COMPLETE, soundPool.load(context, R.raw.mission_complete, 1));
		// IN_APP_RECORDED and GCODE_CHECKED reuse the mission-complete sample id instead of
		// loading their own file, so these puts must come after the MISSION_COMPLETE load.
		map.put(GiftizSound.IN_APP_RECORDED, map.get(GiftizSound.MISSION_COMPLETE));
		map.put(GiftizSound.GCODE_CHECKED, map.get(GiftizSound.MISSION_COMPLETE));
	}

	public static void play(GiftizSound sound) {
		// The null check covers a call made before initSounds. Playback uses full volume on both
		// channels, priority 1, no loop (0) and normal rate 1.0.
		if (map.get(sound) != null && GiftizRingerModeReceiver.canPlaySounds()) {
			soundPool.play(map.get(sound), 1.0F, 1.0F, 1, 0, 1.0F);
		}
	}

}
