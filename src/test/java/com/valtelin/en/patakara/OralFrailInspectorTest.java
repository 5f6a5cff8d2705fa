/*
 * Drives OralFrailInspector with synthetic tone bursts played through Microphone. It checks the
 * scores, the progress events logged under ReactNativeJS, stopping, and the files that reach the
 * storage folder. Before each test, launch gives a fresh activity and a temporary storage folder.
 * start builds the Microphone before calling recognizeAudioConds, so the recorder that call opens
 * reads from it. record then plays blocks until the callback sets result.
 */
package com.valtelin.en.patakara;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;

import com.facebook.react.bridge.WritableMap;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Runs the measurement jobs through MainActivity, its React context and OralFrailInspector. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.valtelin.en.patakara")
public class OralFrailInspectorTest {
    private static final int BLOCK = Microphone.BLOCK;
    /**
     * 216 blocks are 221184 samples, about 5.02 s at 44.1 kHz. selfCheckScore requires the score
     * to arrive before they run out.
     */
    private static final int SELFCHECK_BLOCKS = 216;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Path storage;
    private OralFrailInspector inspector;
    private Microphone microphone;
    private WritableMap result;

    @Before
    public void launch() throws Exception {
        // A new folder per test, so earlier uploads never show up in uploads().
        storage = folder.newFolder("storage").toPath();
        System.setProperty("firebase.storage.dir", storage.toString());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        inspector = (OralFrailInspector) activity.getCurrentReactContext().getNativeModule("OralFrailInspector");
    }

    /** Two loud blocks of a 1 kHz tone every period blocks from block 1 on; block RMS is about 22.6 x amplitude. */
    private static float[] bursts(int count, int period, float amplitude, int blocks) {
        float[] signal = new float[blocks * BLOCK];
        for (int burst = 0; burst < count; burst++) {
            for (int i = 0; i < 2 * BLOCK; i++) {
                // Bursts start at blocks 1, 1+period, 1+2·period and so on. For example, count 7
                // and period 20 fill blocks 1–2, 21–22, …, 121–122. The sine phase restarts with
                // each burst. The last burst must end within blocks, or the index runs past the
                // array.
                signal[(1 + burst * period) * BLOCK + i] = amplitude * (float) Math.sin(2 * Math.PI * 1000 * i / 44100);
            }
        }
        return signal;
    }

    private void start(float[] signal, String kind, String end, float threshold) {
        microphone = new Microphone(signal);
        // Reset before the call, so a score left from an earlier run cannot satisfy playUntil.
        result = null;
        inspector.recognizeAudioConds(kind, end, threshold, 1, args -> result = (WritableMap) args[0]);
    }

    private boolean record(float[] signal, String kind, String end, float threshold) {
        start(signal, kind, end, threshold);
        // True only if the callback came before less than one block of samples was left.
        return microphone.playUntil(() -> result != null);
    }

    private String selfCheckScore(float[] signal, float threshold) {
        // Self-check is the pa kind with the auto ending. The test fails if the signal runs out
        // before a score.
        assertTrue(record(signal, "pa", "auto", threshold));
        return result.getString("score");
    }

    private List<Path> uploads() throws Exception {
        try (Stream<Path> files = Files.walk(storage)) {
            return files.filter(Files::isRegularFile).collect(Collectors.toList());
        }
    }

    @Test
    public void selfCheckScoresBurstsAndUploadsRecording() throws Exception {
        // Seven bursts 20 blocks apart, each block at RMS about 11.3, well above threshold 5.
        float[] signal = bursts(7, 20, 0.5f, SELFCHECK_BLOCKS);
        microphone = new Microphone(signal);
        // As JS would on the score, the next kind starts before the sign-in for this upload completes.
        inspector.recognizeAudioConds("pa", "auto", 5, 1, args -> {
            result = (WritableMap) args[0];
            inspector.recognizeAudioConds("ta", "auto", 5, 1, next -> { });
        });
        // Captured now, because the nested ta run opens a new AudioRecord, and the same provider
        // would store that one in microphone.recorder.
        AudioRecord recorder = microphone.recorder;

        assertTrue(microphone.playUntil(() -> result != null));
        assertEquals("7.0", result.getString("score"));
        // The pa recorder is already released when its score is delivered.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());

        // Lets the queued sign-in and upload finish.
        shadowOf(getMainLooper()).idle();
        List<Path> uploads = uploads();
        assertEquals(1, uploads.size());
        String path = storage.relativize(uploads.get(0)).toString();
        assertTrue(path, path.matches("voice/" + FirebaseAuth.getInstance().getUid() + "/pa/pa-\\d{14}\\.raw"));
        byte[] bytes = Files.readAllBytes(uploads.get(0));
        // The file holds 4-byte floats, read here in ByteBuffer's default big-endian order. Only
        // the first 215 blocks are compared with the played signal.
        assertEquals(4 * 220672, bytes.length);
        float[] uploaded = new float[(SELFCHECK_BLOCKS - 1) * BLOCK];
        ByteBuffer.wrap(bytes).asFloatBuffer().get(uploaded);
        assertArrayEquals(Arrays.copyOf(signal, uploaded.length), uploaded, 0);
    }

    @Test
    public void trainingSendsProgressAndScoresSecondsToSixtiethOnset() {
        // 60 bursts every 4 blocks: the last starts at block 1 + 59 × 4 = 237 and fills 237–238 of
        // the 240.
        assertTrue(record(bursts(60, 4, 0.5f, 240), "ta", "count", 5));

        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 60; i++) {
            // One progress event per onset, carrying the running count as a float, from 1.0 to
            // 60.0.
            expected.add("emit [recognizeAudio_progress, {record=" + i + ".0}]");
        }
        List<String> events = ShadowLog.getLogsForTag("ReactNativeJS").stream()
                .map(log -> log.msg).filter(msg -> msg.startsWith("emit")).collect(Collectors.toList());
        assertEquals(expected, events);
        // The 60th onset is block 237, so 238 blocks of audio: 238 x 1024 / 44100 = 5.5 s.
        assertEquals("5.0", result.getString("score"));
    }

    @Test
    public void stopEndsRecordingWithoutCallback() throws Exception {
        // Twice the self-check length, so the audio cannot run out during the first 100 blocks.
        start(bursts(7, 20, 0.5f, 2 * SELFCHECK_BLOCKS), "ka", "auto", 5);
        int[] played = {0};
        // Plays exactly 100 blocks, about 2.32 s. The supplier is checked before each block, and
        // the post-increment first compares equal to 100 on the 101st check.
        microphone.playUntil(() -> played[0]++ == 100);

        inspector.stop();
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.recorder.getState());
        // With the recorder released, the remaining blocks bring no score, and playUntil ends
        // false when the samples run out.
        assertFalse(microphone.playUntil(() -> result != null));
        // A second stop on an already stopped run must not throw.
        inspector.stop();

        shadowOf(getMainLooper()).idle();
        // Even after queued work runs, there is no callback and no upload.
        assertNull(result);
        assertTrue(uploads().isEmpty());
    }

    @Test
    public void selfCheckNormalisesOnlyAboveNoiseAndIgnoresLoneSpike() {
        // Block RMS about 0.9, below ENVIRONMENTAL_NOISE: counted raw, so nothing passes 5.
        assertEquals("0.0", selfCheckScore(bursts(3, 20, 0.04f, SELFCHECK_BLOCKS), 5));

        // Bursts at RMS 11.3 and one spike at 22.6: the gain 15 / 11.3 lifts the bursts over 10;
        // a gain taken from the spike would leave them at 7.5.
        float[] signal = bursts(4, 20, 0.5f, SELFCHECK_BLOCKS);
        // Block 150 lies between the bursts at 61–62 and the end, so it stands alone.
        Arrays.fill(signal, 150 * BLOCK, 151 * BLOCK, 1.0f);
        assertEquals("5.0", selfCheckScore(signal, 10));
    }

    @Test
    public void uploadThatCannotBeWrittenLogsFailure() throws Exception {
        System.setProperty("firebase.storage.dir", folder.newFile().getPath());

        // The score is not checked here; only the upload's outcome is.
        selfCheckScore(bursts(1, 20, 0.5f, SELFCHECK_BLOCKS), 5);
        shadowOf(getMainLooper()).idle();

        // The tag is matched with its trailing space, as the module logs it.
        assertTrue(ShadowLog.getLogsForTag("AudioRecord ").stream().anyMatch(log -> log.msg.equals("Upload Storage Failure")));
    }
}
