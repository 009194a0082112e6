/*
 * Records WAV audio in a fixed call order: setOutputFile, then prepare to size the buffer and open
 * the microphone, then start, and finally stop, reset or release. start launches a writer thread
 * that alone owns the output file and the read loop. The volatile recording flag is the only
 * signal from the caller's thread to that writer. stop clears the flag, stops the microphone and
 * joins the writer, so the file is complete, header included, once stop returns.
 */
package belmeria.tilde;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import lorbetro.log.Log;

/**
 * Records the microphone with AudioRecord (16 kHz, mono, 16-bit PCM) into a WAV file for
 * TildeActivity: a 44-byte RIFF header, then the samples; the header's sizes are written when the
 * recording stops.
 */
public class WavAudioRecorder {
	private static final String TAG = WavAudioRecorder.class.getSimpleName();

	private static final int RATE = 16000;
	private static final int CHANNELS = 1;
	private static final int BITS = 16;

	private AudioRecord audioRecord;
	private int bufferSize;
	private String outputFile;
	private Thread writer;
	private volatile boolean recording;

	public static WavAudioRecorder getInstanse() {
		return new WavAudioRecorder();
	}

	public void setOutputFile(String path) {
		outputFile = path;
	}

	public void prepare() {
		// At least 16000 / 10 * 2 = 3200 bytes, which is 100 ms of 16-bit mono samples, or the
		// platform minimum if that is larger.
		bufferSize = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), RATE / 10 * 2);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
	}

	public void start() {
		audioRecord.startRecording();
		recording = true;
		writer = new Thread(this::write, "WAV_RECORDER");
		writer.start();
	}

	/** Reads the microphone into the file until stop(), then writes the header's sizes. */
	private void write() {
		try (RandomAccessFile out = new RandomAccessFile(outputFile, "rw")) {
			// Truncates any earlier recording at this path, so no old samples remain after the new
			// data.
			out.setLength(0);
			// Placeholder header with both sizes set to 0; it is overwritten once the data length
			// is known.
			out.write(header(0));
			byte[] buffer = new byte[bufferSize];
			long data = 0;
			int read;
			// The loop ends when stop() clears the flag or when read returns 0 or a negative error
			// code, for example after the microphone has been stopped.
			while (recording && (read = audioRecord.read(buffer, 0, buffer.length)) > 0) {
				out.write(buffer, 0, read);
				data += read;
			}
			out.seek(0);
			out.write(header(data));
			Log.d(TAG, String.format("%s: %d bytes of samples", outputFile, data));
		} catch (IOException e) {
			Log.e(TAG, "cannot write " + outputFile, e);
		}
	}

	private static byte[] header(long data) {
		ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data.
		// One second of audio (32000 bytes) gives 32036.
		h.put("RIFF".getBytes()).putInt((int) (36 + data)).put("WAVE".getBytes());
		// The byte rate is 16000 * 1 * 16 / 8 = 32000, and each sample frame takes 1 * 16 / 8 = 2
		// bytes.
		h.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) CHANNELS).putInt(RATE)
				.putInt(RATE * CHANNELS * BITS / 8).putShort((short) (CHANNELS * BITS / 8)).putShort((short) BITS);
		h.put("data".getBytes()).putInt((int) data);
		return h.array();
	}

	public void stop() {
		recording = false;
		// The state check lets stop run before start, or twice, without stopping an idle recorder.
		if (audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			audioRecord.stop();
		}
		if (writer != null) {
			try {
				// Waits for the writer to patch the header. If this thread is interrupted, the
				// interrupt flag is restored and the writer may still be running.
				writer.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			writer = null;
		}
	}

	/** Back to before prepare(): the microphone is let go. */
	public void reset() {
		stop();
		if (audioRecord != null) {
			// The recorder is stopped first, so release never runs under an active read.
			audioRecord.release();
			audioRecord = null;
		}
	}

	public void release() {
		reset();
	}
}
