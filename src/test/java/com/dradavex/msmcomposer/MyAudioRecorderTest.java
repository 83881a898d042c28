/*
 * Checks the WAV files MyAudioRecorder writes to MyLib's file path, using a Robolectric
 * AudioRecord source that supplies a fixed number of bytes. The recorder reads from the source
 * after construction with no further call; each test waits on the latch until the source runs dry,
 * so every byte has been captured before startRecording places its mark in seconds. A negative
 * mark counts back from the end, a positive one past it, and stopRecording(true) discards the
 * take.
 */
package com.dradavex.msmcomposer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class MyAudioRecorderTest
{
	/** Delivers `total` bytes, each the low byte of its index in the recorder's buffer, then nothing. */
	private static CountDownLatch microphone(final int total)
	{
		// Released the first time a read finds nothing left, that is, after all `total` bytes have
		// been delivered.
		final CountDownLatch drained = new CountDownLatch(1);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			private int delivered;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
			{
				// Each read is clamped to what is left, so once `total` bytes have gone out every
				// read returns 0.
				int count = Math.min(size, total - delivered);
				if (count == 0)
					drained.countDown();
				for (int i = 0; i < count; i++)
					data[offset + i] = (byte) (offset + i);
				delivered += count;
				return count;
			}
		});
		return drained;
	}

	@Test
	public void stopWritesAWaveFileFromTheStartMarkOn() throws Exception
	{
		GLHost.start();
		CountDownLatch drained = microphone(4000);
		MyAudioRecorder recorder = new MyAudioRecorder("take", 22050, false);
		assertTrue(drained.await(10, TimeUnit.SECONDS));
		// 0.01 s back from the end: 220 samples, 440 bytes.
		recorder.startRecording(-0.01f);
		recorder.stopRecording(false);

		byte[] file = Files.readAllBytes(new File(MyLib.GetInstance().GetFilePath(), "take.wav").toPath());
		// 44 header bytes plus 440 data bytes.
		assertEquals(44 + 440, file.length);
		ByteBuffer header = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
		assertArrayEquals("RIFF".getBytes(), slice(file, 0, 4));
		// The RIFF size counts everything after its own field: 36 header bytes plus the data.
		assertEquals(36 + 440, header.getInt(4));
		assertArrayEquals("WAVEfmt ".getBytes(), slice(file, 8, 16));
		assertEquals(16, header.getInt(16));
		assertEquals(1, header.getShort(20));
		assertEquals(1, header.getShort(22));
		assertEquals(22050, header.getInt(24));
		// Byte rate is 22050 samples times 1 channel times 2 bytes, giving 44100; block align is 2
		// and bits per sample 16.
		assertEquals(44100, header.getInt(28));
		assertEquals(2, header.getShort(32));
		assertEquals(16, header.getShort(34));
		assertArrayEquals("data".getBytes(), slice(file, 36, 40));
		assertEquals(440, header.getInt(40));
		// The first kept byte is the one 440 before the end of the 4000, index 3560, and the last
		// is index 3999.
		assertEquals((byte) (4000 - 440), file[44]);
		assertEquals((byte) 3999, file[file.length - 1]);
	}

	@Test
	public void aCancelledOrEmptyRecordingWritesNothing() throws Exception
	{
		GLHost.start();
		CountDownLatch drained = microphone(1000);
		MyAudioRecorder cancelled = new MyAudioRecorder("cancelled", 22050, false);
		assertTrue(drained.await(10, TimeUnit.SECONDS));
		cancelled.startRecording(-0.01f);
		// Stopping with true throws the take away.
		cancelled.stopRecording(true);
		assertFalse(new File(MyLib.GetInstance().GetFilePath(), "cancelled.wav").exists());

		drained = microphone(1000);
		MyAudioRecorder empty = new MyAudioRecorder("empty", 22050, false);
		assertTrue(drained.await(10, TimeUnit.SECONDS));
		// The mark lies past everything captured.
		empty.startRecording(1.0f);
		empty.stopRecording(false);
		assertFalse(new File(MyLib.GetInstance().GetFilePath(), "empty.wav").exists());
	}

	@Test
	public void theStartMarkCountsWholeStereoFramesAndNotBeforeTheCapture() throws Exception
	{
		GLHost.start();
		CountDownLatch drained = microphone(4000);
		MyAudioRecorder stereo = new MyAudioRecorder("stereo", 22050, true);
		assertTrue(drained.await(10, TimeUnit.SECONDS));
		// 0.01 s back from the end: 220 frames of 4 bytes.
		stereo.startRecording(-0.01f);
		stereo.stopRecording(false);
		// 220 frames of 4 bytes give 880 data bytes.
		assertEquals(44 + 880, new File(MyLib.GetInstance().GetFilePath(), "stereo.wav").length());

		drained = microphone(1000);
		MyAudioRecorder early = new MyAudioRecorder("early", 22050, false);
		assertTrue(drained.await(10, TimeUnit.SECONDS));
		// 1 s back lies before the capture began, so all of it is kept.
		early.startRecording(-1.0f);
		early.stopRecording(false);
		// The 1000 captured bytes all land in the file.
		assertEquals(44 + 1000, new File(MyLib.GetInstance().GetFilePath(), "early.wav").length());
	}

	/**
	 * Copies bytes from `from` up to but not including `to`.
	 */
	private static byte[] slice(byte[] data, int from, int to)
	{
		byte[] part = new byte[to - from];
		System.arraycopy(data, from, part, 0, part.length);
		return part;
	}
}
