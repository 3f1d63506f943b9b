/*
 * Connects to an rtl_tcp server over TCP, checks its header, and streams fixed-size packets of
 * unsigned 8-bit I/Q bytes to a consumer, which turns them into scaled complex samples and can
 * shift them in frequency. open starts a thread that retries the connection until a deadline, then
 * sends the commands that setters queued while closed. Setters clamp or round their values and
 * either queue a 5-byte command or send it on a single-thread executor. startSampling runs a
 * reader thread that fills buffers recycled through returnQueue into queue; getPacket takes from
 * queue, returnPacket refills returnQueue, and stopSampling drains one into the other.
 */
package com.melviren;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * I/Q source of an RTL2832U dongle, read through the rtl_tcp server that its driver starts. The
 * server sends a 12-byte header ("RTL0", tuner type, gain count), takes 5-byte commands (one byte
 * of command, four of value, big-endian) and streams unsigned 8-bit I/Q pairs.
 */
public class RtlsdrSource implements IQSourceInterface {

    private static final String LOGTAG = "RtlsdrSource";

    // rtl_tcp commands
    private static final int CMD_SET_FREQUENCY = 0x01;
    /**
     * Each code becomes the first byte of the 5-byte command built in sendCommand.
     */
    private static final int CMD_SET_SAMPLE_RATE = 0x02;
    private static final int CMD_SET_GAIN_MODE = 0x03;
    private static final int CMD_SET_GAIN = 0x04;
    private static final int CMD_SET_FREQ_CORRECTION = 0x05;
    private static final int CMD_SET_AGC_MODE = 0x08;

    // The driver app may still be starting its server: connecting is tried for this long.
    private static final int CONNECT_TIMEOUT_MS = 5000;
    /**
     * Bounds both queues: once 20 filled packets wait unread, the reader drops each new one back
     * into the recycle queue.
     */
    private static final int QUEUE_SIZE = 20;

    /**
     * Kept in ascending order: setSampleRate binary-searches it, the next-lower and next-higher
     * lookups scan it in order, and its first and last entries are the minimum and maximum rates.
     */
    private static final int[] SUPPORTED_SAMPLE_RATES = {250000, 1024000, 1536000, 1800000, 1920000,
            2000000, 2048000, 2400000, 2560000, 2800000, 3200000};
    // Frequency range by tuner type (0 unknown, 1 E4000, 2 FC0012, 3 FC0013, 4 FC2580, 5 R820T, 6 R828D)
    private static final long[] MIN_FREQUENCY = {24000000L, 52000000L, 22000000L, 22000000L, 146000000L, 24000000L, 24000000L};
    /**
     * Indexed by tunerIndex(), so both tables need one entry per tuner type listed above and the
     * same length.
     */
    private static final long[] MAX_FREQUENCY = {1766000000L, 2200000000L, 948600000L, 1100000000L, 924000000L, 1766000000L, 1766000000L};

    private final String ip;
    private final int port;
    /**
     * Socket and streams are set together under the object's lock by the open thread once the
     * header has been read, and stay null until then.
     */
    private Socket socket = null;
    private DataInputStream inputStream = null;
    private OutputStream outputStream = null;
    /**
     * Written by the open thread and close, read by the setters, the executor and the reader;
     * volatile so each thread sees a change without locking.
     */
    private volatile boolean open = false;
    /**
     * Loop condition of the reader thread; stopSampling clears it to end the loop.
     */
    private volatile boolean sampling = false;
    private Thread readerThread = null;
    /**
     * Taken from the server header; it stays 0 until open has read it, so frequencies set earlier
     * are clamped to the unknown-tuner row.
     */
    private int tunerType = 0;
    /**
     * Last values set, kept even while closed; mixPacketIntoSamplePacket divides by sampleRate, so
     * a rate must be set before mixing.
     */
    private long frequency = 0;
    private int sampleRate = 0;
    /**
     * Only logged by close.
     */
    private int exitCode = 0;
    /**
     * Oscillator phase in radians, kept between calls of mixPacketIntoSamplePacket so that
     * consecutive packets join without a jump.
     */
    private double mixPhase = 0;

    // Commands given before the source is open, sent once it is.
    private final Map<Integer, Integer> pendingCommands = new LinkedHashMap<Integer, Integer>();
    private final ArrayBlockingQueue<byte[]> queue = new ArrayBlockingQueue<byte[]>(QUEUE_SIZE);
    /**
     * Buffers handed back by returnPacket or dropped by the reader, reused so that the reader only
     * allocates when none waits.
     */
    private final ArrayBlockingQueue<byte[]> returnQueue = new ArrayBlockingQueue<byte[]>(QUEUE_SIZE);
    // Commands go out on a thread of their own, since setters are also called on the UI thread.
    private final ExecutorService commandSender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "rtl_tcp commands");
            // A daemon thread, so a command still waiting does not keep the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Only stores the address; nothing connects until open.
     */
    public RtlsdrSource(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    @Override
    public String getName() {
        return "RTL-SDR " + ip + ":" + port;
    }

    /**
     * Types 1 to 6 select their own row of the frequency tables, and 0 or any other value selects
     * row 0: type 5 gives 24 MHz to 1766 MHz, type 9 falls back to row 0.
     */
    private int tunerIndex() {
        return (tunerType > 0 && tunerType < MIN_FREQUENCY.length) ? tunerType : 0;
    }

    @Override
    public long getMinFrequency() {
        return MIN_FREQUENCY[tunerIndex()];
    }

    @Override
    public long getMaxFrequency() {
        return MAX_FREQUENCY[tunerIndex()];
    }

    @Override
    public long getFrequency() {
        return frequency;
    }

    @Override
    public void setFrequency(long freq) {
        // With tuner type 3, a request for 1200000000 becomes 1100000000. The int cast keeps the
        // low 32 bits, which sendCommand writes unchanged, so 2200000000 still goes out as its
        // unsigned 32-bit value.
        frequency = Math.max(getMinFrequency(), Math.min(getMaxFrequency(), freq));
        sendCommand(CMD_SET_FREQUENCY, (int) frequency);
    }

    @Override
    public int getMinSampleRate() {
        return SUPPORTED_SAMPLE_RATES[0];
    }

    @Override
    public int getMaxSampleRate() {
        return SUPPORTED_SAMPLE_RATES[SUPPORTED_SAMPLE_RATES.length - 1];
    }

    @Override
    public int[] getSupportedSampleRates() {
        return SUPPORTED_SAMPLE_RATES;
    }

    @Override
    public int getNextLowerOptimalSampleRate(int lowerThanSampleRate) {
        // Keeps the last table rate below the bound, or the minimum when none is below: 2000000
        // gives 1920000, and 250000 gives 250000.
        int result = getMinSampleRate();
        for (int rate : SUPPORTED_SAMPLE_RATES) {
            if (rate < lowerThanSampleRate) {
                result = rate;
            }
        }
        return result;
    }

    @Override
    public int getNextHigherOptimalSampleRate(int higherThanSampleRate) {
        // First table rate above the bound, or the maximum when none is: 2000000 gives 2048000,
        // and 3200000 gives 3200000.
        for (int rate : SUPPORTED_SAMPLE_RATES) {
            if (rate > higherThanSampleRate) {
                return rate;
            }
        }
        return getMaxSampleRate();
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public void setSampleRate(int rate) {
        int chosen = rate;
        // A rate not in the table snaps to the nearer neighbour, and a tie goes to the lower one.
        // 2224000 lies 176000 from both 2048000 and 2400000, so 2048000 is chosen; 2300000 goes to
        // 2400000.
        if (Arrays.binarySearch(SUPPORTED_SAMPLE_RATES, rate) < 0) {
            int lower = getNextLowerOptimalSampleRate(rate);
            int higher = getNextHigherOptimalSampleRate(rate);
            chosen = (Math.abs(rate - lower) <= Math.abs(higher - rate)) ? lower : higher;
        }
        sampleRate = chosen;
        sendCommand(CMD_SET_SAMPLE_RATE, sampleRate);
    }

    @Override
    public void setFrequencyCorrection(int ppm) {
        // A negative ppm goes out in two's complement through the same four value bytes.
        sendCommand(CMD_SET_FREQ_CORRECTION, ppm);
    }

    public void setAutomaticGainControl(boolean enable) {
        sendCommand(CMD_SET_AGC_MODE, enable ? 1 : 0);
    }

    public void setManualGain(boolean enable) {
        sendCommand(CMD_SET_GAIN_MODE, enable ? 1 : 0);
    }

    /** Gain in tenths of dB. */
    public void setGain(int gain) {
        sendCommand(CMD_SET_GAIN, gain);
    }

    public int getTunerType() {
        return tunerType;
    }

    @Override
    public void setExit(int exitCode) {
        this.exitCode = exitCode;
    }

    /**
     * Shares its lock with the open thread's publishing block. A command given while the
     * connection completes therefore either lands in pendingCommands before they are flushed or is
     * sent after open is set. While closed, a later value for the same command replaces the
     * earlier one, and the LinkedHashMap keeps the command's first position.
     */
    private synchronized void sendCommand(final int command, final int value) {
        if (!open) {
            pendingCommands.put(command, value);
            return;
        }
        // The stream is read now because the task runs later on the executor thread.
        final OutputStream out = outputStream;
        commandSender.execute(new Runnable() {
            @Override
            public void run() {
                // Big-endian value after the command byte: command 1 with value 100000000
                // (0x05F5E100) gives the bytes 01 05 F5 E1 00.
                byte[] buffer = {(byte) command, (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
                try {
                    out.write(buffer);
                    out.flush();
                } catch (IOException e) {
                    Log.e(LOGTAG, "sendCommand: command " + command + " not sent: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public boolean open(Context driverInstanceContext, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each try waits up to 1 s to connect, with 200 ms between tries; failures keep
                // retrying until 5 s after the first try, and only then is an error reported.
                long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
                while (true) {
                    // A fresh socket is used for each try; a failed one is closed in the catch.
                    Socket newSocket = new Socket();
                    try {
                        newSocket.connect(new InetSocketAddress(ip, port), 1000);
                        newSocket.setTcpNoDelay(true);
                        DataInputStream input = new DataInputStream(newSocket.getInputStream());
                        byte[] magic = new byte[4];
                        // If the server closes before 4 bytes arrive, readFully throws
                        // EOFException, an IOException, which leads to another try.
                        input.readFully(magic);
                        // A wrong magic reports an error at once without retrying.
                        if (!"RTL0".equals(new String(magic, "US-ASCII"))) {
                            newSocket.close();
                            callback.onIQSourceError(RtlsdrSource.this, "No rtl_tcp header from " + ip + ":" + port);
                            return;
                        }
                        // The other 8 header bytes are two big-endian ints read by readInt; the
                        // gain count is only logged.
                        tunerType = input.readInt();
                        int gainCount = input.readInt();
                        Log.i(LOGTAG, "open: tuner type " + tunerType + ", " + gainCount + " gains");
                        synchronized (RtlsdrSource.this) {
                            socket = newSocket;
                            inputStream = input;
                            outputStream = newSocket.getOutputStream();
                            // open is set before the flush, so each nested sendCommand call (same
                            // lock, reentrant) sends its command instead of putting it back into
                            // the map being iterated.
                            open = true;
                            for (Map.Entry<Integer, Integer> entry : pendingCommands.entrySet()) {
                                sendCommand(entry.getKey(), entry.getValue());
                            }
                            pendingCommands.clear();
                        }
                        callback.onIQSourceReady(RtlsdrSource.this);
                        return;
                    } catch (IOException e) {
                        try {
                            newSocket.close();
                        } catch (IOException ignored) {
                        }
                        if (System.currentTimeMillis() > deadline) {
                            callback.onIQSourceError(RtlsdrSource.this, "Cannot connect to rtl_tcp on " + ip + ":" + port + ": " + e.getMessage());
                            return;
                        }
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        callback.onIQSourceError(RtlsdrSource.this, "Connection to rtl_tcp interrupted");
                        return;
                    }
                }
            }
        }, "rtl_tcp open").start();
        return true;
    }

    @Override
    public boolean close() {
        // A second call, or a call before open succeeded, returns false and does nothing.
        if (!open) {
            return false;
        }
        // open is cleared first so setters queue commands instead of writing to the closing
        // socket. Closing the socket after stopSampling also ends a reader still blocked in
        // readFully, which then leaves on the IOException.
        open = false;
        stopSampling();
        Log.i(LOGTAG, "close: exit code " + exitCode);
        try {
            socket.close();
        } catch (IOException e) {
            Log.e(LOGTAG, "close: " + e.getMessage());
        }
        return true;
    }

    @Override
    public int getPacketSize() {
        return DisplayActivity.BUFF_SIZE;
    }

    @Override
    public byte[] getPacket(int timeout) {
        try {
            // Returns null when nothing arrives within timeout ms or the wait is interrupted; each
            // packet taken should come back through returnPacket to be reused.
            return queue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    @Override
    public void returnPacket(byte[] packet) {
        // offer discards the buffer if the recycle queue is already full.
        returnQueue.offer(packet);
    }

    @Override
    public synchronized void startSampling() {
        // Does nothing if a reader is already running or the source is not open; synchronized with
        // stopSampling's handover of readerThread.
        if (sampling || !open) {
            return;
        }
        sampling = true;
        final DataInputStream input = inputStream;
        readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (sampling) {
                    // A recycled buffer is reused when one waits, otherwise one of getPacketSize
                    // bytes is allocated. readFully fills the whole buffer or throws, so no queued
                    // packet is partly filled.
                    byte[] packet = returnQueue.poll();
                    if (packet == null) {
                        packet = new byte[getPacketSize()];
                    }
                    try {
                        input.readFully(packet);
                    } catch (IOException e) {
                        Log.e(LOGTAG, "startSampling: connection ended: " + e.getMessage());
                        break;
                    }
                    // When the decoder lags behind, the packet is dropped.
                    if (!queue.offer(packet)) {
                        returnQueue.offer(packet);
                    }
                }
                sampling = false;
            }
        }, "rtl_tcp reader");
        readerThread.start();
    }

    @Override
    public void stopSampling() {
        Thread reader;
        synchronized (this) {
            sampling = false;
            reader = readerThread;
            readerThread = null;
        }
        // The join happens outside the lock and lasts at most 1 s; a reader blocked in readFully
        // can outlive it until close shuts the socket. The reader itself is never joined.
        if (reader != null && reader != Thread.currentThread()) {
            try {
                reader.join(1000);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller still sees the interruption.
                Thread.currentThread().interrupt();
            }
        }
        byte[] packet;
        // Unread packets go back to the recycle pool, so a later getPacket does not hand out
        // samples from before the stop.
        while ((packet = queue.poll()) != null) {
            returnQueue.offer(packet);
        }
    }

    @Override
    public int fillPacketIntoSamplePacket(byte[] data, SamplePacket sp) {
        double[] re = sp.getRe();
        double[] im = sp.getIm();
        int start = sp.size();
        int count = Math.min(data.length / 2, sp.capacity() - start);
        for (int i = 0; i < count; i++) {
            re[start + i] = ((data[2 * i] & 0xFF) - 127.5) / 127.5;
            im[start + i] = ((data[2 * i + 1] & 0xFF) - 127.5) / 127.5;
        }
        sp.setSize(start + count);
        return count;
    }

    @Override
    public int mixPacketIntoSamplePacket(byte[] data, SamplePacket sp, long currentFrequency) {
        // start is read before the fill so that only the new samples are rotated.
        int start = sp.size();
        int count = fillPacketIntoSamplePacket(data, sp);
        double[] re = sp.getRe();
        double[] im = sp.getIm();
        // Shifts the signal at currentFrequency down to 0 Hz; the phase runs on across packets.
        double step = -2 * Math.PI * (currentFrequency - frequency) / sampleRate;
        for (int i = start; i < start + count; i++) {
            double cos = Math.cos(mixPhase);
            double sin = Math.sin(mixPhase);
            double sampleRe = re[i];
            // Complex multiplication by cos + i·sin; sampleRe keeps the old real part, which the
            // imaginary line still needs after re[i] is overwritten.
            re[i] = sampleRe * cos - im[i] * sin;
            im[i] = sampleRe * sin + im[i] * cos;
            // Java's % keeps the sign of its left operand, so the phase stays within (-2π, 2π)
            // instead of growing with every sample.
            mixPhase = (mixPhase + step) % (2 * Math.PI);
        }
        return count;
    }
}
