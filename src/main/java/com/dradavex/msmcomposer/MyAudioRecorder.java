/*
 * Captures 16-bit PCM from the microphone into an in-memory buffer that holds 30 seconds, and
 * saves part of it as a WAV file. Capture begins in the constructor on a background thread, which
 * appends reads of the minimum buffer size at mRecordIndex. startRecording marks where the saved
 * part begins, as an offset from the current position. stopRecording ends the thread and releases
 * the recorder, then writes the bytes from that mark to the end under MyLib's file path unless the
 * recording is canceled. After stopRecording the recorder and buffer are gone, so the object
 * cannot record again.
 */
package com.dradavex.msmcomposer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MyAudioRecorder {
    private byte[] mRecordBuffer = null;
    private AudioRecord mRecorder = null;
    private int mMinBufferSize = 0;
    
    // Shared between the recording thread and the main thread.
    private volatile boolean mIsRecording = false;
    /**
     * Advanced only by the recording thread; startRecording and stopRecording read it.
     */
    private volatile int mRecordIndex = 0;
    
    // These are set by the main thread.
    private int mGarbageIndex = 0;

    private Thread mRecordingThread = null;
    private String mRecordingName = null;
    
    private boolean mStereo = false;
    private int mSampleRate = 0;
    
    public MyAudioRecorder(String recordingName, int recordingSampleRate, boolean stereo) {
        mRecordingName = recordingName;
        mSampleRate = recordingSampleRate;
        mStereo = stereo;
        
        // Reads are done in chunks of exactly this many bytes.
        mMinBufferSize = AudioRecord.getMinBufferSize(mSampleRate, (mStereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO), AudioFormat.ENCODING_PCM_16BIT);
        
        // At 44100 Hz mono: 44100*2*30 = 2,646,000 bytes; stereo takes twice that.
        mRecordBuffer = new byte[mSampleRate*(mStereo ? 4 : 2)*30]; // Room for 30 seconds of 16-bit audio.
        mRecordIndex = 0;
        
        mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, (mStereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO), AudioFormat.ENCODING_PCM_16BIT, mMinBufferSize);
        mRecorder.startRecording();
        
        mIsRecording = true;
        mRecordingThread = new Thread(new Runnable() {
            public void run() {
            	writeAudioData();
            }
        }, "AudioRecorder Thread");
        mRecordingThread.start();
    }
    
    private void writeAudioData() {
        while(mIsRecording) {
        	// Only try to read audio if we have space.
        	if (mRecordIndex + mMinBufferSize <= mRecordBuffer.length) {
	            // The read blocks until data is available. A successful read returns the number of
	            // bytes copied, which moves the write index forward.
	            int result = mRecorder.read(mRecordBuffer, mRecordIndex, mMinBufferSize);
	            if (result != AudioRecord.ERROR_INVALID_OPERATION) {
	            	mRecordIndex += result;
	            }
        	}
        }
    }
    
    public void startRecording(float startOffset) {
        // startOffset is in seconds and the result is in bytes. At 44100 Hz mono, 0.5 s gives 22050
        // samples, or 44,100 bytes past the current index (twice that in stereo). A negative offset
        // keeps audio already captured, back to the start of the capture.
        mGarbageIndex = Math.max(0, mRecordIndex + (int)(mSampleRate*startOffset)*(mStereo ? 4 : 2));
    }
    
    public void stopRecording(boolean isCanceled) {
        // The loop sees the cleared flag after its current read, and join waits for that, so
        // mRecordIndex is final before it is used below.
        mIsRecording = false;

        if (mRecordingThread != null) {
            try {
                mRecordingThread.join();
            } catch (final InterruptedException e) {
                Log.e("libcomposer", "ERROR: Unable join recording thread", e);
            }
            
            mRecordingThread = null;
            // The recorder is stopped only after the thread has ended, so no read can run against
            // a released recorder.
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
            
            // A 16-bit sample takes two bytes, so an odd count would leave half a sample at the
            // end.
            if (mRecordIndex%2 != 0) { mRecordIndex--; } // Make sure it's an even index.
            
            // Nothing is written when the recording is canceled, or when the start mark is at or
            // past the captured end.
            if (!isCanceled && mRecordIndex - mGarbageIndex > 0) {
                /*
                 * It writes the data to a file
                 * It uses the WAVE PCM format.
                 */
                FileOutputStream fileOutputStream = null;
                try {
                    // Passing false overwrites any existing file of the same name.
                    fileOutputStream = new FileOutputStream(MyLib.GetInstance().GetFilePath() + "/" + mRecordingName + ".wav", false);
                } catch (final FileNotFoundException e) {
                    Log.e("libcomposer", "ERROR: Unable to create file for writing audio data", e);
                }
                
                if (fileOutputStream != null) {

                    byte[] wavFileHeader = new byte[44];
                    int bitsPerSample = 16;
                    // At 44100 Hz this gives 44100*16*1/8 = 88,200 bytes per second in mono and
                    // 176,400 in stereo.
                    int byteRate = mSampleRate*bitsPerSample*(mStereo ? 2 : 1)/8;
                    // The RIFF size excludes its own 8-byte id and size fields: with 88,200 data
                    // bytes it is 88,200 + 36 = 88,236.
                    int chunkSize = (mRecordIndex - mGarbageIndex) + 44 - 8;
                    
                    wavFileHeader[0] = 'R';  // RIFF/WAVE header
                    wavFileHeader[1] = 'I';
                    wavFileHeader[2] = 'F';
                    wavFileHeader[3] = 'F';
                    // WAV header integers are little-endian, so the low byte is stored first.
                    wavFileHeader[4] = (byte) (chunkSize & 0xff);
                    wavFileHeader[5] = (byte) ((chunkSize >> 8) & 0xff);
                    wavFileHeader[6] = (byte) ((chunkSize >> 16) & 0xff);
                    wavFileHeader[7] = (byte) ((chunkSize >> 24) & 0xff);
                    wavFileHeader[8] = 'W';
                    wavFileHeader[9] = 'A';
                    wavFileHeader[10] = 'V';
                    wavFileHeader[11] = 'E';
                    wavFileHeader[12] = 'f';  // 'fmt ' chunk
                    wavFileHeader[13] = 'm';
                    wavFileHeader[14] = 't';
                    wavFileHeader[15] = ' ';
                    wavFileHeader[16] = 16;  // 4 bytes: size of 'fmt ' chunk
                    wavFileHeader[17] = 0;
                    wavFileHeader[18] = 0;
                    wavFileHeader[19] = 0;
                    wavFileHeader[20] = 1;  // format = 1 for PCM
                    wavFileHeader[21] = 0;
                    wavFileHeader[22] = (byte) (mStereo ? 2 : 1);  // mono or stereo
                    wavFileHeader[23] = 0;
                    wavFileHeader[24] = (byte) (mSampleRate & 0xff); // samples per second
                    wavFileHeader[25] = (byte) ((mSampleRate >> 8) & 0xff);
                    wavFileHeader[26] = (byte) ((mSampleRate >> 16) & 0xff);
                    wavFileHeader[27] = (byte) ((mSampleRate >> 24) & 0xff);
                    wavFileHeader[28] = (byte) (byteRate & 0xff);  // byte rate
                    wavFileHeader[29] = (byte) ((byteRate >> 8) & 0xff);
                    wavFileHeader[30] = (byte) ((byteRate >> 16) & 0xff);
                    wavFileHeader[31] = (byte) ((byteRate >> 24) & 0xff);
                    // One frame holds 2 bytes in mono and 4 bytes in stereo.
                    wavFileHeader[32] = (byte) ((mStereo ? 2 : 1)*bitsPerSample/8);  // block align
                    wavFileHeader[33] = 0;
                    wavFileHeader[34] = (byte) bitsPerSample;  // bits per sample
                    wavFileHeader[35] = 0;
                    wavFileHeader[36] = 'd'; // 'data' chunk
                    wavFileHeader[37] = 'a';
                    wavFileHeader[38] = 't';
                    wavFileHeader[39] = 'a';
                    wavFileHeader[40] = (byte) ((mRecordIndex - mGarbageIndex) & 0xff); // data size
                    wavFileHeader[41] = (byte) (((mRecordIndex - mGarbageIndex) >> 8) & 0xff);
                    wavFileHeader[42] = (byte) (((mRecordIndex - mGarbageIndex) >> 16) & 0xff);
                    wavFileHeader[43] = (byte) (((mRecordIndex - mGarbageIndex) >> 24) & 0xff);

                    try {
                        fileOutputStream.write(wavFileHeader, 0, 44);
                        // Only the bytes from the start mark to the captured end are saved.
                        fileOutputStream.write(mRecordBuffer, mGarbageIndex, (mRecordIndex - mGarbageIndex));
                        fileOutputStream.close();
                    } catch (final IOException e) {
                        Log.e("libcomposer", "ERROR: Unable to write file for audio data", e);
                        try { fileOutputStream.close(); } catch (final IOException ignored) { }
                    }
                }
            }
            
            // These resets happen only when a thread was running, so a second call to
            // stopRecording changes nothing.
            mStereo = false;
            mRecordingName = null;
            mRecordBuffer = null;
            mRecordIndex = 0;
            mGarbageIndex = 0;
        }
    }
}
