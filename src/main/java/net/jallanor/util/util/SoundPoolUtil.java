/*
 * Wraps a SoundPool for playing short raw resources. On Lollipop and later it is built with media
 * audio attributes, and before that with the stream-type constructor. Every sound ID returned by
 * load is recorded so that unloadAll and cleanUp can unload them. After cleanUp the pool is null:
 * setOnLoadCompleteListener and unloadAll check for that, but load, play and stop do not.
 */
package net.jallanor.util.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.util.LinkedList;

public class SoundPoolUtil {
	private SoundPool mSoundPool;
	private Context mContext;
	/**
	 * Sound IDs from load, in load order; unloadAll unloads them without removing them from this
	 * list.
	 */
	LinkedList<Integer> loadedIds = new LinkedList<Integer>();

	public SoundPoolUtil(Context context, int maxStreams) {
		mContext = context;
		mSoundPool = buildSoundPool(maxStreams);
	}

	@SuppressWarnings("deprecation")
	private SoundPool buildSoundPool(int maxStreams) {
		SoundPool rtnValue = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			rtnValue = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
		} else {
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build();
			rtnValue = new SoundPool.Builder()
					.setAudioAttributes(audioAttributes)
					.setMaxStreams(maxStreams)
					.build();
		}
		return rtnValue;
	}

	/**
	 * サウンドプールを削除する。
	 */
	public void cleanUp() {
		if (mSoundPool != null) {
			unloadAll();
			mSoundPool.release();
			mSoundPool = null;
		}
	}

	/**
	 * Runs cleanUp at garbage collection; the null check makes it do nothing if cleanUp already
	 * ran.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		cleanUp();
	}

	public int load(int rawId) {
		return load(rawId, 1);
	}

	public int play(int soundId) {
		// Full volume on both channels, priority 0, no loop, normal rate.
		return play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
	}

	public void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
		if (mSoundPool != null) {
			mSoundPool.setOnLoadCompleteListener(listener);
		}
	}

	public void stop(int streamId) {
		mSoundPool.stop(streamId);
	}

	/**
	 * ロード済みのサウンドを全部アンロードする。
	 */
	public void unloadAll() {
		if (mSoundPool != null) {
			for (int i = 0; i < loadedIds.size(); i++) {
				mSoundPool.unload(loadedIds.get(i));
			}
		}
	}

	/**
	 * SoundPool loads asynchronously, so the returned ID may not be playable yet;
	 * setOnLoadCompleteListener reports when loading finishes.
	 */
	public int load(int rawId, int priority) {
		// ロードする。
		int rtnValue = mSoundPool.load(mContext, rawId, priority);
		loadedIds.add(rtnValue);
		return rtnValue;
	}

	public int play(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate) {
		// The returned stream ID is what stop expects; SoundPool returns 0 when playback fails to
		// start.
		int rtnValue = mSoundPool.play(soundId, leftVolume, rightVolume, priority, loop, rate);
		return rtnValue;
	}

}
