package com.beldanix.amsip;

import android.media.MediaCodecInfo;

/**
 * An H264 MediaCodec with the colour format chosen for it.
 */
public class AmsipMediaCodecInfo {
	public MediaCodecInfo info;
	public int mColorFormat;

	public AmsipMediaCodecInfo(MediaCodecInfo info, int colorFormat) {
		this.info = info;
		this.mColorFormat = colorFormat;
	}
}
