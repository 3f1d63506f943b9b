package com.melviren;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.AndroidHost;
import stubs.PositionServer;
import stubs.RtlTcpServer;

/**
 * DisplayActivity run as the host runs it (stubs.AndroidHost), with the rtl_tcp stand-in on
 * 127.0.0.1:1234 sending stubs/frames.txt and the position server stand-in. The stand-ins run in a
 * thread group of their own, as the programs they stand for run outside the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final double LAT = 43.6, LON = 1.44, ALT = 150;

    static RtlTcpServer dongle;
    static PositionServer server;
    ActivityController<DisplayActivity> display;

    interface StandIn {
        void start() throws Exception;
    }

    static void outsideTheApp(StandIn standIn) throws Exception {
        FutureTask<Void> start = new FutureTask<Void>(() -> {
            standIn.start();
            return null;
        });
        new Thread(Thread.currentThread().getThreadGroup().getParent(), start).start();
        start.get();
    }

    @BeforeClass
    public static void startStandIns() throws Exception {
        outsideTheApp(() -> {
            dongle = new RtlTcpServer(RtlTcpServer.readFrames("stubs/frames.txt"), 1234);
            dongle.start();
            server = new PositionServer(0, "stubs/aerodromes.txt");
        });
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        dongle.stop();
        server.stop();
    }

    @After
    public void destroy() {
        AndroidHost.noFix();
        if (display != null) {
            display.pause().stop().destroy();
        }
        Thread.interrupted();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the app pointed at the server stand-in, with the given settings (key, value, ...) and the network up. */
    DisplayActivity start(String... settings) {
        AndroidHost.setting("prefServerAddress", "127.0.0.1:" + server.getPort());
        for (int i = 0; i < settings.length; i += 2) {
            AndroidHost.setting(settings[i], settings[i + 1]);
        }
        display = AndroidHost.launch();
        AndroidHost.network(true);
        return display.get();
    }

    static void ticks(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            AndroidHost.tick();
        }
    }

    /** A frame of the display: the drawables drawn (with their places), each text and filled square with its colour as drawn. */
    static class Screen extends Canvas {
        final Bitmap bitmap;
        final List<Text> texts = new ArrayList<Text>();
        final List<Text> squares = new ArrayList<Text>();

        Screen(Bitmap bitmap) {
            super(bitmap);
            this.bitmap = bitmap;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(new Text(text, x, y, paint.getColor()));
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawRect(RectF rect, Paint paint) {
            if (paint.getStyle() == Paint.Style.FILL) {
                squares.add(new Text("square", rect.centerX(), rect.centerY(), paint.getColor()));
            }
            super.drawRect(rect, paint);
        }

        /** The centre of the radar square labelled label: DrawView writes the label above its right corner. */
        float[] centre(String label) {
            Text text = text(label);
            assertNotNull(label, text);
            int halfTarget = 12 * getWidth() / 540;
            return new float[] {text.x() - halfTarget - 5, text.y() + halfTarget + 5};
        }

        /** The colour of the radar square labelled label, as drawn last. */
        int square(String label) {
            float[] centre = centre(label);
            int color = 0;
            for (Text square : squares) {
                if (square.x() == centre[0] && square.y() == centre[1]) {
                    color = square.color();
                }
            }
            return color;
        }

        String drawables() {
            return shadowOf(bitmap).getDescription();
        }

        /** The first text that starts with start, or null. */
        Text text(String start) {
            for (Text text : texts) {
                if (text.text.startsWith(start)) {
                    return text;
                }
            }
            return null;
        }
    }

    record Text(String text, float x, float y, int color) {
    }

    Screen screen() {
        Screen screen = new Screen(Bitmap.createBitmap(view().getWidth(), view().getHeight(), Bitmap.Config.ARGB_8888));
        view().draw(screen);
        return screen;
    }

    DrawView view() {
        return (DrawView) shadowOf(display.get()).getContentView();
    }

    /** Taps the middle of the drawable as last drawn. */
    void tap(String drawable) {
        Matcher place = Pattern.compile("drawable/" + drawable + " at \\(([\\d.]+),([\\d.]+)\\) with height=([\\d.]+) and width=([\\d.]+)").matcher(screen().drawables());
        assertTrue(drawable, place.find());
        float x = Float.parseFloat(place.group(1)) + Float.parseFloat(place.group(4)) / 2;
        float y = Float.parseFloat(place.group(2)) + Float.parseFloat(place.group(3)) / 2;
        view().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Km east and north of the centre of the radar where the target labelled label is drawn. */
    double[] target(String label) {
        float[] centre = screen().centre(label);
        double pixelsPerKm = view().getWidth() / 48.0;
        return new double[] {(centre[0] - view().getWidth() / 2) / pixelsPerKm, (view().getHeight() / 2 - centre[1]) / pixelsPerKm};
    }
}
