/*
 * Reads audio track information for a file path. getMediaInfo parses the file once and caches the
 * result. isMediaFile checks whether MediaExtractor finds an audio track.
 */
package com.belribex.template;

import android.media.MediaExtractor;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * 获取音频文件的信息
 */
public final class MediaInfoLoader {

	private AudioConfig mediaInfo;
	private String path;

	public MediaInfoLoader(String path) {
		this.path = path;
	}

	/**
	 * 提供音频基本信息
	 */
	public final AudioConfig getMediaInfo() throws IOException {
		if (mediaInfo == null) {
			synchronized (this) {
				if (mediaInfo == null) {
					mediaInfo = new AudioDecoder(new File(path), (byte) 0).getConfig();
				}
			}
		}
		return mediaInfo;
	}

	/**
	 * 获取输入的文件是否是音频文件
	 */
	public static boolean isMediaFile(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}

		boolean result = false;
		MediaExtractor extractor = new MediaExtractor();
		try {
			extractor.setDataSource(path);
			// A non-negative index counts as an audio track found. An IOException from
			// setDataSource also yields false.
			int track = MediaCodecUtils.selectAudioTrack(extractor);
			if (track >= 0) {
				result = true;
			}
		} catch (IOException e) {
		} finally {
			extractor.release();
		}

		return result;
	}
}
