/*
 * Plays one WaveFile at a time through a single streaming AudioTrack, driven by a thread that runs
 * run(). Other threads queue Command objects with addCommand, and the clip thread drains that
 * queue after each update pass, so the commands act on the clip thread. The track is started once
 * in the constructor and kept fed: update writes file data while a stream plays and silence while
 * stopped or paused. mState is a logical play state kept apart from the track's own, which only
 * suspend and resume change. When a sound ends, SoundMan is told its stream ID, and with mAutokill
 * set the clip also drops its file and sets available.
 */
package com.dradavex.hydra.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.IOException;
import java.util.LinkedList;
import java.util.ListIterator;

final class AudioClip implements Runnable {

	private final SoundMan mSoundMan;
	private final String   mAppTag;

	private final int mRate;
	private final int mChannelConfig;
	private final int mEncodingFormat;

	private WaveFile mFile;
	private float    mVolume;
	private float    mLVolume;
	public boolean   mLoop;
	public boolean   mAutokill;
	private float    mRVolume;
	/**
	 * Logical play state using AudioTrack's PLAYSTATE_* constants; it starts STOPPED and changes
	 * only through play, pause and stop.
	 */
	private int      mState;
	/**
	 * Byte position within the file's sample data, counted from the start of the data section, not
	 * from the start of mData.
	 */
	private int      mDataOffset;
	/**
	 * ID of the current or last stream, -1 before the first PLAY; stop keeps it, so later commands
	 * for that ID still match.
	 */
	private int      mStreamID;
	private final int mBufferSize;
	/**
	 * Silence of mBufferSize bytes, written whenever the running track has no file data to play.
	 */
	private final byte[] mZeros;

	/**
	 * Pending commands; the list is also the lock guarding mRunning.
	 */
	private LinkedList<Command> mCommands;
	private boolean    mSuspended;
	private boolean    mRunning;

	private AudioTrack mTrack;

	/**
	 * Set true on construction and when an autokill stop frees the file; while it is true, update
	 * writes no file data.
	 */
	public volatile boolean available;


	/**
	 * Creates the track with mBufferSize bytes and starts it at once. On failure the partly built
	 * track is released and an IllegalStateException escapes, aborting the constructor.
	 */
	private void acquireAudioTrack() {
		try {
			mTrack = new AudioTrack (
							AudioManager.STREAM_MUSIC, 
							mRate, 
							mChannelConfig, 
							mEncodingFormat, 
							mBufferSize, 
							AudioTrack.MODE_STREAM);

			if (mTrack.getState() != AudioTrack.STATE_INITIALIZED) {
				throw new IllegalStateException("AudioTrack in invalid state " + mTrack.getState());
			}

			mTrack.play();
		}
		catch (IllegalArgumentException e) {
			Log.e(mAppTag, "ERROR: Unable to create AudioTrack with rate " + mRate + ", channelConfig " + mChannelConfig + ", encoding " + mEncodingFormat, e);

			if (mTrack != null) {
				mTrack.release();
			}
			throw new IllegalStateException();
		}
		catch (IllegalStateException e) {
			mTrack.release();
			throw e;
		}
	}

	private int getState() {
		return mState;
	}

	private int getStreamID() {
		return mStreamID;
	}

	/**
	 * Multiplies bytes per sample (2 for 16-bit, else 1), a channel factor (2, 4, 8 or 1) and a
	 * rate factor (1 up to 11025 Hz, 2 up to 22050, else 4) by 1024; 16-bit stereo at 44100 Hz
	 * gives 2*2*4*1024 = 16384 bytes.
	 */
	private static int guessMinimumBufferSize(int rate, int channelConfig, int encodingFormat) {
		int frameSize  = 0;
		
		switch (encodingFormat) {
			case AudioFormat.ENCODING_PCM_16BIT: 
				frameSize = 2;		
				break;
			
			default:
				frameSize = 1;
				break;
		}
		
		// Channel configurations
		switch (channelConfig) {
		    case AudioFormat.CHANNEL_CONFIGURATION_STEREO:
		    case AudioFormat.CHANNEL_OUT_STEREO:
		    	frameSize *= 2;
		        break;

		    case AudioFormat.CHANNEL_OUT_QUAD:
		    	frameSize *= 4;
		    	break;
		    	
		    case AudioFormat.CHANNEL_OUT_SURROUND:
		        frameSize *= 8;
		        break;
		    	
		    default:
		        frameSize *= 1;
		        break;
		}
		
		// Sample rates
		if (rate <= 11025) {
		    frameSize *= 1;
		} 
		else if (rate <= 22050) {
		    frameSize *= 2;
		} 
		else {
		    frameSize *= 4;
		}
		
		frameSize *= 1024;
		
		return frameSize;
	}

	public AudioClip(SoundMan manager, int rate, int channelConfig, int encodingFormat, String tag) {
		mSoundMan = manager;
		mAppTag   = tag;

		mRate = rate;
		mChannelConfig = channelConfig;
		mEncodingFormat = encodingFormat;

		mFile = null;
		mLoop = false;
		mAutokill = false;
		mVolume = 1.0f;
		mLVolume = 1.0f;
		mRVolume = 1.0f;
		mState = AudioTrack.PLAYSTATE_STOPPED;
		mDataOffset = 0;
		mStreamID = -1;

		int minBufferSize = AudioTrack.getMinBufferSize(rate, channelConfig, encodingFormat);
		// The two error codes throw; any other non-positive size falls back to the estimate below.
		if (minBufferSize == AudioTrack.ERROR || minBufferSize == AudioTrack.ERROR_BAD_VALUE) {
			throw new IllegalStateException ("Unable to determine minimum buffer size for AudioTrack (" + minBufferSize + ")");
		}

		if (minBufferSize <= 0) {
			minBufferSize = guessMinimumBufferSize(rate, channelConfig, encodingFormat);
		}

		// Double the minimum; a minimum of 4096 gives 8192 bytes, which is also how much each
		// update pass writes.
		mBufferSize = minBufferSize * 2;
		mZeros = new byte[mBufferSize];

		Log.d(mAppTag, "Constructing audio clip with buffer of size " + mBufferSize + " bytes");

		acquireAudioTrack();

		mCommands = new LinkedList<Command>();
		mSuspended = false;
		mRunning   = true;
		available  = true;
	}

	/**
	 * Only switches between PLAYING and PAUSED, so a stopped clip is unaffected. mDataOffset is
	 * kept and update writes silence meanwhile, so unpausing continues where it stopped.
	 */
	private void pause(boolean pause) {
		if (pause && (mState == AudioTrack.PLAYSTATE_PLAYING)) {
			mState = AudioTrack.PLAYSTATE_PAUSED;
		}
		else 
		if (!pause && (mState == AudioTrack.PLAYSTATE_PAUSED)) {
			mState = AudioTrack.PLAYSTATE_PLAYING;
		}
	}

	/**
	 * Safe to call from any thread; the command runs on the clip thread after the current update
	 * pass.
	 */
	public void addCommand(Command command) {
		synchronized (mCommands) {
			try {
				mCommands.add(command);
			}
			catch (IllegalStateException e) {
				// The command is dropped
			}
		}
	}

	/**
	 * Starts the stream from the beginning of the data under the given ID; without a data source
	 * nothing changes. The volume is clamped by setVolume and combined with the current pan gains.
	 */
	private void play(int streamID, float volume, boolean loop) {
		if (mFile == null) {
			Log.e(mAppTag, "ERROR: Attempting to play audio clip with no data source");
			return;
		}

		setVolume(volume);

		mState = AudioTrack.PLAYSTATE_PLAYING;
		mLoop = loop;
		mDataOffset = 0;
		mStreamID = streamID;
	}

	/**
	 * Runs on the clip thread under the queue lock. PLAY, UNLOAD, SUSPEND and RESUME always apply;
	 * the others need the current stream ID, though PAUSE with ID 0 applies whatever the stream.
	 */
	private void processCommand(Command command) {
		switch (command.mCommand) {
		    case PLAY:		play   (command.mID, command.floatValue,  command.boolValue); break;
		    case STOP:		if (getStreamID() == command.mID) stop(); break;
		    case PAUSE:		if ((getStreamID() == command.mID) || (command.mID == 0)) pause(command.boolValue); break;
		    case UNLOAD:	unload (command.boolValue); break;
		    case VOLUME:	if (getStreamID() == command.mID) setVolume(command.floatValue); break;
		    case PITCH:		if (getStreamID() == command.mID) Log.d(mAppTag, "WARNING: AudioClip::setPitch() not implemented"); break;
		    case LOOP:		if (getStreamID() == command.mID) Log.d(mAppTag, "WARNING: AudioClip::setLoop() not implemented"); break;
		    case PAN:		if (getStreamID() == command.mID) setPan (command.floatValue, command.floatValue2); break;
		    case SUSPEND:	suspend(); break;
		    case RESUME:	resume(); break;
		    default: break;
		}
	}

	/**
	 * Ends the clip thread's loop; run() then releases the track. Set under the command lock,
	 * which the loop takes on every pass.
	 */
	public void quit() {
		synchronized (mCommands) {
			mRunning = false;
		}
	}

	/**
	 * Order matters: stop moves the clip to STOPPED, which setDataSrc requires before it drops the
	 * file reference, and the track goes last.
	 */
	private void release() {
		stop();
		setDataSrc(null);
		releaseAudioTrack();
	}

	private void releaseAudioTrack() {
		if (mTrack != null) {
			mTrack.stop();
			mTrack.release();
			mTrack = null;
		}
	}

	/**
	 * Restarts the track paused by suspend; the flag is cleared even if play fails, so run goes
	 * back to calling update.
	 */
	private void resume() {
		if (mSuspended) {
			Log.d(mAppTag, "Resuming Audio Stream");

			try {  mTrack.play();  }
			catch (IllegalStateException e) {
				Log.e(mAppTag, "ERROR: Unable to resume audio stream", e);
			} 

			mSuspended = false;
		}
	}

	public void run() {
		Log.d(mAppTag, "Starting Audio Clip thread (" + this + ") ...");
		while (mRunning) {

			// While suspended nothing is written; each pass sleeps 200 ms but still drains
			// commands, so RESUME and quit are seen.
			if (!mSuspended) {
				update();
			}
			else {
				try { Thread.sleep(200);  }
				catch (InterruptedException e) {
					// Intentionally ignored
				}
			}

			synchronized (mCommands) {
				while (!mCommands.isEmpty())  processCommand(mCommands.remove());
			}

			Thread.yield();
		}
		Log.d(mAppTag, "Stopping Audio Clip thread (" + this + ") ...");
		release();
	}

	/**
	 * Accepted only while STOPPED and only if the file's rate, channel configuration and encoding
	 * equal the track's; null drops the current file. Reference counts change only when the file
	 * differs, so setting the same file twice counts once.
	 */
	public boolean setDataSrc(WaveFile file) {
		if (mState != AudioTrack.PLAYSTATE_STOPPED) {
			Log.e(mAppTag, "ERROR: Attempting to change data source on non-stopped audioclip");
			return false;
		}

		if (!supports(file))  {
			Log.e(mAppTag, "ERROR: Attempted to set invalid wave file as data source for audio clip");
			return false;
		}

		if (file != mFile) {
			if (mFile != null)  mFile.decRef();
			if (file != null)   file.incRef();
			mFile = file;
		}

		return true;
	}

	/**
	 * Clamps negative gains to 0 with no upper bound, and stores them so setVolume can reapply
	 * them; the track gets each gain times mVolume.
	 */
	private void setPan(float left, float right) {
		if (left < 0.0)  left = 0.0f;
		if (right < 0.0) right = 0.0f;

		mLVolume = left;
		mRVolume = right;

		mTrack.setStereoVolume(mVolume * left, mVolume * right);
	}

	/**
	 * Also true for a PLAY still waiting in the queue, so a stream counts as this clip's before
	 * the clip thread starts it.
	 */
	public boolean streamID(int id) {
		if (getStreamID() == id)  return true;

		synchronized (mCommands) {
			ListIterator<Command> iterator = mCommands.listIterator();

			Command command;
			while (iterator.hasNext()) {
				command = iterator.next();
				if ((command.mCommand == CommandType.PLAY) && (command.mID == id))  return true;
			}
		}

		return false;
	}

	/**
	 * Clamps to 0..1 and scales by the pan gains: 1.4 with pans 1.0 and 0.25 gives track gains 1.0
	 * and 0.25.
	 */
	private void setVolume(float volume) {
		if (volume < 0.0)  volume = 0.0f;
		if (volume > 1.0)  volume = 1.0f;

		mVolume = volume;
		mTrack.setStereoVolume(volume * mLVolume, volume * mRVolume);
	}

	private void stop() {
		// SoundMan is notified only when leaving PLAYING or PAUSED, so repeated stops report once.
		if (mState != AudioTrack.PLAYSTATE_STOPPED) mSoundMan.onSoundCompletion(getStreamID());

		// Must be STOPPED before setDataSrc(null) below, which refuses otherwise.
		mState = AudioTrack.PLAYSTATE_STOPPED;
		mDataOffset = 0;

		if (mAutokill) {
			mVolume = mLVolume = mRVolume = 1.0f;
			setDataSrc(null);
			available = true;
		}
	}

	/**
	 * Returns true if the given audio characteristics are supported by this
	 * audio clip (i.e. the internal AudioTrack object).
	 */
	private boolean supports(int rate, int channelConfig, int encodingFormat) {
		if (mTrack == null)  return false;

		return ((mTrack.getSampleRate() == rate) && (mTrack.getChannelConfiguration() == channelConfig) && (mTrack.getAudioFormat() == encodingFormat));
	}

	/**
	 * Null counts as supported, so clearing the data source always passes this check.
	 */
	private boolean supports(WaveFile file) {
		if (file == null)  return true;
		return supports(file.mDesc.rate, file.channelConfig, file.encodingFormat);
	}

	/**
	 * Pauses the real track; run then skips update until RESUME.
	 */
	private void suspend() {
		if (!mSuspended) {
			Log.d(mAppTag, "Suspending Audio Stream");

			try {  mTrack.pause();  }
			catch (IllegalStateException e) {
				Log.e(mAppTag, "ERROR: Unable to suspend audio stream", e);
			} 

			mSuspended = true;
		}
	}	

	public String toString() {
		String buf = "";
		buf += "File: " + (mFile == null ? "<unknown>" : mFile.mDesc.name);
		// Any state other than PLAYING and STOPPED prints as PAUSED.
		buf += " State: " + ((mState == AudioTrack.PLAYSTATE_PLAYING) ? "PLAYING" : ((mState == AudioTrack.PLAYSTATE_STOPPED) ? "STOPPED" : "PAUSED"));
		buf += " Stream ID: " + mStreamID;
		buf += " loop: " + mLoop + " autokill: " + mAutokill;
		buf += " offset: " + mDataOffset + (mFile != null ? (" of " + mFile.mDesc.dataSize) : "");
		buf += " buf size: " + mBufferSize;

		return buf;
	}

	/**
	 * A playing clip is left running unless forced; with looping off, update stops it at the end
	 * of its data and autokill then frees it.
	 */
	private void unload(boolean force) {
		mLoop = false;
		mAutokill = true;

		if (force || (getState() != AudioTrack.PLAYSTATE_PLAYING)) stop();
	}

	/**
	 * Fills exactly mBufferSize bytes per pass. With 8192 bytes, 10000 bytes of data and offset
	 * 6000, 4000 data bytes go out; a looping clip then writes the first 4192 bytes again, and any
	 * other clip pads 4192 bytes of silence and stops.
	 */
	private void update() {

		try {
			if ((available) || (mState != AudioTrack.PLAYSTATE_PLAYING)) {
				if ((mState == AudioTrack.PLAYSTATE_STOPPED) || (mState == AudioTrack.PLAYSTATE_PAUSED)) writeZeros();
			}
			else {
				int pending = mBufferSize;

				while (pending > 0) {
					int write = writeData(pending);

					mDataOffset += write;
					pending -= write;

					// The write fell short of the data's end, so the rest of the pass is silence.
					if (mDataOffset < mFile.mDesc.dataSize) {
						writeZeros(pending);
						break;
					}

					if (!mLoop) {
						writeZeros(pending);
						stop();
						break;
					}

					// Loop back to the start of the data
					mDataOffset = 0;
				}
			}
		}
		catch (IOException e) {
			// A failed write ends the stream, and through autokill releases the file and sets
			// available.
			Log.e(mAppTag, "ERROR: Unable to write data to audio stream", e);
			mAutokill = true;
			stop();
		}
	}

	private int writeData(int size) throws IOException {

		if (size <= 0)  return 0;

		// Caps the write at the data left and at one buffer; at the end of the data it returns 0
		// without writing.
		int remaining = mFile.mDesc.dataSize - mDataOffset;
		if (remaining > mBufferSize ) remaining = mBufferSize;
		if (size > remaining) size = remaining;

		if (size == 0)  return 0;

		// The sample data begins at mDesc.dataOffset within mData.
		int write = mTrack.write(mFile.mData, mFile.mDesc.dataOffset + mDataOffset, size);
		if ((write == AudioTrack.ERROR_INVALID_OPERATION) || (write == AudioTrack.ERROR_BAD_VALUE)) {
			throw new IOException(((write == AudioTrack.ERROR_INVALID_OPERATION) ? "ERROR_INVALID_OPERATION" : "ERROR_BAD_VALUE") +
							" encountered while attempting to write " + size + " bytes to audio stream");
		}	

		return write;
	}	

	private void writeZeros() throws IOException {
		writeZeros(mZeros.length);
	}

	/**
	 * Writes at most mZeros.length bytes; beyond the error codes, the count written is not
	 * checked.
	 */
	private void writeZeros(int size) throws IOException {
		if (size <= 0)  return;

		int write = mTrack.write(mZeros, 0, Math.min(mZeros.length, size));
		if ((write == AudioTrack.ERROR_INVALID_OPERATION) || (write == AudioTrack.ERROR_BAD_VALUE)) {
			throw new IOException(((write == AudioTrack.ERROR_INVALID_OPERATION) ? "ERROR_INVALID_OPERATION" : "ERROR_BAD_VALUE") +
					" encountered while attempting to write zerios to audio stream");
		}
	}

	/**
	 * Immutable queued request. PLAY uses floatValue as volume and boolValue as loop; PAN uses
	 * floatValue and floatValue2 as left and right; VOLUME uses floatValue; PAUSE and UNLOAD use
	 * boolValue as pause and force.
	 */
	static public final class Command {

		Command(CommandType command, int id) {
			mCommand = command;
			mID = id;

			floatValue = 0.0f;
			floatValue2 = 0.0f;
			boolValue = false;
		}

		Command(CommandType command, int id, float value1) {
			mCommand = command;
			mID = id;

			floatValue = value1;
			floatValue2 = 0.0f;
			boolValue = false;
		}

		Command(CommandType command, int id, float value1, float value2) {
			mCommand = command;
			mID = id;

			floatValue = value1;
			floatValue2 = value2;
			boolValue = false;
		}

		Command(CommandType command, int id, float value1, boolean value2) {
			mCommand = command;
			mID = id;

			floatValue = value1;
			floatValue2 = 0.0f;
			boolValue = value2;
		}

		Command(CommandType command, int id, boolean value) {
			mCommand = command;
			mID = id;

			floatValue = 0.0f;
			floatValue2 = 0.0f;
			boolValue = value;
		}

		final float     floatValue;
		final float     floatValue2;
		final boolean   boolValue;
		
	    final CommandType mCommand;
	    final int	   mID;
	}

	public enum CommandType {
		PLAY,
		STOP,
		PAUSE,
		UNLOAD,
		VOLUME,
		PITCH,
		LOOP,
		PAN,
		SUSPEND,
		RESUME,
	}

}
