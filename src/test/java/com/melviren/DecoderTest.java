package com.melviren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.RtlTcpServer;

/** The decoder's rules, on frames modulated as the dongle sends them and run through Scheduler.run. */
@RunWith(RobolectricTestRunner.class)
public class DecoderTest {

    // 3C6586 AFR1234 at 43.65 N 1.50 E, 5000 ft, 250 kt track 45 (stubs/frames.txt)
    static final String IDENT = "8D3C6586200464B1CB3D206E9663";
    static final String EVEN = "8D3C6586581F01199A5BBC88B2B9";
    static final String ODD = "8D3C6586581F049D70599A6497A5";
    static final String VELOCITY = "8D3C65869900B1162000001CDF15";
    // the same aircraft, even frame at 45.540 N (42 longitude zones), odd frame at 45.556 N (41)
    static final String EVEN_ZONE_42 = "8D3C6586581F025C28599A82F7C8";
    static final String ODD_ZONE_41 = "8D3C6586581F05DD5055556EA61D";
    // 3944F1 at 7000 ft: DF4 altitude reply, whose parity holds the address
    static final String DF4 = "200005108FF9F6";

    /** A Scheduler run over one packet of the dongle holding the frames, one every 150 us. */
    static Scheduler decode(String... frames) throws InterruptedException {
        // Filled with 127, which fillPacketIntoSamplePacket maps to nearly zero, so the packet is
        // quiet outside the frames.
        final byte[] packet = new byte[DisplayActivity.BUFF_SIZE];
        Arrays.fill(packet, (byte) 127);
        for (int i = 0; i < frames.length; i++) {
            // Frame i starts 600 bytes, or 300 I/Q pairs, after frame i-1.
            RtlTcpServer.modulate(RtlTcpServer.hexToBytes(frames[i]), packet, 2 * 300 * i);
        }
        // getPacket answers from this one-packet queue, so it returns null once the packet has
        // been taken.
        final Queue<byte[]> packets = new ArrayDeque<byte[]>(Arrays.asList(packet));
        // The dynamic proxy answers only getPacketSize and getPacket; every other method of the
        // source returns null.
        IQSourceInterface source = (IQSourceInterface) Proxy.newProxyInstance(IQSourceInterface.class.getClassLoader(),
                new Class<?>[] {IQSourceInterface.class}, (proxy, method, args) ->
                        method.getName().equals("getPacketSize") ? packet.length : method.getName().equals("getPacket") ? packets.poll() : null);
        Scheduler scheduler = new Scheduler(source, null);
        scheduler.start();
        // join waits for the Scheduler's thread to end after it has handled the packet.
        scheduler.join();
        return scheduler;
    }

    /** Each decoder starts on the tail of the last packet before it (Scheduler.mag): a blank run clears it. */
    @Before
    public void clearTheLastPacketsTail() throws InterruptedException {
        decode();
    }

    /**
     * Gives each byte as a char from 0 to 255, the form of frame the Scheduler methods take.
     */
    static char[] chars(String hex) {
        byte[] bytes = RtlTcpServer.hexToBytes(hex);
        char[] chars = new char[bytes.length];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (bytes[i] & 0xFF);
        }
        return chars;
    }

    static String flip(String hex, int bit) {
        char[] frame = chars(hex);
        // Bit 0 is the most significant bit of the first byte: bit 45 is in byte 5, with mask 0x80
        // >> 5 = 0x04.
        frame[bit / 8] ^= 0x80 >> (bit % 8);
        StringBuilder flipped = new StringBuilder();
        for (char c : frame) {
            flipped.append(String.format("%02X", (int) c));
        }
        return flipped.toString();
    }

    @Test
    public void crcRepairsOneFlippedBitAndDropsAFrameWithTwo() throws Exception {
        // One flipped bit must be repaired so the flight name still decodes; a second flip at bit
        // 60 must make the frame be dropped.
        Scheduler oneBit = decode(flip(IDENT, 45));
        assertEquals("AFR1234 ", new String(oneBit.getAviondetected(0).flight, 0, 8));
        assertEquals(0, decode(flip(flip(IDENT, 45), 60)).getNbAviondetected());
    }

    @Test
    public void positionNeedsAnEvenOddPairInOneLatitudeZone() throws Exception {
        aircraft located = decode(EVEN, ODD, VELOCITY).getAviondetected(0);
        assertEquals(43.65, located.lat, 1e-4);
        assertEquals(1.50, located.lon, 1e-4);
        assertEquals(5000, located.altitude);
        assertEquals(250, located.speed);
        assertEquals(45, located.track);
        // Positions from different latitude zones must leave lat at 0, while the altitude in the
        // same frames still counts.
        aircraft straddling = decode(EVEN_ZONE_42, ODD_ZONE_41).getAviondetected(0);
        assertEquals(0.0, straddling.lat, 0);
        assertEquals(5000, straddling.altitude);
    }

    @Test
    public void altitudesFromTheAC12AndAC13Fields() {
        Scheduler scheduler = new Scheduler(null, null);
        assertEquals(5000, scheduler.decodeAC12Field(chars(EVEN)));
        assertEquals(0, scheduler.decodeAC12Field(chars(flip(EVEN, 47))));  // Q bit clear
        assertEquals(7000, scheduler.decodeAC13Field(chars(DF4)));
        assertEquals(0, scheduler.decodeAC13Field(chars(flip(DF4, 25))));  // M bit set
        assertEquals(0, scheduler.decodeAC13Field(chars(flip(DF4, 27))));  // Q bit clear
    }

    @Test
    public void addressFromTheParityIsTakenFromItsFifthSightingInEachRun() throws Exception {
        // Four sightings of the address recovered from the parity add no aircraft; the fifth in
        // the same run adds it.
        assertEquals(0, decode(DF4, DF4, DF4, DF4).getNbAviondetected());
        Scheduler fifth = decode(DF4, DF4, DF4, DF4, DF4);
        assertEquals(1, fifth.getNbAviondetected());
        assertEquals("3944F1", new String(fifth.getAviondetected(0).hexaddr));
        assertEquals(7000, fifth.getAviondetected(0).altitude);

        // a stopped decoder still finishing its packet when the next one is made
        Scheduler stopped = new Scheduler(null, null);
        Scheduler next = new Scheduler(null, null);
        int[] address = {0x39, 0x44, 0xF1};
        // A sighting in one Scheduler must not count toward another: the fresh Scheduler rejects
        // the address the other one has just seen.
        stopped.checkAddr(address);
        assertFalse(next.checkAddr(address));
    }

    @Test
    public void fullTablePurgesAircraftUnseenFor20SecondsAndDropsTheNewcomer() throws Exception {
        // Only its checksum method is used.
        Scheduler checksum = new Scheduler(null, null);
        char[][] frames = new char[31][];
        for (int i = 0; i < frames.length; i++) {
            char[] frame = chars(IDENT);
            // Byte 3 is the last address byte, which gives 31 distinct aircraft; bytes 11 to 13
            // get a recomputed checksum so each frame stays valid.
            frame[3] = (char) i;
            int crc = checksum.modesChecksum(frame, 112);
            frame[11] = (char) (crc >> 16);
            frame[12] = (char) ((crc >> 8) & 0xFF);
            frame[13] = (char) (crc & 0xFF);
            frames[i] = frame;
        }
        // A run over no frames gives a finished Scheduler with an empty table.
        Scheduler scheduler = decode();
        for (int i = 0; i < 30; i++) {
            scheduler.useModesMessage(scheduler.decodeModesMessage(frames[i]), frames[i]);
        }
        assertEquals(30, scheduler.getNbAviondetected());
        for (int i = 0; i < 10; i++) {
            // Setting the first ten back 20000 ms makes them old enough to be purged once the
            // table of 30 is full.
            scheduler.getAviondetected(i).seen -= 20000;
        }
        // The newcomer triggers the purge of ten but is not added itself: 20 remain, and the first
        // survivor has address byte 10.
        scheduler.useModesMessage(scheduler.decodeModesMessage(frames[30]), frames[30]);
        assertEquals(20, scheduler.getNbAviondetected());
        assertEquals(10, scheduler.getAviondetected(0).addr & 0xFF);
        // Sent again with room now free, it becomes the 21st entry.
        scheduler.useModesMessage(scheduler.decodeModesMessage(frames[30]), frames[30]);
        assertEquals(30, scheduler.getAviondetected(20).addr & 0xFF);
    }
}
