/*
 * Runs one measurement end to end under Robolectric. Uploads go to a temporary folder and the
 * activity is launched. The WAV's samples are then fed block by block through Microphone until the
 * inspector's callback fills result or the audio runs out. Last, the files left in storage are
 * listed.
 */
package com.valtelin.en.patakara;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.react.bridge.WritableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.sound.sampled.AudioSystem;

/**
 * The README's start command: starts MainActivity, plays -Dwav (44.1 kHz mono 16-bit) as the microphone
 * and calls OralFrailInspector as the JS app would, with -Dkind, -Dend and -Dthreshold. Surefire runs it
 * only when asked for with -Dtest=AppExample.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.valtelin.en.patakara")
public class AppExample {
    /**
     * This is filled by the inspector's callback, and playUntil polls it before each block.
     */
    private WritableMap result;

    @Test
    public void run() throws Exception {
        Path storage = Files.createTempDirectory("firebase-storage");
        System.setProperty("firebase.storage.dir", storage.toString());
        // Sends Android log output, the app's logs included, to the console.
        ShadowLog.stream = System.out;

        // setup() runs create, start and resume, so the React context and its native modules exist
        // before the lookup below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Splash showing: " + ShadowDialog.getLatestDialog().isShowing());
        OralFrailInspector inspector = (OralFrailInspector) activity.getCurrentReactContext().getNativeModule("OralFrailInspector");

        // AudioInputStream skips the WAV header, so these bytes are only the sample data.
        byte[] pcm = AudioSystem.getAudioInputStream(new File(System.getProperty("wav"))).readAllBytes();
        ByteBuffer pcmBuffer = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        // Two bytes per sample, so an odd trailing byte is dropped. Dividing each little-endian
        // short by 32768 gives a value in [-1, 1): 16384 becomes 0.5 and -32768 becomes -1.0.
        float[] samples = new float[pcm.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = pcmBuffer.getShort(2 * i) / 32768f;
        }
        // The Microphone must exist before recognizeAudioConds, so that its source provider is in
        // place when the inspector opens its AudioRecord.
        Microphone microphone = new Microphone(samples);
        // The defaults are kind pa, end self and threshold 5. The callback keeps the first
        // argument.
        inspector.recognizeAudioConds(System.getProperty("kind", "pa"), System.getProperty("end", "self"),
                Float.parseFloat(System.getProperty("threshold", "5")), 1, args -> result = (WritableMap) args[0]);
        // playUntil returns false once fewer than 1024 samples remain before a score arrives.
        if (microphone.playUntil(() -> result != null)) {
            System.out.println("Score: " + result.getString("score"));
        } else {
            // Stopping ends the recording that never produced a score.
            inspector.stop();
            System.out.println("The recording ended before a score came back: stopped.");
        }

        // Runs work still queued on the main looper, such as an upload, before storage is listed.
        shadowOf(getMainLooper()).idle();
        try (Stream<Path> files = Files.walk(storage)) {
            files.filter(Files::isRegularFile).forEach(file -> System.out.println("Uploaded: " + file));
        }
    }
}
