package host;

import android.graphics.Interpolator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The key-frame interpolator as on a device (Skia's, linear between the frames): Robolectric leaves its
 * natives empty, so a fade never ends (a list's scroll bars fade for ever, each frame asking for the next,
 * and the main looper never comes idle). Listed in robolectric.properties.
 */
@Implements(Interpolator.class)
public class DeviceInterpolator {

    private static final AtomicLong IDS = new AtomicLong();
    private static final Map<Long, Frames> INTERPOLATORS = new ConcurrentHashMap<>();

    /** The key frames: their times and values. */
    private static final class Frames {
        int[] times;
        float[][] values;

        Frames(int valueCount, int frameCount) {
            times = new int[frameCount];
            values = new float[frameCount][valueCount];
        }
    }

    @Implementation
    protected static long nativeConstructor(int valueCount, int frameCount) {
        long id = IDS.incrementAndGet();
        INTERPOLATORS.put(id, new Frames(valueCount, frameCount));
        return id;
    }

    @Implementation
    protected static void nativeDestructor(long id) {
        INTERPOLATORS.remove(id);
    }

    @Implementation
    protected static void nativeReset(long id, int valueCount, int frameCount) {
        INTERPOLATORS.put(id, new Frames(valueCount, frameCount));
    }

    @Implementation
    protected static void nativeSetKeyFrame(long id, int index, int msec, float[] values, float[] blend) {
        Frames frames = INTERPOLATORS.get(id);
        frames.times[index] = msec;
        System.arraycopy(values, 0, frames.values[index], 0, frames.values[index].length);
    }

    /** The values at the time: 0 between the frames, 1 before the first, 2 after the last (Result's order). */
    @Implementation
    protected static int nativeTimeToValues(long id, int msec, float[] values) {
        Frames frames = INTERPOLATORS.get(id);
        int last = frames.times.length - 1;
        if (msec <= frames.times[0]) {
            System.arraycopy(frames.values[0], 0, values, 0, values.length);
            return msec < frames.times[0] ? 1 : 0;
        }
        if (msec >= frames.times[last]) {
            System.arraycopy(frames.values[last], 0, values, 0, values.length);
            return 2;
        }
        int next = 1;
        while (frames.times[next] <= msec) {
            next++;
        }
        float part = (float) (msec - frames.times[next - 1]) / (frames.times[next] - frames.times[next - 1]);
        for (int i = 0; i < values.length; i++) {
            values[i] = frames.values[next - 1][i] + part * (frames.values[next][i] - frames.values[next - 1][i]);
        }
        return 0;
    }
}
