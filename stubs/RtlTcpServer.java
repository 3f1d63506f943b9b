/*
 * Stand-in for the RTL2832U driver and its dongle, which are a device and a host program that
 * cannot run here. It is an rtl_tcp server on 127.0.0.1 (port 1234 unless a second argument says
 * otherwise): it sends the 12-byte header of an R820T tuner (type 5), prints each 5-byte command it
 * receives, and streams unsigned 8-bit I/Q at 2 samples per microsecond holding the Mode S frames of
 * a text file (one hex frame a line, '#' starts a comment), pulse-position modulated, one frame a
 * millisecond and the list again every 100 ms, between quiet stretches of low noise.
 *
 * Run: java stubs/RtlTcpServer.java <frames file> [port]
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class RtlTcpServer {

    private static final int TUNER_R820T = 5;
    private static final int GAIN_COUNT = 29;
    private static final int SAMPLES_PER_MS = 2000;
    private static final int CYCLE_MS = 100;
    private static final String[] COMMAND_NAMES = {"", "frequency", "sample rate", "gain mode", "gain",
            "frequency correction", "if gain", "test mode", "agc mode"};

    private final ServerSocket serverSocket;
    private final List<byte[]> frames;
    private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/RtlTcpServer.java <frames file> [port]");
            System.exit(2);
        }
        RtlTcpServer server = new RtlTcpServer(readFrames(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 1234);
        System.out.println("rtl_tcp stand-in listening on 127.0.0.1:" + server.serverSocket.getLocalPort());
        server.start().join();
    }

    public static List<byte[]> readFrames(String file) throws IOException {
        List<byte[]> frames = new ArrayList<byte[]>();
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.US_ASCII)) {
            String hex = line.replaceAll("#.*", "").trim();
            if (!hex.isEmpty()) {
                frames.add(hexToBytes(hex));
            }
        }
        return frames;
    }

    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public RtlTcpServer(List<byte[]> frames, int port) throws IOException {
        this.frames = frames;
        serverSocket = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
    }

    /** The commands received so far, as "name value" lines. */
    public List<String> getCommands() {
        synchronized (commands) {
            return new ArrayList<String>(commands);
        }
    }

    /** How many clients are connected. */
    public int getClientCount() {
        return clients.size();
    }

    public Thread start() {
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket client = serverSocket.accept();
                        clients.add(client);
                        System.out.println("rtl_tcp stand-in: client " + client.getRemoteSocketAddress());
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                readCommands(client);
                            }
                        }, "rtl_tcp stand-in commands").start();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                stream(client);
                            }
                        }, "rtl_tcp stand-in stream").start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }, "rtl_tcp stand-in");
        acceptor.start();
        return acceptor;
    }

    public void stop() throws IOException {
        serverSocket.close();
        synchronized (clients) {
            for (Socket client : new ArrayList<Socket>(clients)) {
                client.close();
            }
        }
    }

    private void readCommands(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            while (true) {
                int command = in.readUnsignedByte();
                long value = in.readInt() & 0xFFFFFFFFL;
                String name = command < COMMAND_NAMES.length ? COMMAND_NAMES[command] : "command " + command;
                String line = name + " " + (command == 5 || command == 4 ? (int) value : value);
                commands.add(line);
                System.out.println("rtl_tcp stand-in: " + line);
            }
        } catch (IOException e) {
            clients.remove(client);
            System.out.println("rtl_tcp stand-in: client gone");
        }
    }

    private void stream(Socket client) {
        Random random = new Random();
        byte[] cycle = new byte[2 * SAMPLES_PER_MS * CYCLE_MS];
        for (int i = 0; i < cycle.length; i++) {
            cycle[i] = (byte) (126 + random.nextInt(3));
        }
        for (int f = 0; f < frames.size() && f < CYCLE_MS; f++) {
            modulate(frames.get(f), cycle, 2 * (f * SAMPLES_PER_MS + 100));
        }
        try {
            OutputStream out = client.getOutputStream();
            DataOutputStream header = new DataOutputStream(out);
            header.write("RTL0".getBytes(StandardCharsets.US_ASCII));
            header.writeInt(TUNER_R820T);
            header.writeInt(GAIN_COUNT);
            long start = System.nanoTime();
            for (long sent = 0; ; sent++) {
                out.write(cycle);
                // Keeps to real time: one cycle every CYCLE_MS.
                long late = (sent + 1) * CYCLE_MS * 1000000L - (System.nanoTime() - start);
                if (late > 0) {
                    try {
                        Thread.sleep(late / 1000000L);
                    } catch (InterruptedException e) {
                        // interrupts of the host's threads do not stop the stream
                    }
                }
            }
        } catch (IOException e) {
            // client gone
        }
    }

    /**
     * Writes the frame at byte offset at of the I/Q buffer: the preamble's pulses at 0, 1, 3.5 and
     * 4.5 us, then each bit as a pulse in the first (1) or second (0) half of its microsecond.
     */
    public static void modulate(byte[] frame, byte[] iq, int at) {
        int[] preamble = {0, 2, 7, 9};
        for (int sample : preamble) {
            pulse(iq, at + 2 * sample);
        }
        for (int bit = 0; bit < frame.length * 8; bit++) {
            boolean one = (frame[bit / 8] >> (7 - bit % 8) & 1) == 1;
            pulse(iq, at + 2 * (16 + 2 * bit + (one ? 0 : 1)));
        }
    }

    private static void pulse(byte[] iq, int index) {
        iq[index] = (byte) 220;
        iq[index + 1] = (byte) 180;
    }
}
