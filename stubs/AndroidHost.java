/*
 * Stand-in for the Android device that hosts the app, which cannot run here. It runs the app under
 * Robolectric and does the host's part and no more: it starts the launcher (PageInfo) and presses its
 * button, starts the DisplayActivity that the button asks for, sets the server address setting,
 * sends a connectivity broadcast, gives a GPS fix at each tick of the display, draws the screen
 * after each tick as a device's display would, lets the app run and saves what its screen shows as
 * PNG files under target/. A device's sound player knows the alarm sound; here ShadowMediaPlayer is
 * told of it.
 *
 * With the rtl_tcp and position server stand-ins running (README):
 *   mvn -q test -Dtest=AndroidHost -Dhost.server=127.0.0.1:8080 -Dhost.lat=43.6 -Dhost.lon=1.44 \
 *       -Dhost.alt=150 -Dhost.speed=0 -Dhost.bearing=0 -Dhost.network=up -Dhost.seconds=20 -Dhost.displays=0,1
 * Each display type of host.displays ("0" radar, "1" list) is chosen in the settings in turn, shown
 * for its share of host.seconds, and saved as target/screen-<type>.png.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.melviren.DisplayActivity;
import com.melviren.PageInfo;
import com.melviren.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AndroidHost {

    private static Location fix = null;
    private static View screen;
    private static Bitmap frame;

    @Test
    public void run() throws Exception {
        setting("prefServerAddress", System.getProperty("host.server", "127.0.0.1:8080"));
        ActivityController<DisplayActivity> display = launch();
        network(!"down".equals(System.getProperty("host.network", "up")));
        if (System.getProperty("host.lat") != null) {
            giveFix(Double.parseDouble(System.getProperty("host.lat")), Double.parseDouble(System.getProperty("host.lon")),
                    Double.parseDouble(System.getProperty("host.alt", "0")), Float.parseFloat(System.getProperty("host.speed", "0")),
                    Float.parseFloat(System.getProperty("host.bearing", "0")));
        }
        String[] displays = System.getProperty("host.displays", "0,1").split(",");
        long share = Long.parseLong(System.getProperty("host.seconds", "20")) * 1000 / displays.length;
        new File("target").mkdirs();
        for (String type : displays) {
            setting("prefTypeOfDisplay", type);
            for (long end = System.currentTimeMillis() + share; System.currentTimeMillis() < end; ) {
                tick();
            }
            File file = new File("target/screen-" + type + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("AndroidHost: saved " + file);
        }
    }

    /** Starts the launcher, presses its button, starts the activity it asks for and draws it as it shows. */
    public static ActivityController<DisplayActivity> launch() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600, 0));
        PageInfo page = Robolectric.buildActivity(PageInfo.class).setup().get();
        page.findViewById(R.id.button_validate).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        ActivityController<DisplayActivity> display = Robolectric.buildActivity(DisplayActivity.class, next).setup();
        screen = display.get().findViewById(android.R.id.content);
        draw();
        return display;
    }

    public static void setting(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    /** Brings the network up or down and broadcasts the change. */
    public static void network(boolean up) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!up) {
            shadowOf(connectivity).setActiveNetworkInfo(null);
        }
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The GPS fix given from now on, a new one for each tick, a second after the one before, as a
     * receiver gives them (the display compares fix times in whole seconds).
     */
    public static void giveFix(double lat, double lon, double alt, float speed, float bearing) {
        long time = fix != null ? fix.getTime() : System.currentTimeMillis();
        fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAltitude(alt);
        fix.setSpeed(speed);
        fix.setBearing(bearing);
        fix.setTime(time);
        deliverFix();
    }

    public static void noFix() {
        fix = null;
    }

    private static void deliverFix() {
        if (fix != null) {
            fix.setTime(fix.getTime() + 1000);
            LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(locations).simulateLocation(new Location(fix));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the app's next message (the display's tick every second), runs it, draws the screen,
     * then gives the next fix.
     */
    public static void tick() throws InterruptedException {
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        draw();
        deliverFix();
    }

    private static void draw() {
        frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(frame));
    }
}
