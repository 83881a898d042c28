/*
 * Stand-in for the APK expansion zip reader (not served): a small working replacement over the
 * zip's central directory. It hands out descriptors for stored (uncompressed) entries, which is
 * how expansion files keep their media.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.ZipEntry;

public class ZipResourceFile
{
	private static final int END_SIG = 0x06054b50;
	private static final int CENTRAL_SIG = 0x02014b50;

	private final File mFile;
	/** Entry name to {data offset, length}, stored entries only. */
	private final HashMap<String, long[]> mEntries = new HashMap<String, long[]>();

	public ZipResourceFile(String zipFileName) throws IOException
	{
		mFile = new File(zipFileName);
		try (RandomAccessFile raf = new RandomAccessFile(mFile, "r"))
		{
			ByteBuffer central = readCentralDirectory(raf);
			while (central.remaining() >= 46 && central.getInt(central.position()) == CENTRAL_SIG)
			{
				int start = central.position();
				int method = central.getShort(start + 10) & 0xffff;
				long compressed = central.getInt(start + 20) & 0xffffffffL;
				int nameLength = central.getShort(start + 28) & 0xffff;
				int extraLength = central.getShort(start + 30) & 0xffff;
				int commentLength = central.getShort(start + 32) & 0xffff;
				long localOffset = central.getInt(start + 42) & 0xffffffffL;
				byte[] name = new byte[nameLength];
				central.position(start + 46);
				central.get(name);
				central.position(start + 46 + nameLength + extraLength + commentLength);
				// Only stored entries are recorded, so a compressed entry is unknown to this stub.
				// The library's reader records every entry and can stream compressed ones through
				// getInputStream; only its getAssetFileDescriptor gives null for them.
				if (method == ZipEntry.STORED)
				{
					mEntries.put(new String(name, StandardCharsets.UTF_8), new long[] { dataOffset(raf, localOffset), compressed });
				}
			}
		}
	}

	private static ByteBuffer readCentralDirectory(RandomAccessFile raf) throws IOException
	{
		long length = raf.length();
		int tail = (int) Math.min(length, 0xffff + 22);
		byte[] buffer = new byte[tail];
		raf.seek(length - tail);
		raf.readFully(buffer);
		ByteBuffer end = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = tail - 22; i >= 0; i--)
		{
			if (end.getInt(i) == END_SIG)
			{
				int size = end.getInt(i + 12);
				long offset = end.getInt(i + 16) & 0xffffffffL;
				if (size < 0 || offset + size > length) break;
				byte[] directory = new byte[size];
				raf.seek(offset);
				raf.readFully(directory);
				return ByteBuffer.wrap(directory).order(ByteOrder.LITTLE_ENDIAN);
			}
		}
		throw new IOException("Not a zip file");
	}

	private static long dataOffset(RandomAccessFile raf, long localOffset) throws IOException
	{
		byte[] header = new byte[30];
		raf.seek(localOffset);
		raf.readFully(header);
		ByteBuffer local = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		return localOffset + 30 + (local.getShort(26) & 0xffff) + (local.getShort(28) & 0xffff);
	}

	/** A descriptor over a stored entry's bytes, or null for an absent (or compressed) entry. */
	public AssetFileDescriptor getAssetFileDescriptor(String assetPath)
	{
		long[] entry = mEntries.get(assetPath);
		if (entry == null) return null;
		try
		{
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
			return new AssetFileDescriptor(pfd, entry[0], entry[1]);
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
