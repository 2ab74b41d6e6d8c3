/*
 * Checks that a touch on the vertical seek bar sets the progress measured upward from its bottom
 * edge. It also checks that setting progress with the thumb notifies the listener as a touch does.
 */
package com.zentatec.forevermapngtrial.ui.custom.view;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerticalSeekBarTest {

    @Test
    public void aTouchSetsTheProgressCountedFromTheBottom() {
        VerticalSeekBar bar = new VerticalSeekBar(RuntimeEnvironment.getApplication());
        bar.setMax(10);
        // Measuring and laying it out at 40 by 200 gives it a real height; without one a touch has
        // nothing to map onto.
        bar.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 40, 200);
        final int[] reported = { -1 };
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                reported[0] = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        long now = SystemClock.uptimeMillis();
        // Touching at y 40 of 200 leaves 160 from the bottom, 0.8 of the height, which is 8 of max
        // 10.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 40, 0));
        assertEquals(8, bar.getProgress());
        assertEquals(8, reported[0]);

        // The listener is expected to report 3 here too, not only on touches.
        bar.setProgressAndThumb(3);
        assertEquals(3, bar.getProgress());
        assertEquals(3, reported[0]);
    }
}
