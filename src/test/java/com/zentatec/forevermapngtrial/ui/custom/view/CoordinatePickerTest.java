/*
 * Checks the number picker used for degrees, minutes and seconds. Child 1 is the text field, while
 * children 0 and 2 are the step buttons. The pickers of one coordinate are linked so that the
 * maximum degrees force the others to zero.
 */
package com.zentatec.forevermapngtrial.ui.custom.view;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoordinatePickerTest {

    /**
     * Built with no attributes, so the range, unit and start value all come from these calls.
     */
    private CoordinatePicker newPicker(int max, char unit) {
        CoordinatePicker picker = new CoordinatePicker(RuntimeEnvironment.getApplication(), null);
        picker.setRange(0, max);
        picker.setUnit(unit);
        picker.setCurrent(0);
        return picker;
    }

    @Test
    public void returnsTheValueSetTypedOrStepped() {
        CoordinatePicker degrees = newPicker(90, '°');
        degrees.setCurrent(45);
        assertEquals(45, degrees.getCurrent());
        // The field shows the value followed by the unit character.
        assertEquals("45°", ((EditText) degrees.getChildAt(1)).getText().toString());

        degrees.setCurrent(120);
        // 120 lies above the range 0..90, so the value stops at 90.
        assertEquals(90, degrees.getCurrent());

        ((EditText) degrees.getChildAt(1)).setText("12°");
        // Typed text with its unit is read back as the number, 12.
        assertEquals(12, degrees.getCurrent());

        degrees.getChildAt(0).performClick();
        // Child 0 steps up: 12 becomes 13.
        assertEquals(13, degrees.getCurrent());
        degrees.setCurrent(0);
        degrees.getChildAt(2).performClick();
        // Child 2 stepping down from 0 gives 90, the top of the range.
        assertEquals(90, degrees.getCurrent());
    }

    @Test
    public void maximumDegreesHoldMinutesAndSecondsAtZero() {
        CoordinatePicker degrees = newPicker(90, '°');
        CoordinatePicker minutes = newPicker(59, '\'');
        CoordinatePicker seconds = newPicker(59, '"');
        // The link is set both ways, degrees to its minute and second pickers and each of those
        // back to degrees.
        degrees.setMinSecPickers(minutes, seconds);
        minutes.setDegPicker(degrees);
        seconds.setDegPicker(degrees);

        minutes.setCurrent(30);
        seconds.setCurrent(15);
        assertEquals(30, minutes.getCurrent());

        degrees.setCurrent(90);
        // Setting degrees to 90 resets minutes from 30 and seconds from 15 to 0.
        assertEquals(0, minutes.getCurrent());
        assertEquals(0, seconds.getCurrent());
        minutes.getChildAt(0).performClick();
        // While degrees stay at 90, stepping minutes up leaves them at 0.
        assertEquals(0, minutes.getCurrent());
    }
}
