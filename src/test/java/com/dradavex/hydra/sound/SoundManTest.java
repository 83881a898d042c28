/*
 * Exercises the sound layer: SoundMan's clip threads and their shutdown, effects and music played
 * through HydraGame and MyLib with their end reported to the engine, lookup in an expansion zip
 * before the app's assets, WAV header parsing, the sound cache, stream ids and stereo pan. Helpers
 * build WAV bytes and stored zips. Several checks poll the libcomposer log tag or the engine log
 * under a ten-second deadline, because clip threads report from their own threads. Music runs on
 * Robolectric's ShadowMediaPlayer, whose playback time only moves forward when the main looper is
 * idled.
 */
package com.dradavex.hydra.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dradavex.hydra.HydraConfig;
import com.dradavex.hydra.HydraGame;
import com.dradavex.msmcomposer.GLHost;
import com.dradavex.msmcomposer.MyActivity;
import com.dradavex.msmcomposer.MyLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundManTest
{
	@Test
	public void releaseEndsEveryClipThread() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		SoundMan soundMan = new SoundMan(context, 2, 2, 22050, false);
		soundMan.release();

		// Clip threads log their stop from their own threads after release returns, so the count
		// is polled; the assert then reports whatever count was reached.
		long deadline = System.currentTimeMillis() + 10000;
		while (stopped() < 2 && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		assertEquals(2, stopped());
	}

	@Test
	public void soundEffectsPlayFromTheExpansionZipAndTheirEndReachesTheEngine() throws Exception
	{
		MyActivity activity = GLHost.start();
		HydraGame game = game(activity, zip("assets/beep.wav", wav(22050, 1, 16, 800)));
		try
		{
			int sound = game.loadSound("beep.wav");
			// The first sound loaded gets id 1.
			assertEquals(1, sound);
			// A looping stream runs until it is stopped.
			int stream = game.playSound(sound, 1.0f, true, 0.0f);
			game.setSoundVolume(stream, 0.5f);
			game.setSoundPan(stream, 0.2f);
			game.setSoundPitch(stream, 1.0f);
			game.setSoundLoop(stream, true);
			game.pauseSound(stream, true);
			game.pauseAllSounds();
			game.resumeAllSounds();
			game.pauseSound(stream, false);
			game.stopSound(stream);
			// Stopping a stream reports its end to the engine under the stream's id.
			awaitEngine(activity, "HydraGame.sendMsgSoundFinished(" + stream + ")");
			game.unloadSound(sound, true);

			// Fire and forget: no stream id comes back, but its pitch reaches the clip as
			// setSoundPitch's does (the clip logs that it has none), and its end reaches the engine.
			ShadowLog.clear();
			game.playSound("beep.wav", 1.0f, -0.2f, 2.0f);
			// Ids go up by one, so the fire-and-forget stream, whose id is never returned, is the
			// one after the looping stream.
			awaitEngine(activity, "HydraGame.sendMsgSoundFinished(" + (stream + 1) + ")");
			long deadline = System.currentTimeMillis() + 10000;
			while (!logged("WARNING: AudioClip::setPitch() not implemented") && System.currentTimeMillis() < deadline)
				Thread.sleep(20);
			assertTrue(logged("WARNING: AudioClip::setPitch() not implemented"));
		}
		finally
		{
			game.quitSound();
		}
	}

	@Test
	public void musicLoopsAreCountedDownBeforeItsEndReachesTheEngine() throws Exception
	{
		MyActivity activity = GLHost.start();
		// Every media source reports a 100 ms duration and prepares with no delay, so the 16 bytes
		// written below need not be real audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		File song = new File(activity.getFilesDir(), "theme.ogg");
		write(song, new byte[16]);
		MyLib lib = MyLib.getInstance();

		lib.playMusic(song.getAbsolutePath(), 1);
		assertTrue(lib.isMusicPlaying());
		lib.setMusicVolume(0.5f);
		lib.pauseMusic();
		assertFalse(lib.isMusicPlaying());
		lib.resumeMusic();
		// Advancing the main looper by one duration lets the shadow player reach the end of the
		// first pass.
		idle(100);
		// One loop left: the music starts over and the engine hears nothing yet.
		assertTrue(lib.isMusicPlaying());
		GLHost.drain(activity);
		assertFalse(GLHost.engineLog().contains("HydraGame.sendMsgMusicFinished()"));
		// A second duration ends the repeat; with no loops left, the end goes to the engine.
		idle(100);
		GLHost.drain(activity);
		assertTrue(GLHost.engineLog().contains("HydraGame.sendMsgMusicFinished()"));

		// Negative loops play forever.
		ShadowLog.clear();
		lib.playMusic(song.getAbsolutePath());
		// Five durations pass without any end being reported.
		idle(500);
		GLHost.drain(activity);
		assertTrue(lib.isMusicPlaying());
		assertFalse(GLHost.engineLog().contains("HydraGame.sendMsgMusicFinished()"));
		lib.stopMusic();
		assertFalse(lib.isMusicPlaying());
	}

	@Test
	public void expansionZipIsReadBeforeTheAppsAssets() throws Exception
	{
		MyActivity activity = GLHost.start();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// The zip holds the file as assets/theme.ogg while the game asks for theme.ogg, so names
		// are looked up under assets/ inside the zip.
		HydraGame game = game(activity, zip("assets/theme.ogg", new byte[16]));
		try
		{
			game.playMusic("theme.ogg");
			assertTrue(game.isMusicPlaying());
			game.stopMusic();
			// Not in the zip, so the app's assets are asked, which have no such file either.
			game.playMusic("other.ogg");
			assertFalse(game.isMusicPlaying());
			// A missing effect comes back as INVALID_ID rather than as an exception.
			assertEquals(SoundMan.INVALID_ID, game.loadSound("other.wav"));
		}
		finally
		{
			game.quitSound();
		}
	}

	@Test
	public void waveChunksAreParsedPastPadBytesAndATruncatedFileIsAnError() throws Exception
	{
		// fmt chunk of 18 bytes with 2 extra bytes, then odd-sized data and an unknown chunk, each
		// followed by its pad byte.
		ByteBuffer b = ByteBuffer.allocate(12 + 8 + 18 + 2 + 8 + 6 + 8 + 4).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after its own 8 bytes: 66 - 8 = 58.
		b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVE".getBytes());
		// Sixteen standard fmt bytes, then a cbSize of 2 that closes the 18 declared bytes, then
		// the 2 extra bytes that cbSize announces.
		b.put("fmt ".getBytes()).putInt(18).putShort((short) 1).putShort((short) 2).putInt(44100).putInt(176400)
			.putShort((short) 4).putShort((short) 16).putShort((short) 2).putShort((short) 0);
		// Five bytes of data plus a pad byte, 6 in all.
		b.put("data".getBytes()).putInt(5).put(new byte[6]);
		// A 3-byte chunk and its pad byte, written as one int of zeros; the parser has to step
		// over it to reach the end.
		b.put("LIST".getBytes()).putInt(3).putInt(0);
		WaveDesc desc = new WaveDesc("x.wav");
		desc.parse(b.array());
		assertEquals(1, desc.encoding);
		assertEquals(2, desc.channels);
		assertEquals(44100, desc.rate);
		assertEquals(176400, desc.abps);
		assertEquals(5, desc.dataSize);
		// 48 = 12 RIFF header + 8 fmt header + 18 fmt body + 2 extra bytes + 8 data header, so the
		// extra bytes are skipped as well.
		assertEquals(12 + 8 + 18 + 2 + 8, desc.dataOffset);

		// Cut in the fmt chunk, and cut in the data.
		byte[] wav = wav(22050, 1, 16, 8);
		// 26 bytes end 6 bytes into the fmt body.
		assertNotParsed(Arrays.copyOf(wav, 12 + 8 + 6));
		// 48 bytes keep the whole 44-byte header but only 4 of the 8 data bytes it declares.
		assertNotParsed(Arrays.copyOf(wav, 44 + 4));
	}

	private static void assertNotParsed(byte[] data)
	{
		// Passes only when parse throws IOException; a normal return fails the test, and any other
		// exception propagates.
		try
		{
			new WaveDesc("y.wav").parse(data);
			fail();
		}
		catch (IOException expected)
		{
		}
	}

	@Test
	public void cacheEvictsTheLowestUnreferencedIdAndStreamIdsWrapPastZero() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		File zip = zip("assets/a.wav", wav(22050, 1, 16, 8), "assets/b.wav", wav(22050, 1, 16, 8),
				"assets/c.wav", wav(22050, 1, 16, 8), "assets/d.wav", wav(22050, 1, 16, 8));
		SoundMan soundMan = new SoundMan(context, 1, 3, 22050, false);
		try
		{
			soundMan.setExternalAssetFile(zip.getAbsolutePath());
			// a has the lowest id but its clip holds it; b is older than c.
			int sound = soundMan.loadSound("a.wav");
			soundMan.cacheSoundData("b.wav");
			soundMan.cacheSoundData("c.wav");
			soundMan.cacheSoundData("d.wav");
			// The victim is the lowest id among sounds no clip holds, which here is also the older
			// of b and c.
			assertTrue(logged("Ejecting audio file 'b.wav' from cache"));
			assertFalse(logged("Ejecting audio file 'a.wav' from cache"));

			// The private id counter is set by reflection to just below Integer.MAX_VALUE, so the
			// overflow is reached without playing two billion sounds.
			Field generator = SoundMan.class.getDeclaredField("mStreamIDGenerator");
			generator.setAccessible(true);
			generator.setInt(soundMan, Integer.MAX_VALUE - 1);
			// Integer.MAX_VALUE is still handed out; the next id comes back as 101 instead of
			// going negative.
			assertEquals(Integer.MAX_VALUE, soundMan.playSound(sound, 0.0f, false));
			assertEquals(101, soundMan.playSound(sound, 0.0f, false));
		}
		finally
		{
			// Released in finally so the clip threads end even when an assertion fails.
			soundMan.release();
		}
	}

	@Test
	public void panAttenuatesTheOppositeChannel() throws Exception
	{
		assertPan(0.0f, 1.0f, 1.0f);
		// A pan of 0.2 keeps the right channel at full and cuts the left to 0.4; a negative pan
		// mirrors this.
		assertPan(0.2f, 0.4f, 1.0f);
		assertPan(-0.2f, 1.0f, 0.4f);
	}

	private static void assertPan(float pan, float left, float right) throws Exception
	{
		// Both calculations are private and static, so they are reached by reflection and invoked
		// with a null receiver.
		Method calcLeft = SoundMan.class.getDeclaredMethod("calcSoundPanLeft", float.class);
		Method calcRight = SoundMan.class.getDeclaredMethod("calcSoundPanRight", float.class);
		calcLeft.setAccessible(true);
		calcRight.setAccessible(true);
		assertEquals(left, (Float) calcLeft.invoke(null, pan), 1e-6f);
		assertEquals(right, (Float) calcRight.invoke(null, pan), 1e-6f);
	}

	/** A HydraGame on the running program's surface, with two clips and the given expansion zip. */
	private static HydraGame game(MyActivity activity, File zip)
	{
		HydraConfig config = new HydraConfig();
		config.context = activity.getApplicationContext();
		config.activity = activity;
		config.surface = GLHost.view(activity);
		// This tag is the one that logged and stopped read.
		config.APP_TAG = "libcomposer";
		config.audioMaxSounds = 2;
		config.audioCachedSounds = 2;
		config.audioSampleRate = 22050;
		config.audioStereo = false;
		// The zip passed in serves as the expansion file, which is searched before the app's
		// assets.
		config.audioAssetLocation = zip.getAbsolutePath();
		return new HydraGame(config);
	}

	static byte[] wav(int rate, int channels, int bits, int dataSize)
	{
		// A 44-byte PCM header. For wav(22050, 1, 16, 800) the byte rate is 22050 * 1 * 16 / 8 =
		// 44100, the block align is 2 and the array is 844 bytes long.
		ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
		b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
			.putInt(rate * channels * bits / 8).putShort((short) (channels * bits / 8)).putShort((short) bits);
		b.put("data".getBytes()).putInt(dataSize);
		// The data bytes count up from 0 and wrap at 256; their values are never checked.
		for (int i = 0; i < dataSize; i++)
			b.put((byte) i);
		return b.array();
	}

	/** A zip of stored entries, given as name, bytes, name, bytes, ... */
	static File zip(Object... entries) throws IOException
	{
		File file = File.createTempFile("expansion", ".zip");
		// Deleted when the JVM exits, not after each test.
		file.deleteOnExit();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
		{
			for (int i = 0; i < entries.length; i += 2)
			{
				byte[] data = (byte[]) entries[i + 1];
				ZipEntry entry = new ZipEntry((String) entries[i]);
				CRC32 crc = new CRC32();
				crc.update(data);
				// A STORED entry must carry its size and CRC before putNextEntry, or
				// ZipOutputStream throws ZipException; the data is then kept uncompressed.
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(data.length);
				entry.setCrc(crc.getValue());
				out.putNextEntry(entry);
				out.write(data);
				out.closeEntry();
			}
		}
		return file;
	}

	private static void write(File file, byte[] data) throws IOException
	{
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(data);
		}
	}

	private static void idle(long millis)
	{
		// Runs the main looper's tasks that fall due within that much simulated time; the wall
		// clock does not move.
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
	}

	private static void awaitEngine(MyActivity activity, String call) throws Exception
	{
		long deadline = System.currentTimeMillis() + 10000;
		// Rechecks the engine log every 20 ms, calling GLHost.drain between checks, for up to ten
		// seconds; on failure the assert message is the whole log.
		while (!GLHost.engineLog().contains(call) && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(20);
			GLHost.drain(activity);
		}
		assertTrue(GLHost.engineLog().toString(), GLHost.engineLog().contains(call));
	}

	private static boolean logged(String message)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("libcomposer"))
		{
			// Matches the whole message exactly, and only under the libcomposer tag.
			if (item.msg.equals(message))
				return true;
		}
		return false;
	}

	private static int stopped()
	{
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("libcomposer"))
		{
			// Counts by prefix, so whatever follows the phrase in each message does not matter.
			if (item.msg.startsWith("Stopping Audio Clip thread"))
				count++;
		}
		return count;
	}
}
