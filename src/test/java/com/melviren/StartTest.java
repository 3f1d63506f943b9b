package com.melviren;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The info page, the dongle's tuning and first frames, the settings. */
public class StartTest extends AppTestBase {

    @Test
    public void infoButtonStartsTheDisplayAndEndsThePage() {
        PageInfo page = Robolectric.buildActivity(PageInfo.class).setup().get();
        page.findViewById(R.id.button_validate).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(DisplayActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void dongleIsTunedAndItsFramesReachTheAircraftTable() throws Exception {
        // prefTypeOfDisplay 1 selects the list display, whose rows are then found by ICAO address.
        start("prefPPMCorrection", "12", "prefTypeOfDisplay", "1");
        ticks(2);
        // RtlTcpServer logs each 5-byte command as its name and value, so these lines are rtl_tcp
        // tuning commands; frequency correction 12 comes from the prefPPMCorrection setting.
        assertTrue(dongle.getCommands().toString(), dongle.getCommands().containsAll(asList("frequency 1090000000",
                "sample rate 2000000", "agc mode 1", "gain mode 1", "gain 402", "frequency correction 12")));
        assertTrue(screen().text("3C6586").text().contains("AFR1234"));
    }

    @Test
    public void paramButtonOpensTheSettingsWhoseChangesApplyAtOnce() throws Exception {
        DisplayActivity activity = start();
        ticks(1);
        tap("image_button_param");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrefActivity.class.getName(), settings.getComponent().getClassName());
        PrefActivity prefActivity = Robolectric.buildActivity(PrefActivity.class, settings).setup().get();
        for (String key : asList("prefTypeOfDisplay", "prefUseLastKnownPosition", "prefProjectPosition", "prefDisplayAD",
                "prefCollisionAlarmEnabled", "prefHorizontalDistance", "prefVerticalDistance", "prefLastLatKnowPosition",
                "prefLastLonKnowPosition", "prefPPMCorrection", "prefServerAddress")) {
            assertNotNull(key, prefActivity.findPreference(key));
        }
        // The list header is absent before the change and present one tick after setValue, with no
        // restart of the activity.
        assertNull(screen().text("ICAO"));
        ((ListPreference) prefActivity.findPreference("prefTypeOfDisplay")).setValue("1");
        ticks(1);
        assertNotNull(screen().text("ICAO   FLIGHT  ALT   SPD HDG DIST DF"));
    }
}
