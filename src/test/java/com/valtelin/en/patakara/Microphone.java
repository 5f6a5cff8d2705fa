package com.valtelin.en.patakara;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays samples as the device's microphone: each block of 1024 samples becomes readable after its audio
 * time has passed on the main looper's clock, and then the recorder gets its periodic notification.
 */
final class Microphone implements ShadowAudioRecord.AudioRecordSource {
    static final int BLOCK = 1024;
    private static final int NATIVE_EVENT_NEW_POS = 3;

    private final float[] samples;
    private int produced;
    private int consumed;
    AudioRecord recorder;

    Microphone(float[] samples) {
        this.samples = samples;
        ShadowAudioRecord.setSourceProvider(audioRecord -> {
            recorder = audioRecord;
            return this;
        });
    }

    @Override
    public int readInFloatArray(float[] audioData, int offsetInFloats, int sizeInFloats, boolean isBlocking) {
        int count = Math.min(sizeInFloats, produced - consumed);
        System.arraycopy(samples, consumed, audioData, offsetInFloats, count);
        consumed += count;
        return count;
    }

    /** Plays block after block until done says so (true) or the samples run out (false). */
    boolean playUntil(BooleanSupplier done) {
        while (!done.getAsBoolean()) {
            if (produced + BLOCK > samples.length) {
                return false;
            }
            produced += BLOCK;
            shadowOf(getMainLooper()).idleFor(Duration.ofNanos(BLOCK * 1_000_000_000L / 44100));
            ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(recorder)),
                    ClassParameter.from(int.class, NATIVE_EVENT_NEW_POS),
                    ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0),
                    ClassParameter.from(Object.class, null));
            shadowOf(getMainLooper()).idle();
        }
        return true;
    }
}
