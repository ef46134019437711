package com.beldanix.amsip;

/**
 * The H264 MediaCodec decoder selected for the engine's MSH264MediaCodecDec filter; null means
 * none selected.
 */
public class H264MediaCodecDecoder {
	public static volatile AmsipMediaCodecInfo mMediaCodecInfo = null;
}
