/*
 * Records from a simulated microphone with AudioRawRec, then parses the resulting file as a
 * canonical 44-byte WAV header followed by samples. It checks the rate, the sample width, the data
 * size and the first sample, and that a second recording gets a new file.
 */
package com.norrario.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.norrario.mercury.harness.AppRunner;
import com.norrario.mercury.harness.Microphone;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

/** What the record screens play and upload: a WAV of the microphone's samples, a new one per take. */
@RunWith(AppRunner.class)
public class AudioRawRecTest {

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void recordsWavAndRecordsAgainAfterRelease() throws Exception {
		// Every sample is 1000, so any position in the data holds that value.
		Microphone.hear(i -> (short) 1000);
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		AudioRec rec = new AudioRawRec(dir.getAbsolutePath());
		rec.prepare();
		// No file name exists until recording starts.
		assertNull(rec.getFileName());
		rec.start();
		assertEquals(AudioRec.State.RECORDING, rec.getState());
		Thread.sleep(300);
		rec.stop();
		rec.release();
		String first = rec.getFileName();

		ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(first).toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
		assertEquals("WAVE", new String(wav.array(), 8, 4, "US-ASCII"));
		// The canonical header stores the sample rate at offset 24, bits per sample at 34, and the
		// data size at 40.
		assertEquals(8000, wav.getInt(24));
		assertEquals(16, wav.getShort(34));
		int dataBytes = wav.getInt(40);
		// The data chunk must fill the whole file after the 44-byte header.
		assertEquals(wav.capacity() - 44, dataBytes);
		// what the microphone gave in about 300 ms, at 8000 samples of 2 bytes a second
		assertTrue(dataBytes > 800 && dataBytes < 8000);
		assertEquals(1000, wav.getShort(44));

		rec.start();
		assertEquals(AudioRec.State.RECORDING, rec.getState());
		rec.stop();
		rec.release();
		// Recording again after release writes to a different file.
		assertNotEquals(first, rec.getFileName());
	}
}
