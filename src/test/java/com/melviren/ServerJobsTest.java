package com.melviren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

import stubs.AndroidHost;
import stubs.PositionServer;

/** Position report and beaconed aircraft, aerodromes, network light. */
public class ServerJobsTest extends AppTestBase {

    /**
     * PositionServer logs each request as its path followed by its fields, so a path prefix
     * selects one kind.
     */
    static long count(String request) {
        return server.getRequests().stream().filter(line -> line.startsWith(request)).count();
    }

    /** Another aircraft reports its position to the server. */
    static void otherAircraftReports(String ident, double lat, double lon, double alt) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/receptionADSB.php").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("identavion=" + ident + "&latavion=" + lat + "&lonavion=" + lon + "&altavion=" + alt
                    + "&vitavion=40&bearavion=270&timeavion=0").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
    }

    @Test
    public void positionIsReportedEachSecondAndTheBeaconedAircraftNearbyAreDrawn() throws Exception {
        otherAircraftReports("F-TEST", LAT + 0.01, LON, ALT + 300);  // 1.11 km north, 300 m above
        String[] beacons = {"F-SOUTH", "F-WEST", "F-NORTH"};
        // About 4 to 4.5 km south, west and north at the same altitude, well inside the 48 NM the
        // server answers for.
        otherAircraftReports(beacons[0], LAT - 0.04, LON, ALT);
        otherAircraftReports(beacons[1], LAT, LON - 0.05, ALT);
        otherAircraftReports(beacons[2], LAT + 0.04, LON, ALT);
        start();
        AndroidHost.giveFix(LAT, LON, ALT, 0.3f, 90);
        ticks(3);
        List<String> reports = server.getRequests().stream().filter(line -> line.contains("identavion=X-ADSB")).toList();
        String report = reports.get(reports.size() - 1);
        for (String field : new String[] {"identavion=X-ADSB", "latavion=43.6", "lonavion=1.44", "altavion=150.0", "vitavion=0.3", "bearavion=90.0"}) {
            assertTrue(report, report.contains(field));
        }
        // Ten digits means the time is posted in whole seconds since the epoch; milliseconds would
        // give 13.
        assertTrue(report, report.matches(".*timeavion=\\d{10}.*"));
        Screen screen = screen();
        assertTrue(screen.drawables().contains("temoins_serveur_vert"));
        // 300 m above is 300 × 3.2808 ≈ 984 ft, shown with its sign.
        assertTrue(screen.text("+984 ft") != null);
        double[] beacon = target("F-TEST");
        assertEquals(0, beacon[0], 0.3);
        assertEquals(1.11, beacon[1], 0.3);
        // FGABC, 1 km north flying south, is flagged; the beacons' squares stay green
        assertEquals(Color.RED, screen.square("FGABC"));
        for (String ident : beacons) {
            assertEquals(ident, Color.GREEN, screen.square(ident));
        }

        // With the server stopped, within two ticks the server light turns off and F-TEST is no
        // longer drawn.
        server.stop();
        try {
            ticks(2);
            assertTrue(screen().drawables().contains("temoins_serveur_eteint"));
            assertNull(screen().text("F-TEST"));
        } finally {
            outsideTheApp(() -> server = new PositionServer(server.getPort(), "stubs/aerodromes.txt"));
        }
    }

    @Test
    public void aerodromesNearTheFixComeEvery11SecondsAndAreDrawnByTypeWhenAsked() throws Exception {
        start();
        AndroidHost.giveFix(LAT, LON, ALT, 0, 0);
        ticks(13);
        long requests = count("requestAD.php");
        assertTrue(requests >= 1);
        Screen screen = screen();
        assertEquals(Color.RED, screen.text("LFBF").color());
        assertEquals(Color.rgb(198, 155, 16), screen.text("LFBO").color());
        assertEquals(Color.YELLOW, screen.text("LFCL").color());
        assertNull(screen.text("LFPG"));  // beyond 48 NM
        ticks(11);
        // Exactly one more request in 11 further ticks shows the 11-second period.
        assertEquals(requests + 1, count("requestAD.php"));
        // Turning prefDisplayAD off takes effect at the next tick, with the activity still
        // running.
        prefs().edit().putBoolean("prefDisplayAD", false).commit();
        ticks(1);
        assertNull(screen().text("LFBF"));
    }

    @Test
    public void networkLightFollowsTheBroadcastsAndNothingIsPostedWithoutNetwork() throws Exception {
        start();
        AndroidHost.giveFix(LAT, LON, ALT, 0, 0);
        ticks(2);
        assertTrue(screen().drawables().contains("temoins_reseau_vert"));
        AndroidHost.network(false);
        ticks(1);
        // The baseline is taken one tick after the network goes down; the next two ticks must add
        // no post.
        long reports = count("receptionADSB.php");
        ticks(2);
        assertTrue(screen().drawables().contains("temoins_reseau_allume"));
        assertEquals(reports, count("receptionADSB.php"));
        assertFalse(screen().drawables().contains("temoins_reseau_vert"));
    }
}
