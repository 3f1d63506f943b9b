package com.melviren;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.RtlTcpServer;

/** The rtl_tcp client's rules: rates and range it keeps to, packets until the connection ends. */
@RunWith(RobolectricTestRunner.class)
public class RtlsdrSourceTest {

    @Test
    public void unsupportedRateTakesTheNearestSupportedOneAndFrequencyStaysInRange() {
        // The source is never opened in this test, so no server is needed for its setters and
        // getters.
        RtlsdrSource source = new RtlsdrSource("127.0.0.1", 1235);
        source.setSampleRate(1900000);
        assertEquals(1920000, source.getSampleRate());
        // 5 MHz comes back as 3200000, and 3 GHz is held at getMaxFrequency().
        source.setSampleRate(5000000);
        assertEquals(3200000, source.getSampleRate());
        source.setFrequency(3000000000L);
        assertEquals(source.getMaxFrequency(), source.getFrequency());
    }

    @Test
    public void packetsComeUntilTheConnectionEnds() throws Exception {
        RtlTcpServer dongle = new RtlTcpServer(asList(RtlTcpServer.hexToBytes(DecoderTest.IDENT)), 1235);
        dongle.start();
        RtlsdrSource source = new RtlsdrSource("127.0.0.1", 1235);
        // Capacity one: onIQSourceReady hands the source to the test thread, which waits up to 5 s
        // for it below.
        ArrayBlockingQueue<IQSourceInterface> ready = new ArrayBlockingQueue<IQSourceInterface>(1);
        source.open(null, new IQSourceInterface.Callback() {
            @Override
            public void onIQSourceReady(IQSourceInterface iQSourceInterface) {
                ready.add(iQSourceInterface);
            }

            @Override
            public void onIQSourceError(IQSourceInterface iQSourceInterface, String error) {
            }
        });
        assertEquals(source, ready.poll(5, TimeUnit.SECONDS));
        // 5 is the R820T tuner type that RtlTcpServer writes in its 12-byte header after "RTL0".
        assertEquals(5, source.getTunerType());
        source.startSampling();
        assertEquals(DisplayActivity.BUFF_SIZE, source.getPacket(1000).length);
        dongle.stop();
        for (int queued = 0; queued < 100 && source.getPacket(1000) != null; queued++) {
            // the packets read before the end
        }
        assertNull(source.getPacket(100));
        source.close();
    }
}
