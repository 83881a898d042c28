/*
 * Build-time switches and audio settings; MyRenderer reads the audio values, and MyLib reads
 * CROSS_PROMO by name.
 */
package com.dradavex.msmcomposer;

public class MyConsts
{
	static public final boolean AUDIO_STEREO = false;
	static public final int AUDIO_SAMPLE_RATE = 22050;
	static public final boolean ACCELEROMETER = false;
	static public final boolean CROSS_PROMO = false;
	static public final boolean MULTITOUCH = true;
}
