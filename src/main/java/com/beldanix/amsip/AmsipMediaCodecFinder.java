package com.beldanix.amsip;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Probes the device's MediaCodecs of one type (H264 here) and keeps the encoders and decoders
 * whose colour formats the engine can use.
 */
public class AmsipMediaCodecFinder {
	private static final String mTag = "AmsipMediaCodecFinder";

	/** Probing is done. */
	public static volatile boolean codec_loaded = false;
	public static volatile List<AmsipMediaCodecInfo> AvcEncoders = new ArrayList<AmsipMediaCodecInfo>();
	public static volatile List<AmsipMediaCodecInfo> AvcDecoders = new ArrayList<AmsipMediaCodecInfo>();
	/** Progress: codecs checked so far, out of codecCount. They are equal once probing ends. */
	public static volatile int checkedCount = 0;
	public static volatile int codecCount = 0;

	/** The colour formats the service knows how to name, and the engine to convert. */
	private static final int[] mKnownColorFormats = {
			CodecCapabilities.COLOR_FormatYUV420Planar,
			CodecCapabilities.COLOR_FormatYUV420PackedPlanar,
			CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
			CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar,
			CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar,
			2130706433,
			CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar };

	/**
	 * Lists the codecs of the given mime type: encoders when checkEncoder is set, decoders when
	 * checkDecoder is set. Each codec gives at most maxColorFormats entries, one per known colour
	 * format it supports, in the codec's own order. The lists are replaced when probing ends.
	 */
	public static synchronized void ListAllMediaCodec(String mime, int maxColorFormats, boolean checkEncoder, boolean checkDecoder) {
		List<AmsipMediaCodecInfo> encoders = new ArrayList<AmsipMediaCodecInfo>();
		List<AmsipMediaCodecInfo> decoders = new ArrayList<AmsipMediaCodecInfo>();
		try {
			checkedCount = 0;
			codecCount = MediaCodecList.getCodecCount();
			for (int i = 0; i < codecCount; i++) {
				MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
				boolean wanted = info.isEncoder() ? checkEncoder : checkDecoder;
				String type = wanted ? supportedType(info, mime) : null;
				if (type != null) {
					List<AmsipMediaCodecInfo> list = info.isEncoder() ? encoders : decoders;
					int kept = 0;
					for (int colorFormat : info.getCapabilitiesForType(type).colorFormats) {
						if (kept >= maxColorFormats)
							break;
						if (isKnownColorFormat(colorFormat)) {
							list.add(new AmsipMediaCodecInfo(info, colorFormat));
							kept++;
							Log.i(mTag, "found " + (info.isEncoder() ? "encoder " : "decoder ") + info.getName() + " (" + colorFormat + ")");
						}
					}
				}
				checkedCount = i + 1;
			}
		} catch (Exception e) {
			Log.e(mTag, "MediaCodec probing failed", e);
		} finally {
			AvcEncoders = encoders;
			AvcDecoders = decoders;
			checkedCount = codecCount;
			codec_loaded = true;
		}
	}

	/**
	 * The codec's own spelling of the mime type, or null when it does not support it.
	 */
	private static String supportedType(MediaCodecInfo info, String mime) {
		for (String type : info.getSupportedTypes()) {
			if (type.equalsIgnoreCase(mime))
				return type;
		}
		return null;
	}

	private static boolean isKnownColorFormat(int colorFormat) {
		for (int known : mKnownColorFormats) {
			if (known == colorFormat)
				return true;
		}
		return false;
	}
}
