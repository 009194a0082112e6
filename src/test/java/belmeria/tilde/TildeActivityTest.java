/*
 * Records through TildeActivity with Robolectric's audio source replaced by a generator, then
 * parses the WAV file written and checks each header field and every sample byte. The generator's
 * counter ties the two halves together. It counts each byte handed to the recorder, so the file's
 * data size and contents can be checked against it.
 */
package belmeria.tilde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import belmeria.companies.XCompany;
import belmeria.preferences.CompanyInfo;
import dalrotro.xtaxi.R;

/**
 * TildeActivity's recording: Start and Stop record the microphone through WavAudioRecorder
 * into a WAV file whose RIFF header describes the samples that follow it.
 */
@RunWith(RobolectricTestRunner.class)
public class TildeActivityTest {

    @After
    public void tearDown() {
        // The audio source is static in ShadowAudioRecord, so clearing it keeps the generator out
        // of later tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void startAndStopWriteAWavFileWhoseHeaderCountsItsSamples() throws Exception {
        CompanyInfo.setCompany(new XCompany());
        // the microphone: 16-bit mono at 16 kHz, in real time, each byte its running count
        int[] count = {0};
        // The counter is a one-element array so that the anonymous class can change it.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                try {
                    // Sleeping size/32000 seconds paces reads at 32000 bytes a second, which is
                    // 16000 two-byte samples. A 3200-byte read therefore waits 100 ms.
                    Thread.sleep(size * 1000L / 32000);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Stream byte n is n taken as a byte, so file byte 44+n must equal (byte) n.
                for (int i = 0; i < size; i++) buffer[offset + i] = (byte) count[0]++;
                return size;
            }
        });
        TildeActivity tilde = Robolectric.buildActivity(TildeActivity.class).setup().get();
        tilde.findViewById(R.id.btn_start).performClick();
        // About 300 ms at 32000 bytes a second is roughly 9600 bytes, and the later check asks
        // only for more than 3200.
        Thread.sleep(300);
        tilde.findViewById(R.id.btn_stop).performClick();
        ShadowLooper.shadowMainLooper().idle();
        // Stop shows the feature-unavailable toast, yet the file checked below is still written.
        assertEquals(tilde.getString(R.string.msg_err_feature_unavailable), ShadowToast.getTextOfLatestToast());

        byte[] wav = Files.readAllBytes(Path.of(Environment.getExternalStorageDirectory() + "/testwave.wav"));
        ByteBuffer h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        // The RIFF size excludes the first 8 bytes: the "RIFF" tag and the size field itself.
        assertEquals(wav.length - 8, h.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, StandardCharsets.US_ASCII));
        assertEquals(16, h.getInt(16));
        assertEquals("PCM", 1, h.getShort(20));
        assertEquals("mono", 1, h.getShort(22));
        assertEquals(16000, h.getInt(24));
        // 32000 = 16000 samples a second × 1 channel × 2 bytes.
        assertEquals("bytes a second", 32000, h.getInt(28));
        assertEquals("bytes a frame", 2, h.getShort(32));
        assertEquals("bits a sample", 16, h.getShort(34));
        assertEquals("data", new String(wav, 36, 4, StandardCharsets.US_ASCII));
        // Sample data starts at offset 44, so the data chunk's size is the rest of the file.
        assertEquals(wav.length - 44, h.getInt(40));
        assertEquals("every sample read is written", count[0], wav.length - 44);
        assertTrue("about 0.3 s recorded: " + count[0], count[0] > 3200);
        for (int i = 44; i < wav.length; i++) assertEquals((byte) (i - 44), wav[i]);
    }
}
