package com.melviren;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubs.AndroidHost;
import stubs.RtlTcpServer;

/** List, radar, zoom, collision alarm, exit, driver answers. */
public class DisplayJobsTest extends AppTestBase {

    List<String> row(String icao) {
        // The row starting with icao, split on whitespace after NUL characters are turned into
        // spaces.
        return asList(screen().text(icao).text().replace('\0', ' ').trim().split("\\s+"));
    }

    static void assertAt(double[] kmEastNorth, double bearing, double km) {
        // Bearing is atan2(east, north) in degrees, so 0 is north and 90 is east; distances within
        // 0.3 km and bearings within 2 degrees pass.
        assertEquals(km, Math.hypot(kmEastNorth[0], kmEastNorth[1]), 0.3);
        assertEquals(bearing, Math.toDegrees(Math.atan2(kmEastNorth[0], kmEastNorth[1])), 2);
    }

    @Test
    public void listShowsIcaoFlightAltitudeAndForLocatedAircraftSpeedHeadingDistance() throws Exception {
        start("prefTypeOfDisplay", "1");
        AndroidHost.giveFix(LAT, LON, ALT, 0, 0);
        ticks(3);
        // The located aircraft shows seven fields; 3944F1, known only from an altitude reply,
        // shows three.
        assertEquals(asList("3C6586", "AFR1234", "5000", "250", "45", "3", "17"), row("3C6586"));
        assertEquals("7000", row("3944F1").get(1));
        assertEquals(3, row("3944F1").size());
    }

    @Test
    public void radarDrawsLocatedAircraftAtTheirBearingAndRangeNorthUpWhenSlowTrackUpWhenMoving() throws Exception {
        start();
        // At speed 0.4 the radar stays north up; at speed 10 with track 90 it turns track up,
        // which shifts the target's bearing by -90 degrees.
        AndroidHost.giveFix(LAT, LON, ALT, 0.4f, 90);
        ticks(3);
        assertAt(target("AFR1234"), 41, 7.37);
        AndroidHost.giveFix(LAT, LON, ALT, 10, 90);
        ticks(2);
        assertAt(target("AFR1234"), 41 - 90, 7.37);
    }

    @Test
    public void radarWithoutFixUsesTheLastKnownPositionWhenAsked() throws Exception {
        start();
        ticks(2);
        // Without a fix, these stored coordinates must become the radar centre once the option is
        // on.
        prefs().edit().putBoolean("prefUseLastKnownPosition", true).putString("prefLastLatKnowPosition", "43.55")
                .putString("prefLastLonKnowPosition", "1.44").commit();
        ticks(2);
        assertAt(target("AFR1234"), 23.5, 12.13);
    }

    @Test
    public void minusAndPlusHalveAndDoubleTheRangeFrom075To48() throws Exception {
        start();
        ticks(1);
        String[] ranges = {"0p75", "1p5", "3", "6", "12", "24", "48"};
        // The first minus tap must show 12, so the range starts at 24. Five more taps reach 0p75
        // and the sixth stays there; then six plus taps reach 48 and the seventh stays there.
        for (int range = 4; range >= -1; range--) {
            tap("image_button_moinsb");
            assertTrue(screen().drawables().contains("ecran_basb_" + ranges[Math.max(range, 0)] + " at"));
        }
        for (int range = 1; range <= 7; range++) {
            tap("image_button_plusb");
            assertTrue(screen().drawables().contains("ecran_basb_" + ranges[Math.min(range, 6)] + " at"));
        }
    }

    @Test
    public void aircraftOnACollisionCourseTurnsRedWithBlinkingLightAndSound() throws Exception {
        // Cleared so that the player checked below is the one created by this test's alarm.
        DrawView.mMediaPlayer = null;
        start("prefTypeOfDisplay", "1");
        AndroidHost.giveFix(LAT, LON, ALT, 0, 0);
        ticks(3);
        assertEquals(Color.RED, screen().text("39C4A2").color());  // FGABC, 1 km north flying south, 1000 ft
        assertEquals(Color.GREEN, screen().text("3C6586").color());
        String lights = "";
        // Four frames 100 ms apart, so that both states of the blinking light appear.
        for (int frame = 0; frame < 4; frame++) {
            Thread.sleep(100);
            lights += screen().drawables();
        }
        assertTrue(lights.contains("warning_allume") && lights.contains("warning_eteint "));
        assertEquals(R.raw.aircraftalarm, shadowOf(DrawView.mMediaPlayer).getSourceResId());
        assertTrue(DrawView.mMediaPlayer.isPlaying());

        // the sound again once it has ended: the player that has played it is released
        MediaPlayer first = DrawView.mMediaPlayer;
        // Idling the main looper for 1 s lets the sound end; one of the next drawn frames must
        // start a new player and release the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int frame = 0; frame < 4 && DrawView.mMediaPlayer == first; frame++) {
            Thread.sleep(100);
            screen();
        }
        assertNotSame(first, DrawView.mMediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // a longer list of targets arriving while the check of the last frame still runs
        avionADSB[] targets = new avionADSB[30];
        for (int i = 0; i < targets.length; i++) {
            targets[i] = new avionADSB();
            targets[i].lat = LAT + 0.009;
            targets[i].lon = LON + i * 0.01;
            targets[i].altitude = 1000;
            targets[i].speed = 100;
            targets[i].track = 180;
            targets[i].seen = System.currentTimeMillis();
        }
        List<Throwable> crashes = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on any thread, including threads the view starts, are collected instead of
        // ending the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        try {
            Screen screen = screen();
            Random delays = new Random(1);
            // Each round draws with one target and then switches the list to 30 after a busy wait
            // of up to 200 us from a seeded Random, so the list changes while work from the draw
            // may still be running.
            for (int frame = 0; frame < 300; frame++) {
                view().setAvionADSB(1, targets);
                view().draw(screen);
                for (long end = System.nanoTime() + delays.nextInt(200000); System.nanoTime() < end; ) {
                }
                view().setAvionADSB(targets.length, targets);
            }
            Thread.sleep(200);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(asList(), crashes);
    }

    @Test
    public void collisionAlarmDisabledLeavesAllQuiet() throws Exception {
        start("prefTypeOfDisplay", "1");
        // With the alarm off, the close target must stay green, the light must show its off image
        // and no new player may be created.
        prefs().edit().putBoolean("prefCollisionAlarmEnabled", false).commit();
        AndroidHost.giveFix(LAT, LON, ALT, 0, 0);
        ticks(2);
        MediaPlayer player = DrawView.mMediaPlayer;
        ticks(2);
        assertEquals(Color.GREEN, screen().text("39C4A2").color());
        assertTrue(screen().drawables().contains("warning_eteint_off"));
        assertSame(player, DrawView.mMediaPlayer);
    }

    @Test
    public void backAsksAndYesSavesThePositionStopsTheReceiverAndTheDriver() throws Exception {
        DisplayActivity activity = start();
        AndroidHost.giveFix(43.61, 1.45, ALT, 0, 0);
        ticks(2);
        // Takes the driver's start request off the list, so the stop request checked later is the
        // next started activity.
        shadowOf(activity).getNextStartedActivity();  // the driver's start
        activity.onBackPressed();
        // Answering no must leave the receiver running and the dongle connected.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Field scheduler = DisplayActivity.class.getDeclaredField("scheduler");
        scheduler.setAccessible(true);
        assertTrue(((Scheduler) scheduler.get(activity)).isRunning());
        assertEquals(1, dongle.getClientCount());

        AndroidHost.tick();  // the display has a fix of this second when it stops
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears any interrupt flag left on the test thread.
        Thread.interrupted();
        assertEquals("43.61", prefs().getString("prefLastLatKnowPosition", null));
        assertEquals("1.45", prefs().getString("prefLastLonKnowPosition", null));
        assertFalse(((Scheduler) scheduler.get(activity)).isRunning());
        assertEquals("iqsrc://-x", shadowOf(activity).getNextStartedActivity().getDataString());
        // The dongle may take up to 1 s to see its client go.
        for (int wait = 0; wait < 50 && dongle.getClientCount() > 0; wait++) {
            Thread.sleep(20);
        }
        assertEquals(0, dongle.getClientCount());
    }

    @Test
    public void driverErrorCodesAreShownAsToasts() {
        DisplayActivity activity = start();
        IntentForResult driver = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("iqsrc://-a 127.0.0.1 -p 1234 -n 1", driver.intent.getDataString());
        String[] texts = {"permission denied", "root required", "no devices found", "reconnect the device", "unknown exception"};
        // codes[i] must produce texts[i]: code 4 is the reconnect message and code 3 the unknown
        // exception.
        int[] codes = {0, 1, 2, 4, 3};
        for (int i = 0; i < codes.length; i++) {
            shadowOf(activity).receiveResult(driver.intent, Activity.RESULT_CANCELED,
                    new Intent().putExtra("marto.rtl_tcp_andro.RtlTcpExceptionId", codes[i]));
            assertEquals("RTL2832 : " + texts[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void sourceThatCannotOpenShowsTheErrorAndStops() throws Exception {
        // With no server on port 1234, open keeps retrying for 5 s before reporting; the loop
        // waits up to 10 s for the toast.
        dongle.stop();
        try {
            DisplayActivity activity = start();
            for (int wait = 0; wait < 100 && ShadowToast.getTextOfLatestToast() == null; wait++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error with Source [RTL-SDR 127.0.0.1:1234]"));
            Field running = DisplayActivity.class.getDeclaredField("running");
            running.setAccessible(true);
            assertFalse((Boolean) running.get(activity));
        } finally {
            // The dongle is restarted outside the app's thread group, so later tests in the class
            // find it again.
            outsideTheApp(() -> {
                dongle = new RtlTcpServer(RtlTcpServer.readFrames("stubs/frames.txt"), 1234);
                dongle.start();
            });
        }
    }
}
