/*
 * Plays short sounds through a fixed pool of AudioClip players and music through a single
 * MediaPlayer, loading sound files as whole byte arrays into a small cache of parsed WaveFile
 * entries. A sound is loaded into a free clip and addressed by a sound ID (its pool index plus
 * one), while each playback gets a separate stream ID that later volume, pan, pitch, loop, pause
 * and stop calls use to find the clip. Those calls queue Command objects on the clip, whose own
 * thread started in the constructor carries them out. Files are looked up first in an optional zip
 * set by setExternalAssetFile, then in the app's assets. Music and sound completion reach the
 * optional EventListener under mListenerLock.
 */
package com.dradavex.hydra.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.dradavex.hydra.sound.AudioClip.Command;
import com.dradavex.hydra.sound.AudioClip.CommandType;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Manages a pool of AudioClip sound players and an android.media.MediaPlayer for music
 */
public final class SoundMan implements MediaPlayer.OnCompletionListener {
	/**
	 * Callbacks for the end of music and of a sound; calls to it and swaps of it are guarded by
	 * mListenerLock.
	 */
	public interface EventListener {
		public void musicFinished();

		public void soundFinished(final int soundID);
	}

	/**
	 * Returned in place of a sound or stream ID on failure; neither kind of ID is ever 0.
	 */
	public final static int INVALID_ID = 0;

	private final Context mContext;

	/**
	 * Optional zip searched before the app's assets; null means only the app's assets are used.
	 */
	private ZipResourceFile mResourceFile;
	private final Object mListenerLock;
	private EventListener mListener;

	private float mMusicVolume;

	private final String mAppTag;

	/**
	 * Fixed-size cache whose length is the larger of the requested cache size and the pool size;
	 * empty slots are null.
	 */
	private final WaveFile[] mCache;
	/**
	 * Pool of players; its size can be below the requested count if creating a clip failed, so
	 * code reads mSounds.size() instead.
	 */
	private ArrayList<AudioClip> mSounds;
	/**
	 * Stream IDs start above 100, keeping them apart from the small sound IDs.
	 */
	private int mStreamIDGenerator = 100;
	/**
	 * Remaining restarts for the current song; a negative value means endless looping.
	 */
	private int mMusicLoopCount;
	private MediaPlayer mMusicPlayer;

	public SoundMan(final Context context, final int maxSimultaneousSounds,
			final int soundCacheSize, final int sampleRate, final boolean stereo) {
		mContext = context;
		mAppTag = mContext.getResources().getString(context.getResources().getIdentifier("logtag", "string", context.getPackageName()));
		Log.d(mAppTag, "Your logtag is '" + mAppTag + "'");

		mMusicVolume = 1.0f;

		// For example, soundCacheSize 4 with 8 simultaneous sounds still gives 8 cache slots.
		final int cacheSize = soundCacheSize > maxSimultaneousSounds ?
				soundCacheSize : maxSimultaneousSounds;
		Log.d(mAppTag, "Creating audio cache of " + cacheSize + " files");
		mCache = new WaveFile[cacheSize];
		Log.d(mAppTag, "Creating audio pool capable of " + maxSimultaneousSounds +
				" simultaneous sounds");
		// Each clip receives this object and starts its thread here, so the pool is running when
		// the constructor returns.
		createAudioClips(maxSimultaneousSounds, sampleRate, stereo);
		mListenerLock = new Object();
	}

	/**
	 * Puts the data in the first empty slot; if none is empty, it replaces the unreferenced entry
	 * with the lowest mID. Since a cache hit assigns a fresh mID, the lowest is the least recently
	 * used. Example: IDs 5 (ref 0), 2 (ref 1), 7 (ref 0) evicts ID 5. If every entry is
	 * referenced, nothing is cached, but the caller still uses the data it holds.
	 */
	private void addCachedWaveData(final WaveFile wavData) {
		int lowestIndex = -1;
		int lowestID = Integer.MAX_VALUE;
		for (int i = 0; i < mCache.length; i++) {
			if (mCache[i] == null) {
				mCache[i] = wavData;
				return;
			} else if (mCache[i].mID < lowestID &&
					mCache[i].getRef() <= 0) {
				lowestID = mCache[i].mID;
				lowestIndex = i;
			}
		}

		if (lowestIndex != -1) {
			Log.d(mAppTag, "Ejecting audio file '" + mCache[lowestIndex].mDesc.name +
					"' from cache");
			mCache[lowestIndex] = wavData;
		} else {
			Log.e(mAppTag, "ERROR: Couldn't find free cache space that was unreferenced");
			printCacheContents();
		}
	}

	/**
	 * Left gain falls as pan moves right: pan 0.2 gives 1 - 0.6 = 0.4, while pan 0 or below keeps
	 * 1.
	 */
	private static float calcSoundPanLeft(final float pan) {
		return pan > 0 ? 1 - (3 * pan) : 1;
	}

	/**
	 * Mirror of the left gain: pan -0.2 gives 0.4 on the right, and pan 0 or above keeps 1.
	 */
	private static float calcSoundPanRight(final float pan) {
		return pan < 0 ? 1 + (3 * pan) : 1;
	}

	private void createAudioClips(final int maxSimultaneousSounds, final int sampleRate,
			final boolean stereo) {
		mSounds = new ArrayList<AudioClip>(maxSimultaneousSounds);
		for (int i = 0; i < maxSimultaneousSounds; ++i) {
			try {
				final AudioClip clip = new AudioClip(this, sampleRate,
						stereo ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, mAppTag);
				mSounds.add(clip);
				// One thread per clip runs that clip's command processing.
				new Thread(clip).start();
			} catch (final IllegalStateException e) {
				Log.e(mAppTag, "ERROR: Unable to create audio clip " + (i + 1), e);
				// Stops at the first failure, so the pool keeps only the clips made before it.
				break;
			}
		}
		Log.d(mAppTag, "Created audio pool capable of " + mSounds.size() +
				" concurrent sounds");
	}

	/**
	 * After wrapping at Integer.MAX_VALUE the next ID is 101 again, so the result stays positive
	 * and never equals INVALID_ID.
	 */
	private int generateStreamID() {
		if (mStreamIDGenerator == Integer.MAX_VALUE) {
			mStreamIDGenerator = 100;
		}
		return ++mStreamIDGenerator;
	}

	/**
	 * Only finds a clip that currently holds loaded data; a free clip counts as an invalid ID.
	 */
	private AudioClip getAudioClipBySoundID(final int soundID) {
		if (validSoundID(soundID)) {
			return mSounds.get(getSoundIndex(soundID));
		}
		return null;
	}

	/**
	 * Asks each clip whether it owns the stream ID and returns the first one that does.
	 */
	private AudioClip getAudioClipByStreamID(final int streamID) {
		for (int i = 0; i < mSounds.size(); ++i) {
			if (mSounds.get(i).streamID(streamID)) {
				return mSounds.get(i);
			}
		}
		return null;
	}

	/**
	 * Exact name match, so the same file requested by two different path strings is cached twice.
	 */
	private WaveFile getCachedWaveData(final String fileName) {
		for (int i = 0; i < mCache.length; i++) {
			if (mCache[i] != null && mCache[i].mDesc.name.equals(fileName)) {
				return mCache[i];
			}
		}
		return null;
	}

	/**
	 * First clip flagged available, or -1 when all are in use.
	 */
	private int getFreeSoundIndex() {
		for (int i = 0; i < mSounds.size(); i++) {
			if (mSounds.get(i).available) {
				return i;
			}
		}
		return -1;
	}

	// Convert from array index to sound ID
	private int getSoundID(final int soundIndex) {
		// Adding one keeps 0 free for INVALID_ID.
		return soundIndex + 1;
	}

	// Convert from sound ID to array index
	private int getSoundIndex(final int soundID) {
		return soundID - 1;
	}

	/**
	 * Reads the whole file into memory, parses its wave header and returns both together; the
	 * stream and descriptor are closed on success and on IOException.
	 */
	private WaveFile getWaveFileData(final String fileName) throws IOException {
		FileInputStream stream = null;
		AssetFileDescriptor descriptor = null;

		try {
			// Read asset file
			descriptor = getAssetFileDescriptor(fileName);
			if (descriptor == null) {
				throw new IOException("ERROR: Unable to get asset file descriptor");
			}

			stream = descriptor.createInputStream();
			// The length is narrowed to int, so the file is read in a single array.
			int bytesToRead = (int)descriptor.getLength();
			if (bytesToRead == AssetFileDescriptor.UNKNOWN_LENGTH) {
				throw new IOException("ERROR: Unable to determine length of file '" +
						fileName + "'");
			}

			// Load asset file
			final byte[] file = new byte[bytesToRead];
			int bufferOffset = 0;

			// read may return fewer bytes than asked, so it loops until the buffer is full; a -1
			// before that means the file is shorter than its descriptor claims.
			while (bytesToRead > 0) {
				final int amtRead = stream.read(file, bufferOffset, bytesToRead);
				if (amtRead == -1) {
					throw new IOException("ERROR: Unexpected eof while reading " +
							"file '" + fileName + "'");
				}
				bufferOffset += amtRead;
				bytesToRead -= amtRead;
			}

			// Parse wave data
			final WaveDesc desc = new WaveDesc(fileName);
			desc.parse(file);

			stream.close();
			descriptor.close();
			return new WaveFile(desc, file);
		} catch (final IOException e) {
			if (stream != null) {
				stream.close();
			}
			if (descriptor != null) {
				descriptor.close();
			}
			throw e;
		}
	}

	private void printCacheContents() {
		String cacheContents = "";
		for (int i = 0; i < mCache.length; i++) {
			if (mCache[i] != null) {
				cacheContents += "\tName: " + mCache[i].mDesc.name + " ID: " +
						mCache[i].mID + " Ref: " + mCache[i].getRef() + "\n";
			}
		}
		Log.d(mAppTag, "Cache Contents:\n" + cacheContents);
	}

	private void printLoadedSounds() {
		String curSounds = "";
		for (int i = 0; i < mSounds.size(); i++) {
			curSounds += (i + 1) + ": " + mSounds.get(i).toString() + "\n";
		}
		Log.d(mAppTag, "Loaded Sounds:\n" + curSounds);
	}

	/**
	 * True only for IDs from 1 to pool size whose clip is loaded.
	 */
	private boolean validSoundID(final int soundID) {
		final int soundIndex = getSoundIndex(soundID);
		return soundIndex >= 0 && soundIndex < mSounds.size() &&
				!mSounds.get(soundIndex).available;
	}

	/**
	 * Preloads a file into the cache; if the name is already cached, it does nothing and leaves
	 * its mID unchanged.
	 */
	public void cacheSoundData(final String fileName) {
		if (getCachedWaveData(fileName) == null) {
			try {
				addCachedWaveData(getWaveFileData(fileName));
			} catch (final IOException e) {
				Log.e(mAppTag, "ERROR: Unable to cache sound file '" + fileName + "'", e);
			}
		}
	}

	// Looks in the external asset file first, then falls back to the app's assets
	protected AssetFileDescriptor getAssetFileDescriptor(
			final String externalAssetFileName) throws IOException {
		AssetFileDescriptor assetDescriptor = null;
		if (mResourceFile != null) {
			// Inside the zip, files live under the "assets/" prefix.
			assetDescriptor = mResourceFile.getAssetFileDescriptor(
					"assets/" + externalAssetFileName);
			if (assetDescriptor != null) {
				return assetDescriptor;
			}
		}
		// openFd throws IOException if the asset is not found.
		return mContext.getAssets().openFd(externalAssetFileName);
	}

	protected FileDescriptor getFileDescriptor(final String fullPathFileName)
			throws IOException {
		return new FileInputStream(fullPathFileName).getFD();
	}

	/**
	 * A path beginning with "/" is opened as a file; anything else goes through the zip and asset
	 * lookup.
	 */
	protected HydraFileDescriptor getHydraFileDescriptor(
			final String fileName) throws IOException {
		if (fileName.startsWith("/")) {
			return new HydraFileDescriptor(getFileDescriptor(fileName));
		}
		return new HydraFileDescriptor(getAssetFileDescriptor(fileName));
	}

	public float getMusicVolume() {
		return mMusicVolume;
	}

	/**
	 * Reports false when there is no player or it is in a state that cannot be queried.
	 */
	public boolean isMusicPlaying() {
		if (mMusicPlayer == null) {
			return false;
		}
		try {
			return mMusicPlayer.isPlaying();
		} catch (final IllegalStateException e) {
			Log.e(mAppTag, "ERROR: Unable to check music status", e);
			return false;
		}
	}

	/**
	 * Binds the file's data to the first free clip and returns its sound ID, or INVALID_ID when no
	 * clip is free, the file can't be read or its format is refused.
	 */
	public int loadSound(final String fileName) {
		Log.d(mAppTag, "Attempting to load sound file: '" + fileName + "'");

		final int soundIndex = getFreeSoundIndex();
		if (soundIndex == -1) {
			Log.e(mAppTag, "ERROR: Unable to load sound '" + fileName +
					"', too many sounds loaded");
			printLoadedSounds();
			return INVALID_ID;
		}

		try {
			WaveFile wavData = getCachedWaveData(fileName);
			if (wavData == null) {
				// Cache wave data from file
				wavData = getWaveFileData(fileName);
				addCachedWaveData(wavData);
			} else {
				// A cache hit gets a fresh mID so the entry moves to most recently used and is
				// evicted last.
				wavData.mID = WaveFile.mNextID++;
			}

			// Push wave data to the audio clip
			final AudioClip sound = mSounds.get(soundIndex);
			// On failure the clip stays available, so the slot is not used up.
			if (!sound.setDataSrc(wavData)) {
				Log.e(mAppTag, "ERROR: Unable to load sound '" + fileName +
						"', unsupported format");
				return INVALID_ID;
			}
			// Unlike the fire-and-forget playSound, which sets this flag to true, it is cleared
			// here.
			sound.mAutokill = false;
			// Marked in use only after setup succeeds, so validSoundID accepts the new ID from now
			// on.
			sound.available = false;

			return getSoundID(soundIndex);
		} catch (final IOException e) {
			Log.e(mAppTag, "ERROR: Unable to load sound file: '" + fileName + "'", e);
			return INVALID_ID;
		}
	}

	@Override
	public void onCompletion(final MediaPlayer mp) {
		// Do simple looping
		if (mMusicPlayer == mp) {
			// With numLoops 2, the song restarts twice, then the third completion reaches the
			// listener; negative counts do nothing here.
			if (mMusicLoopCount > 0) {
				--mMusicLoopCount;
				try {
					mMusicPlayer.start();
				} catch (final IllegalStateException e) {
					Log.e(mAppTag, "ERROR: Unable to loop music", e);
				}
			} else if (mMusicLoopCount == 0) {
				synchronized (mListenerLock) {
					if (mListener != null) {
						mListener.musicFinished();
					}
				}
			}
			return;
		}
	}

	/**
	 * Forwards a sound's completion to the listener under the same lock setEventListener uses.
	 */
	public void onSoundCompletion(final int soundID) {
		synchronized (mListenerLock) {
			if (mListener != null) {
				mListener.soundFinished(soundID);
			}
		}
	}

	public void pause() {
		pauseMusic();
		pauseAllSounds(true);
	}

	public void pauseAllSounds(final boolean pause) {
		Log.d(mAppTag, (pause ? "Pausing" : "Unpausing") + " all sounds");

		for (int i = 0; i < mSounds.size(); ++i) {
			// Every clip, loaded or not, gets the command with stream ID 0.
			mSounds.get(i).addCommand(new Command(pause ?
					CommandType.SUSPEND : CommandType.RESUME, 0));
		}
	}

	public void pauseMusic() {
		if (mMusicPlayer == null) {
			return;
		}
		try {
			mMusicPlayer.pause();
		} catch (final IllegalStateException e) {
			Log.e(mAppTag, "ERROR: Unable to pause music", e);
		}
	}

	public void pauseSound(final int streamID, final boolean pause) {
		final AudioClip clip = getAudioClipByStreamID(streamID);
		if (clip == null) {
			Log.e(mAppTag, "ERROR: pauseSound: Can't find stream id '" + streamID + "'");
			return;
		}
		clip.addCommand(new Command(CommandType.PAUSE, streamID, pause));
	}

	// Paths starting with / are opened as files, others as assets
	public void playMusic(final String fileName, final int numLoops) {
		try {
			// Stop any current songs
			stopMusic();

			final HydraFileDescriptor desc = getHydraFileDescriptor(fileName);
			if (desc == null) {
				throw new IOException(String.format("ERROR: Unable to get hydra file " +
						"descriptor for file '%s'", fileName));
			}

			mMusicLoopCount = numLoops;

			mMusicPlayer = new MediaPlayer();
			// A plain file descriptor has no known length or offset, so the whole file is used; an
			// asset descriptor plays only its own section.
			if (desc.getLength() == AssetFileDescriptor.UNKNOWN_LENGTH) {
				mMusicPlayer.setDataSource(desc.getDescriptor());
			} else {
				mMusicPlayer.setDataSource(desc.getDescriptor(),
						desc.getOffset(), desc.getLength());
			}
			mMusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Negative counts loop endlessly in the player itself; counts of 0 or more are handled
			// in onCompletion.
			mMusicPlayer.setLooping(numLoops < 0);

			mMusicPlayer.setOnCompletionListener(this);

			// Applies the stored volume, so setMusicVolume calls made before playback still take
			// effect.
			mMusicPlayer.setVolume(mMusicVolume, mMusicVolume);

			mMusicPlayer.prepare();
			mMusicPlayer.start();

			// Closed only after prepare and start have used the descriptor.
			desc.close();
		} catch (final IllegalStateException | IOException e) {
			Log.e(mAppTag, "ERROR: Unable to play music file: '" + fileName + "'", e);
		}
	}

	/**
	 * @return stream id is returned, 0 for error
	 */
	public int playSound(final int soundID, final float volume, final boolean loop) {
		// Playback happens later on the clip's thread; the returned stream ID lets callers adjust
		// or stop it.
		final AudioClip clip = getAudioClipBySoundID(soundID);
		if (clip == null) {
			Log.e(mAppTag, "ERROR: playSound: Invalid id '" + soundID + "'");
			return INVALID_ID;
		}

		final int streamID = generateStreamID();

		// Push play command to audio clip
		clip.addCommand(new Command(CommandType.PLAY, streamID, volume, loop));

		return streamID;
	}

	/**
	 * Unable to receive a stream id back from this generated sound instance
	 */
	public void playSound(final String fileName, final float volume) {
		// Pitch 1 and pan 0 give normal speed and full gain on both sides.
		playSound(fileName, volume, 1.0f, 0.0f);
	}

	/**
	 * Unable to receive a stream id back from this generated sound instance
	 */
	public void playSound(final String fileName, final float volume, final float pitch,
			final float pan) {
		// Loads the file into a free clip and queues play, then pan, then pitch under one new
		// stream ID. The clip is set to autokill, and no ID is given back.
		final int soundIndex = getFreeSoundIndex();
		if (soundIndex == -1) {
			Log.e(mAppTag, "ERROR: Unable to load sound '" + fileName +
					"', too many sounds loaded");
			printLoadedSounds();
			return;
		}

		try {
			WaveFile wavData = getCachedWaveData(fileName);
			if (wavData == null) {
				// Cache wave data from file
				wavData = getWaveFileData(fileName);
				addCachedWaveData(wavData);
			} else {
				wavData.mID = WaveFile.mNextID++;
			}

			final int streamID = generateStreamID();

			// Push wave data to the audio clip
			final AudioClip sound = mSounds.get(soundIndex);
			if (!sound.setDataSrc(wavData)) {
				Log.e(mAppTag, "ERROR: Unable to load sound '" + fileName +
						"', unsupported format");
				return;
			}
			sound.mAutokill = true;

			// Quick fire cycle
			sound.addCommand(new Command(CommandType.PLAY, streamID, volume, false));
			sound.addCommand(new Command(CommandType.PAN, streamID, calcSoundPanLeft(pan),
					calcSoundPanRight(pan)));
			sound.addCommand(new Command(CommandType.PITCH, streamID, pitch));

			// Set last, so on an error or an unsupported format the clip remains free.
			sound.available = false;
		} catch (final IOException e) {
			Log.e(mAppTag, "ERROR: Unable to load sound file: '" + fileName + "'", e);
		}
	}

	public void release() {
		// Listener cleared first so no callbacks arrive while music and clips shut down.
		setEventListener(null);
		stopMusic();
		for (int i = 0; i < mSounds.size(); ++i) {
			mSounds.get(i).quit();
		}
	}

	public void resume() {
		resumeMusic();
		pauseAllSounds(false);
	}

	public void resumeMusic() {
		if (mMusicPlayer == null) {
			return;
		}
		try {
			mMusicPlayer.start();
		} catch (final IllegalStateException e) {
			Log.e(mAppTag, "ERROR: Unable to resume music", e);
		}
	}

	/**
	 * Swaps the listener under the lock and returns the one it replaced, which may be null.
	 */
	public EventListener setEventListener(final EventListener listener) {
		synchronized (mListenerLock) {
			final EventListener prevListener = mListener;
			mListener = listener;
			return prevListener;
		}
	}

	public void setExternalAssetFile(final String path) {
		// Cleared first, so a null or empty path, or a failed open, leaves only the app's assets
		// in use.
		mResourceFile = null;
		if (path == null || path.length() == 0) {
			return;
		}
		try {
			mResourceFile = new ZipResourceFile(path);
			Log.d(mAppTag, "Using '" + path + "' as external asset file");
		} catch (final IOException e) {
			Log.e(mAppTag, "ERROR: Unable to open external asset file '" + path +
					"' as a ZipResourceFile");
			e.printStackTrace();
		}
	}

	public void setMusicVolume(final float volume) {
		// Stored even with no player so the next playMusic uses it.
		mMusicVolume = volume;
		if (mMusicPlayer == null) {
			return;
		}
		try {
			mMusicPlayer.setVolume(volume, volume);
		} catch (final IllegalStateException e) {
			Log.e(mAppTag, "ERROR: Unable to set music volume", e);
		}
	}

	public void setRequestFocus(final boolean focus) {
	}

	public void setSoundLoop(final int streamID, final boolean loop) {
		final AudioClip clip = getAudioClipByStreamID(streamID);
		if (clip == null) {
			Log.e(mAppTag, "ERROR: setSoundLoop: Can't find stream id '" + streamID + "'");
			return;
		}
		clip.addCommand(new Command(CommandType.LOOP, streamID, loop));
	}

	/**
	 * Gains are computed by calcSoundPanLeft and calcSoundPanRight before the clip lookup; an
	 * unknown stream ID just logs and returns.
	 */
	public void setSoundPan(final int streamID, final float pan) {
		final float panLeft = calcSoundPanLeft(pan);
		final float panRight = calcSoundPanRight(pan);
		final AudioClip clip = getAudioClipByStreamID(streamID);
		if (clip == null) {
			Log.e(mAppTag, "ERROR: setSoundLoop: Can't find stream id '" + streamID + "'");
			return;
		}
		clip.addCommand(new Command(CommandType.PAN, streamID, panLeft, panRight));
	}

	public void setSoundPitch(final int streamID, final float pitch) {
		final AudioClip clip = getAudioClipByStreamID(streamID);
		if (clip == null) {
			Log.e(mAppTag, "ERROR: setSoundPitch: Can't find stream id '" + streamID + "'");
			return;
		}
		clip.addCommand(new Command(CommandType.PITCH, streamID, pitch));
	}

	public void setSoundVolume(final int streamID, final float volume) {
		final AudioClip clip = getAudioClipByStreamID(streamID);
		if (clip == null) {
			Log.e(mAppTag, "ERROR: setSoundVolume: Can't find stream id '" + streamID + "'");
			return;
		}
		clip.addCommand(new Command(CommandType.VOLUME, streamID, volume));
	}

	public void stopMusic() {
		if (mMusicPlayer == null) {
			return;
		}

		// Releasing and nulling the player makes the other music methods return early until
		// playMusic makes a new one.
		mMusicPlayer.release();
		mMusicPlayer = null;
	}

	public void stopSound(final int streamID) {
		final AudioClip clip = getAudioClipByStreamID(streamID);
		if (clip == null) {
			Log.e(mAppTag, "ERROR: stopSound: Can't find stream id '" + streamID + "'");
			return;
		}
		clip.addCommand(new Command(CommandType.STOP, streamID));
	}

	/**
	 * Addressed by sound ID, not stream ID, because it frees the clip's loaded data rather than
	 * one playback.
	 */
	public void unloadSound(final int soundID, final boolean fadeEffect) {
		Log.d(mAppTag, "Attempting to unload sound with id '" + soundID + "'");

		final AudioClip clip = getAudioClipBySoundID(soundID);
		if (clip == null) {
			Log.e(mAppTag, "ERROR: unloadSound: Invalid id '" + soundID + "'");
			return;
		}

		// Push unload command to audio clip
		clip.addCommand(new Command(CommandType.UNLOAD, soundID, fadeEffect));
	}

	// Wraps either an asset file descriptor or a plain file descriptor
	class HydraFileDescriptor {
		final AssetFileDescriptor afd;
		final FileDescriptor fd;

		HydraFileDescriptor(final AssetFileDescriptor desc) {
			afd = desc;
			fd = null;
		}

		HydraFileDescriptor(final FileDescriptor desc) {
			afd = null;
			fd = desc;
		}

		/**
		 * Only an asset descriptor is closed here.
		 */
		void close() throws IOException {
			if (afd != null) {
				afd.close();
			}
		}

		FileDescriptor getDescriptor() {
			return afd == null ? fd : afd.getFileDescriptor();
		}

		/**
		 * UNKNOWN_LENGTH signals a plain file to playMusic, which then plays the entire
		 * descriptor.
		 */
		long getLength() {
			return afd == null ? AssetFileDescriptor.UNKNOWN_LENGTH :
				afd.getLength();
		}

		/**
		 * Also UNKNOWN_LENGTH for a plain file; it is read only when the length is known.
		 */
		long getOffset() {
			return afd == null ? AssetFileDescriptor.UNKNOWN_LENGTH :
				afd.getStartOffset();
		}
	}
}
