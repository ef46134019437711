package com.beldanix.amsip;

/**
 * The H264 MediaCodec encoder selected for the engine's MSH264MediaCodecEnc filter; null means
 * none selected.
 */
public class H264MediaCodecEncoder {
	public static volatile AmsipMediaCodecInfo mMediaCodecInfo = null;
}
