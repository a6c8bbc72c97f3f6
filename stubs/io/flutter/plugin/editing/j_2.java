// Stands in for a helper of the Flutter engine that no registry here serves: it makes the
// one-shot vibration waveform of the given timings.
package io.flutter.plugin.editing;

import android.os.VibrationEffect;

public final class j_2 {
    public static VibrationEffect d(long[] timings) {
        return VibrationEffect.createWaveform(timings, -1);
    }
}
