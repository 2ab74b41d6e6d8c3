package com.zentatec.forevermapngtrial.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.zentatec.forevermapngtrial.R;
import com.zentatec.forevermapngtrial.application.ApplicationPreferences;
import com.zentatec.forevermapngtrial.application.ForeverMapApplication;
import com.zentatec.forevermapngtrial.ui.activity.MapWorkflowActivity;
import com.zentatec.forevermapngtrial.ui.activity.NavigateActivity;
import com.zentatec.ngx.map.SKMapSurfaceView;

import host.App;
import host.Menu;
import host.StubServer;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

/**
 * The automatic night style: by day the map sets an alarm for 20:00; when it goes off the map
 * switches to the night style.
 */
@RunWith(RobolectricTestRunner.class)
public class DayNightTest {

    @ClassRule
    public static final StubServer SERVER = new StubServer();

    @Test
    public void theAlarmAtEightPmSwitchesTheMapToTheNightStyle() throws Exception {
        // it is 14:xx on the device's clock, and the user has chosen the automatic night style
        TimeZone.setDefault(zoneWhereItIs(14));
        ForeverMapApplication mapApp = (ForeverMapApplication) RuntimeEnvironment.getApplication();
        ApplicationPreferences prefs = mapApp.getApplicationPreferences();
        prefs.setPreference("autoNight", true);
        prefs.savePreferences();
        MapWorkflowActivity map = App.start();

        AlarmManager alarms = (AlarmManager) map.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        Calendar eightPm = Calendar.getInstance();
        eightPm.set(Calendar.HOUR_OF_DAY, 20);
        eightPm.set(Calendar.MINUTE, 0);
        eightPm.set(Calendar.SECOND, 0);
        assertEquals(eightPm.getTimeInMillis(), alarm.getTriggerAtMs(), 1000);
        assertEquals(ChangeMapStyleAutoReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // the user is in the navigate menu when the evening comes and the alarm goes off
        NavigateActivity navigate = Menu.open(map, R.id.menu_bar_item_navigate, NavigateActivity.class);
        TimeZone.setDefault(zoneWhereItIs(22));
        shadowOf(alarms).fireAlarm(alarm);
        App.run(200);
        assertEquals(Boolean.FALSE, mapApp.wasDayStyleWhenReceivedAlarmBroadcast);
        // the map, behind, draws the night style when it shows again
        Object renderer = ((SKMapSurfaceView) map.findViewById(R.id.map_holder)).getMapRenderer();
        assertEquals("nightstyle.json", ReflectionHelpers.getField(renderer, "currentMapStyleFileName"));
        navigate.finish();
        App.follow();
        App.run(200);
        assertEquals("", ReflectionHelpers.getField(renderer, "currentMapStyleFileName"));
    }

    /** A time zone in which the hour is now the given one. */
    private static TimeZone zoneWhereItIs(int hour) {
        int offset = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY), 24);
        return TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset));
    }
}
