package com.zentatec.forevermapngtrial.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.util.ForeverMapUtils;

import host.App;
import host.StubServer;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The first start: the splash prepares the app's data, the licence server refuses the trial
 * registration, the app records what it was told and goes on to the first-run setup.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialCheckTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void theRegistrationIsRefusedAndTheStartGoesOn() throws Exception {
        App.launch(null);
        InitialSetupActivity setup = App.next(InitialSetupActivity.class);

        ForeverMapApplication app = (ForeverMapApplication) setup.getApplication();
        ApplicationPreferences prefs = app.getApplicationPreferences();
        assertFalse(prefs.getBooleanPreference("trialApplicationRegistered"));
        assertFalse(prefs.getBooleanPreference("trialApplicationExpired"));
        assertEquals(1, prefs.getIntPreference("usageNumber"));
        // the data: the map styles in the app's folder, the bundled lists of maps and voices
        assertTrue(new File(ForeverMapUtils.getFullTexturesPath(setup), ".DayStyle/daystyle.json").isFile());
        assertNotNull(app.getMapDAO().getMapByCode("DE"));
        assertTrue(app.getSoundFilesGroupDAO().getAllLanguageCodesAndNames().containsKey("en_us"));
        assertEquals("en_us", prefs.getStringPreference("selectedLanguage"));
    }
}
