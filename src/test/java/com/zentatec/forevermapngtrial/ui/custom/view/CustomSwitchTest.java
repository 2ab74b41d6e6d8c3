/*
 * Checks that a click flips the switch before its click listener runs, so the listener sees the
 * new state.
 */
package com.zentatec.forevermapngtrial.ui.custom.view;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomSwitchTest {

    @Test
    public void aClickTogglesItAndItsClickHandlerReadsTheNewState() {
        CustomSwitch onOffSwitch = new CustomSwitch(RuntimeEnvironment.getApplication());
        final List<Boolean> seen = new ArrayList<Boolean>();
        onOffSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                seen.add(((CustomSwitch) v).isChecked());
            }
        });

        // It starts unchecked, so two clicks must record true and then false.
        onOffSwitch.performClick();
        onOffSwitch.performClick();
        assertEquals(Arrays.asList(true, false), seen);
    }
}
