package com.dradavex.hydra.sound;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class WaveDesc {

    private static final int RIFF = 0x46464952;
    private static final int DATA = 0x61746164;
    private static final int FMT  = 0x20746d66;

    // Format
    public int encoding;    // 1=PCM
    public int channels;    // 1=MONO, 2=STEREO
    public int rate;        // sample rate.
    public int abps;        // average bytes per second.
    public final String name;

    // Data
    public int dataSize;
    public int dataOffset;
    public WaveDesc(final String name) { this.name = name; }

    private void parseDATA(final ByteBuffer buffer) {
        dataSize = buffer.getInt();
        // Sizes are unsigned, so one that reads as negative lies past the end of any file.
        if (dataSize < 0) throw new IllegalArgumentException("data size " + dataSize);
        // Offset into the original array where the samples start, just after the size field.
        dataOffset = buffer.position();
        // Skip the data, and the pad byte that follows an odd size unless the file ends first.
        ((Buffer) buffer).position(buffer.position() + dataSize);
        if ((dataSize & 1) != 0 && buffer.hasRemaining()) buffer.get();
    }

    private void parseFMT(final ByteBuffer buffer) {
        final int size = buffer.getInt();
        encoding = buffer.getShort();
        channels = buffer.getShort();
        rate = buffer.getInt();
        abps = buffer.getInt(); // average bytes per second
        buffer.getShort(); // block align
        buffer.getShort(); // bits per sample
        // The fields above take 16 bytes. A larger chunk carries a 2-byte extra length, and that
        // many further bytes are skipped.
        if (size > 16) {
            final int extraParamSize = buffer.getShort();
            // SKIP THE EXTRA PARAMATERS
            ((Buffer) buffer).position(buffer.position() + extraParamSize);
        }
    }

    /**
     * Consumes only the size and form id, so the nested chunks are read by the following loop
     * passes.
     */
    private void parseRIFF(final ByteBuffer buffer) {
        buffer.getInt(); // file size
        buffer.getInt(); // wave id
    }

    private void parseUnknown(final ByteBuffer buffer) {
        final int size = buffer.getInt();
        if (size < 0) throw new IllegalArgumentException("chunk size " + size);
        ((Buffer) buffer).position(buffer.position() + size);
        if ((size & 1) != 0 && buffer.hasRemaining()) buffer.get(); // pad byte
    }

    /**
     * Reads chunks as id then size. The buffer is little-endian, as in RIFF, so ids are compared
     * as little-endian ints.
     */
    public void parse(final byte[] data) throws IOException {
        final ByteBuffer buffer = ByteBuffer.wrap(data, 0, data.length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        try {
            while (buffer.hasRemaining()) {
                final int id = buffer.getInt();
                switch (id) {
                    case RIFF: parseRIFF(buffer); break;
                    case DATA: parseDATA(buffer); break;
                    case FMT: parseFMT(buffer); break;
                    default:
                        parseUnknown(buffer);
                        break;
                }
            }
        } catch (final BufferUnderflowException | IllegalArgumentException e) {
            // A truncated header, field or chunk (a size past the end) becomes an IOException.
            throw new IOException();
        }
    }
}
