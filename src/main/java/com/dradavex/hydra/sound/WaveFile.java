/*
 * Pairs a parsed WaveDesc with its sample bytes, derives the Android AudioFormat channel and
 * encoding constants from that description, and keeps a reference count guarded by the object's
 * own lock.
 */
package com.dradavex.hydra.sound;

import android.media.AudioFormat;

final class WaveFile {
    public final WaveDesc mDesc;
    public final byte[] mData;
    public int mRef;
    public final int encodingFormat;
    public final int channelConfig;
    public int mID;
    public static int mNextID;

    public WaveFile(final WaveDesc desc, final byte[] data) {
        mDesc = desc;
        mData = data;
        mRef = 0;
        mID = mNextID++;
        channelConfig = desc.channels == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : (desc.channels == 2 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_INVALID);
        // Bytes per sample are rounded down before scaling, e.g. 88200 / (44100 * 1) * 8 = 16; a
        // zero rate or channel count throws ArithmeticException.
        final int bitsPerSample = (desc.abps / (desc.rate * desc.channels)) * 8;
        // Only encoding 1 at 8 or 16 bits maps to a PCM constant.
        encodingFormat = desc.encoding == 1 && bitsPerSample == 8 ? AudioFormat.ENCODING_PCM_8BIT : (desc.encoding == 1 && bitsPerSample == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_INVALID);
    }

    /**
     * Returns the count after the change.
     */
    public final int incRef() {
        synchronized (this) {
            return ++mRef;
        }
    }

    public final int decRef() {
        synchronized (this) {
            return --mRef;
        }
    }

    public final int getRef() {
        synchronized (this) {
            return mRef;
        }
    }
}
