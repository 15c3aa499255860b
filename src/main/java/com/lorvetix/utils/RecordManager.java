package com.lorvetix.utils;

import android.media.MediaRecorder;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

/**
 * Records a voice message to an AMR file while the record button is held; the amplitude view
 * follows the voice's loudness (its image level from 0 to 10000, and its alpha).
 */
public class RecordManager {

	/** How often the amplitude view is updated, in ms. */
	private static final int AMP_INTERVAL = 100;

	private final File file;
	private final ImageView amp;
	private MediaRecorder recorder;
	private long startTime;

	private final Runnable showAmplitude = new Runnable() {
		@Override
		public void run() {
			// getMaxAmplitude gives the peak since the last call, 0 to 32767; 16384 gives 0.5,
			// which is level 5000 and alpha 0.65.
			float loudness = recorder.getMaxAmplitude() / 32767f;
			amp.setImageLevel((int) (loudness * 10000));
			amp.setAlpha(0.3f + 0.7f * loudness);
			// Reposts itself every AMP_INTERVAL ms until stopRecord removes it.
			amp.postDelayed(this, AMP_INTERVAL);
		}
	};

	public RecordManager(File file, ImageView amp) {
		this.file = file;
		this.amp = amp;
	}

	public void startRecord() {
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(file.getAbsolutePath());
		try {
			recorder.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			// On a failed prepare the recorder is released and nulled, so a later stopRecord
			// returns 0.
			recorder.release();
			recorder = null;
			return;
		}
		recorder.start();
		startTime = System.currentTimeMillis();
		amp.post(showAmplitude);
	}

	/**
	 * Stops recording.
	 *
	 * @return the length of the recording in ms, 0 when nothing was recorded
	 */
	public long stopRecord() {
		if (recorder == null) {
			return 0;
		}
		// Removed before release, or a pending run would call getMaxAmplitude on a null recorder.
		amp.removeCallbacks(showAmplitude);
		long length = System.currentTimeMillis() - startTime;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// Released before any sound was captured: there is no recording.
			length = 0;
			file.delete();
		}
		recorder.release();
		recorder = null;
		return length;
	}
}
