package com.zentatec.forevermapngtrial.google.billing;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The purchase restore: the device has no Play Store billing service, so the setup answers that
 * billing is unavailable and nothing counts as bought.
 */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {

    @Test
    public void withoutTheBillingServiceNothingIsBought() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final IabResult[] setup = new IabResult[1];
        new IabHelper(activity, "YOUR_PRODUCTION_BILLING_PUBLIC_KEY").startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                setup[0] = result;
            }
        });
        assertFalse(setup[0].isSuccess());
    }
}
