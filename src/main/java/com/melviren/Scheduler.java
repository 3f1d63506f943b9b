package com.melviren;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;

public class Scheduler extends Thread {

    private static final String LOGTAG = "Scheduler";

    private static final int MAX_ADDRESS = 100;
    private static final int MAX_AVIONS_DETECTED = 30;
    private static final int MODES_PREAMBLE_US = 8;
    private static final int MODES_LONG_MSG_BITS = 112;
    private static final int MODES_SHORT_MSG_BITS = 56;
    private static final int MODES_LONG_MSG_BYTES = MODES_LONG_MSG_BITS / 8;
    private static final int MODES_SHORT_MSG_BYTES = MODES_SHORT_MSG_BITS / 8;
    private static final int MODES_FULL_LEN = (MODES_PREAMBLE_US + MODES_LONG_MSG_BITS);
    /**
     * 120 us per frame at two samples per microsecond gives 240 samples.
     */
    private static final int MODES_FULL_LEN_X2 = 2 * (MODES_PREAMBLE_US + MODES_LONG_MSG_BITS);

    private static final int MODES_UNIT_METERS = 1;
    private static final int MODES_UNIT_FEET = 0;

    private static String texte_affiche = "";

    // Variables pour l'algorithme de decodage
    private static int[] maglut = new int[129*129];
    /**
     * The first MODES_FULL_LEN_X2 (240) entries hold the last samples of the previous packet,
     * which the end of DetectModeS copies there. A frame that straddles two packets is therefore
     * still seen whole. New samples are written after them, so a packet of data_len bytes needs
     * data_len/2 <= 131072. This buffer, maglut and the message counter are static and shared by
     * every Scheduler instance; the aircraft and address counts belong to each, as their tables do.
     */
    private static int[] mag = new int[131072 + MODES_FULL_LEN_X2];
    private static int good_message = 0;
    private int nbAvionDetected = 0;
    private int nbAddrDetected = 0;

    private IQSourceInterface source = null;
    private boolean stopRequested = true;

    private BufferedOutputStream bufferedOutputStream = null;
    private boolean stopRecording = false;

    Context context;

    private aircraft avionDetected[] = new aircraft[MAX_AVIONS_DETECTED];
    private tableAddress tableAddr[] = new tableAddress[MAX_ADDRESS];
    private boolean tacheOptimisationTableEnCours = false;
    private boolean initMagLut = false;

    // Table CRC pour les messages  long
    private static final int modes_checksum_table[] = {
    0, 16774153, 7195, 16771090, 14390, 16763967, 9261, 16764964,
    28780, 16745573, 27767, 16750718, 18522, 16759891, 21569, 16752712,
    57560, 16717009, 64707, 16713930, 55534, 16723175, 50421, 16724220,
    37044, 16737469, 36015, 16742566, 43138, 16735371, 46233, 16728208,
    115120, 16659897, 122283, 16656802, 129414, 16649615, 124317, 16650644,
    111068, 16664021, 110023, 16669134, 100842, 16678371, 103921, 16671224,
    74088, 16700769, 81267, 16697722, 72030, 16706903, 66885, 16707916,
    86276, 16688397, 85279, 16693526, 92466, 16686395, 95529, 16679200,
    230240, 16545641, 237435, 16542578, 244566, 16535391, 239437, 16536388,
    258828, 16516869, 257815, 16522014, 248634, 16531251, 251681, 16524072,
    222136, 16553905, 229283, 16550826, 220046, 16560007, 214933, 16561052,
    201684, 16574429, 200655, 16579526, 207842, 16572395, 210937, 16565232,
    148176, 16627417, 155339, 16624322, 162534, 16617199, 157437, 16618228,
    144060, 16631477, 143015, 16636590, 133770, 16645763, 136849, 16638616,
    172552, 16602625, 179731, 16599578, 170558, 16608823, 165413, 16609836,
    184932, 16590445, 183935, 16595574, 191058, 16588379, 194121, 16581184,
    460480, 16315081, 465627, 16314066, 474870, 16304895, 467693, 16307940,
    489132, 16286373, 486071, 16293566, 478874, 16300691, 479873, 16295560,
    517656, 16257553, 522755, 16256522, 515630, 16263719, 508469, 16266812,
    497268, 16278141, 494191, 16285286, 503362, 16276043, 504409, 16270928,
    444272, 16331641, 449387, 16330594, 458566, 16321359, 451421, 16324436,
    440092, 16335637, 436999, 16342798, 429866, 16349987, 430897, 16344888,
    403368, 16372641, 408499, 16371642, 401310, 16378775, 394117, 16381836,
    415684, 16360397, 412639, 16367574, 421874, 16358395, 422889, 16353248,
    296352, 16478633, 301499, 16477618, 310678, 16468383, 303501, 16471428,
    325068, 16449989, 322007, 16457182, 314874, 16464371, 315873, 16459240,
    288120, 16486769, 293219, 16485738, 286030, 16492871, 278869, 16495964,
    267540, 16507165, 264463, 16514310, 273698, 16505131, 274745, 16500016,
    345104, 16429081, 350219, 16428034, 359462, 16418863, 352317, 16421940,
    341116, 16433269, 338023, 16440430, 330826, 16447555, 331857, 16442456,
    369864, 16404673, 374995, 16403674, 367870, 16410871, 360677, 16413932,
    382116, 16392365, 379071, 16399542, 388242, 16390299, 389257, 16385152
    };

    /**
     * Constructeur de la classe
     *
     * @param source Source d'echantillons IQ a utiliser
     * @param context Contexte générique de l'application
     */
    public Scheduler(IQSourceInterface source, Context context) {
        this.source = source;
        this.context = context;
    }

    /**
     * Arret du Scheduler
     */
    public void stopScheduler() {
        // The loop checks the flag only between packets, so the current packet is still decoded.
        stopRequested = true;
        source.stopSampling();
    }

    /**
     * Demarrage du thread de traitement
     */
    @Override
    public void start() {
        // stopRequested is cleared first so run does not exit at once, and maglut is filled before
        // any packet is decoded. A Thread starts only once, so a second start throws.
        stopRequested = false;
        if (!initMagLut) {
            maglutInit();
        }
        source.startSampling();
        super.start();
    }

    /**
     * Accesseur sur l'etat du Thread de decodage
     *
     * @return true si la boucle est en marche, sinon false
     */
    public boolean isRunning() {
        return !stopRequested;
    }

    /**
     * Accesseur sur l'avion detecte
     *
     * @param i Indice de l'avion etudie
     *
     * @return L'avion etudie sinon null si l'avion n'existe pas
     */
    public aircraft getAviondetected(int i)
    {
        // Only the first nbAvionDetected entries are live.
        if(i < nbAvionDetected) {
            return avionDetected[i];
        }

        return null;
    }

    /**
     * Accesseur sur le nombre d'avions detectes
     *
     * @return le nombre d'avions detectes
     */
    public int getNbAviondetected()
    {
        return nbAvionDetected;
    }

    /**
     * Arret du mode d'enregistrement
     */
    public void stopRecording() {
        stopRecording = true;
    }

    /**
     * Demarrage du mode d'enregistrement
     *
     * @param bufferedOutputStream Flux d'ecriture
     */
    public void startRecording(BufferedOutputStream bufferedOutputStream) {
        stopRecording = false;
        this.bufferedOutputStream = bufferedOutputStream;
        Log.i(LOGTAG, "startRecording: Recording started.");
    }

    public boolean isRecording() {
        // This stays true after stopRecording() until run closes the stream.
        return (bufferedOutputStream != null);
    }

    @Override
    public void run() {

        Log.i(LOGTAG, "Scheduler started. (Thread: " + getName() + ")");
        int data_len = source.getPacketSize();
        byte[] packet;

        // The aircraft count restarts with each run, but the address table does not.
        nbAvionDetected = 0;

        while (!stopRequested) {

            // A null packet ends the loop and stops sampling.
            packet = source.getPacket(1000);

            if (packet == null) {
                Log.e(LOGTAG, "run: No more packets from source. Shutting down...");
                stopScheduler();
                break;
            }

            // The raw packet is written before decoding. A write error ends only the recording,
            // not the decoding.
            if(bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.write(packet, 0, source.getPacketSize());
                } catch (IOException e) {
                    Log.e(LOGTAG, "run: Error while writing to output stream (recording): " + e.getMessage());
                    stopRecording();
                }

                // The stream is closed on this thread, so stopRecording takes effect on the next
                // packet.
                if(stopRecording) {
                    try {
                        bufferedOutputStream.close();
                    } catch (IOException e) {
                        Log.e(LOGTAG, "run: Error while closing output stream (recording): " + e.getMessage());
                    }
                    bufferedOutputStream = null;
                    Log.i(LOGTAG, "run: Recording stopped.");
                }
            }

            // data_len must be even and at most the packet length; each I/Q pair gives one
            // magnitude sample.
            for (int j = 0; j < data_len; j += 2) {

                int i1 = (packet[j] & 0x000000FF) - 127;
                int q = (packet[j + 1] & 0x000000FF) - 127;

                if (i1 < 0) {
                    i1 = -i1;
                }
                if (q < 0) {
                    q = -q;
                }

                mag[j / 2 + MODES_FULL_LEN_X2] = maglut[i1*129+q];
            }

            // The length includes the 240 carried-over samples at the front.
            DetectModeS(mag, data_len/2 + MODES_FULL_LEN_X2);

            // The packet goes back to the source here, so it must not be read afterwards.
            source.returnPacket(packet);

        }

        // This also covers the break on a null packet, so isRunning turns false however the loop
        // ends.
        stopRequested = true;
        if(bufferedOutputStream != null) {
            try {
                bufferedOutputStream.close();
            } catch (IOException e) {
                Log.e(LOGTAG, "run: Error while closing output stream (cleanup)(recording): " + e.getMessage());
            }
            bufferedOutputStream = null;
        }

        Log.i(LOGTAG, "Scheduler stopped. (Thread: " + getName() + ")");
    }

    /**
     * Construit le tableau de conversion amplitude
     */
    public void maglutInit()
    {
        int i, q;


        for (i = 0; i <= 128; i++) {
            for (q = 0; q <= 128; q++) {
                // The magnitude is scaled by 360 to keep it an integer. The largest entry, for i =
                // q = 128, is about 181.02 * 360 = 65168. For example, i = 3 and q = 4 give 5 *
                // 360 = 1800. The thresholds in DetectModeS are on this scale.
                maglut[i*129+q] = (int) (Math.sqrt(i*i + q*q) * 360.0);
            }
        }
        initMagLut = true;
    }

    /**
     * Boucle de decodage
     *
     * @param m Amplitude du signal
     * @param mlen Longueur du signal
     */
    public void DetectModeS(int[] m, int mlen)
    {
        // Both arrays are reused for every candidate, and the decoded message keeps a reference to
        // msg (mm.msg). Its contents are valid only until the next candidate is assembled, and
        // useModesMessage runs before that.
        char bits[] = new char[MODES_LONG_MSG_BITS];
        char msg[] = new char[MODES_LONG_MSG_BYTES];
        int j;

        // The loop stops 240 samples before mlen, so the highest index read (j + 239) stays inside
        // the data. Those last 240 samples are scanned on the next call, after being moved to the
        // front.
        for (j = 0; j < mlen - MODES_FULL_LEN_X2; j++) {
            int low, high, delta, i, errors;
            boolean test = false;


            // There are two samples per microsecond. The preamble pulses sit at samples 0, 2, 7
            // and 9 (0, 1, 3.5 and 4.5 us), so each must stand above its neighbours, and samples 3
            // to 6 must stay below sample 0.
            test = (m[j] > m[j+1]) &&
                   (m[j+1] < m[j+2]) &&
                   (m[j+2] > m[j+3]) &&
                   (m[j+3] < m[j]) &&
                   (m[j+4] < m[j]) &&
                   (m[j+5] < m[j]) &&
                   (m[j+6] < m[j]) &&
                   (m[j+7] > m[j+8]) &&
                   (m[j+8] < m[j+9]) &&
                   (m[j+9] > m[j+6]);

            if (!test)
                continue;

            // high is two thirds of the mean of the four pulse peaks (sum/6). The quiet samples 4,
            // 5 and 11 to 14 must all stay below it.
            high = (m[j] + m[j+2] + m[j+7] + m[j+9]) / 6;
            if (m[j+4] >= high ||
                m[j+5] >= high)
                continue;

            if (m[j+11] >= high ||
                m[j+12] >= high ||
                m[j+13] >= high ||
                m[j+14] >= high)
                continue;

            errors = 0;
            // Data starts at sample 16, after 8 us of preamble. Each bit is a pair of samples:
            // energy in the first half means 1 and in the second half means 0. When the halves
            // differ by less than 256, the bit is taken to equal the previous one. The first bit
            // has no previous one, so it always goes through the comparisons. A tie is marked 2
            // and counts as an error only inside the first 56 bits.
            for (i = 0; i < MODES_LONG_MSG_BITS*2; i+=2) {
                low = m[j+i+MODES_PREAMBLE_US*2];
                high = m[j+i+MODES_PREAMBLE_US*2+1];
                delta = low - high;
                if (delta < 0) delta = -delta;

                if (i > 0 && delta < 256) {
                    bits[i/2] = bits[i/2-1];
                } else if (low == high) {
                    bits[i/2] = 2;
                    if (i < MODES_SHORT_MSG_BITS*2) {
                        errors++;
                    }
                } else if (low > high) {
                    bits[i/2] = 1;
                } else {
                    bits[i/2] = 0;
                }
            }

            for (i = 0; i < MODES_LONG_MSG_BITS; i += 8) {
                msg[i/8] = (char) (
                    bits[i] << 7 |
                    bits[i+1] << 6 |
                    bits[i+2] << 5 |
                    bits[i+3] << 4 |
                    bits[i+4] << 3 |
                    bits[i+5] << 2 |
                    bits[i+6] << 1 |
                    bits[i+7]);
            }

            // The top 5 bits of byte 0 are the downlink format. msglen is 14 bytes for formats 16,
            // 17, 19, 20 and 21 and 7 bytes otherwise.
            int msgtype = msg[0] >> 3;
            int msglen = modesMessageLenByType(msgtype)/8;

            delta = 0;
            for (i = 0; i < msglen*8*2; i += 2) {
                delta += Math.abs(m[j+i+MODES_PREAMBLE_US*2] - m[j+i+MODES_PREAMBLE_US*2+1]);
            }
            // The sum covers msglen*8 bits but is divided by msglen*4, half the bit count, so
            // delta is twice the mean per-bit difference. Example for a short frame: a sum of
            // 40000 over 56 bits gives 40000/28 = 1428, which is below 2550 and is rejected.
            delta = delta/(msglen*4);
            if (delta < 10*255) continue;
            if (errors != 0) continue;

            if ( msgtype != 0 && // Short air-air surveillance
                 msgtype != 4 && // Surveillance, altitude reply
                 msgtype != 5 && // Surveillance, identity reply
                 msgtype != 16 && // Long Air-Air survillance
                 msgtype != 20 && // Comm-A, altitude request
                 msgtype != 21 && // Comm-A, identify request
                 msgtype != 24 && // Comm-C ELM
                 msgtype != 17) // ADS-B
                continue;

            modesMessage mm = decodeModesMessage(msg);
            if (mm == null) continue;
            if (mm.crcok != 1) continue;

            // Skip this message if we are sure it's fine.
            j += (MODES_PREAMBLE_US+(msglen*8))*2;
            good_message++;

            useModesMessage(mm, msg);
        }

        // Move the magnitude data that we didn't look at, so
        // we don't need to rescan them for the next iteration.
        System.arraycopy(m, mlen - MODES_FULL_LEN_X2, mag, 0, MODES_FULL_LEN_X2);
    }

    public int modesMessageLenByType(int type)
    {
        // Only these five formats are 112 bits long; every other format, DF24 included, is treated
        // as 56 bits.
        if (type == 16 || type == 17 ||
            type == 19 || type == 20 ||
            type == 21)
            return MODES_LONG_MSG_BITS;
        else
            return MODES_SHORT_MSG_BITS;
    }

    public modesMessage decodeModesMessage(char msg[])
    {
        modesMessage mm = new modesMessage();
        int crc2; // Client-computed checksum
        // 64 characters, one per 6-bit value, so every index built below (0..63) is in range.
        char[] ais_charset = "?ABCDEFGHIJKLMNOPQRSTUVWXYZ????? ???????????????0123456789??????".toCharArray();

        mm.msg = msg;
        mm.msgtype = msg[0] >> 3;
        mm.msgbits = modesMessageLenByType(mm.msgtype);
        mm.crc = msg[mm.msgbits/8-3] << 16 | msg[mm.msgbits/8-2] << 8 | msg[mm.msgbits/8-1];
        crc2 = modesChecksum(msg, mm.msgbits);

        mm.errorbit = -1;
        mm.crcok = 0;

        if (mm.msgtype == 17) {
            if (mm.crc == crc2) {
                mm.crcok = 1;
            } else {
                // Only DF17 is corrected. Each bit is flipped in turn on a copy until the checksum
                // matches, and a message with no single-bit fix is dropped.
                int jbit = fixSingleBitErrors(msg, mm.msgbits);

                if (jbit == -1) {
                    return null;
                } else {
                    // The correction is applied to msg itself, which is the caller's buffer. The
                    // fields decoded below use the corrected bits, while mm.crc keeps the received
                    // parity.
                    int j = jbit/8;
                    int bitmask = 1 << (7-(jbit%8));
                    msg[j] ^= bitmask;
                    mm.crcok = 1;
                }
            }
        } else if (mm.msgtype == 0 ||  // Short air-air surveillance
                   mm.msgtype == 4 ||  // Surveillance, altitude reply
                   mm.msgtype == 5 ||  // Surveillance, identity reply
                   mm.msgtype == 16 || // Long Air-Air survillance
                   mm.msgtype == 20 || // Comm-A, altitude request
                   mm.msgtype == 21 || // Comm-A, identity request
                   mm.msgtype == 24) { // Comm-C ELM
            // For these formats the 24-bit parity is the CRC XOR the aircraft address, so the CRC
            // cannot be checked directly. The recovered address is accepted only if checkAddr has
            // already seen it several times, and crcok is then set to 1.
            int addr[] = decodeAP(msg, mm.msgbits);
            boolean validator = checkAddr(addr);

            if (!validator) {
                return null;
            }

            mm.aa1 = addr[0];
            mm.aa2 = addr[1];
            mm.aa3 = addr[2];
            mm.crcok = 1;
        } else {
            // Types de messages non traites
            return null;
        }

        // Fields for DF0, DF4, DF5, DF16, DF20, DF21
        mm.ca = msg[0] & 7;    // Responder capabilities

        // Fields for DF11, DF17
        if (mm.msgtype == 17 ||
            mm.msgtype == 11) {
            // DF 17 type (assuming this is a DF17, otherwise not used)
            mm.aa1 = msg[1];    // ICAO Address bytes 1, 2 and 3
            mm.aa2 = msg[2];
            mm.aa3 = msg[3];
        }

        // These are read for every format but only mean something for DF17.
        mm.metype = msg[4] >> 3;     // DF 17 extended squitter type
        mm.mesub = msg[4] & 7;       // DF 17 extended squitter subtype

        // Fields for DF4, DF5, DF20, DF21
        mm.fs = msg[0] & 7;    // Flight status for DF4,5,20,21
        mm.dr = msg[1] >> 3 & 31; // Request extraction of downlink request
        mm.um = ((msg[1] & 7)<<3)|(msg[2]>>5); // Utility message

        // -----------------------------------------------------
        // Altitude for DF0, DF4, DF16, DF20
        if (mm.msgtype == 0 || // Short air-air surveillance
            mm.msgtype == 4 || // Surveillance, altitude reply
            mm.msgtype == 16 || // Long Air-Air survillance
            mm.msgtype == 20) { // Comm-A, altitude request

            mm.altitude = decodeAC13Field(msg);
        }

        if (mm.msgtype == 17) {
            if (mm.metype >= 1 && mm.metype <= 4) {
                // Aircraft identification
                mm.aircraft_type = mm.metype - 1;
                // Eight 6-bit characters are packed across bytes 5 to 10 (48 bits).
                mm.flight[0] = ais_charset[msg[5] >> 2];
                mm.flight[1] = ais_charset[((msg[5] & 3) << 4) | (msg[6] >> 4)];
                mm.flight[2] = ais_charset[((msg[6] & 15) << 2) | (msg[7] >> 6)];
                mm.flight[3] = ais_charset[msg[7] & 63];
                mm.flight[4] = ais_charset[msg[8] >> 2];
                mm.flight[5] = ais_charset[((msg[8] & 3) << 4) | (msg[9] >> 4)];
                mm.flight[6] = ais_charset[((msg[9] & 15) << 2) | (msg[10] >> 6)];
                mm.flight[7] = ais_charset[msg[10] & 63];
                mm.flight[8] = '\0';
            } else if (mm.metype >= 9 && mm.metype <= 18) {
                // Airborne position Baro Altitude
                mm.fflag = msg[6] & (1<<2);
                // fflag is bit 2 of byte 6; non-zero marks an odd frame, and useModesMessage pairs
                // frames by it.
                mm.tflag = msg[6] & (1<<3);
                mm.altitude = decodeAC12Field(msg);
                mm.unit = MODES_UNIT_FEET;
                // The 17-bit latitude is 2 bits of byte 6, all of byte 7 and the top 7 bits of
                // byte 8. The longitude is the low bit of byte 8 plus bytes 9 and 10. Both match
                // the 131072 (2^17) divisor in decodeCPR.
                mm.raw_latitude = ((msg[6] & 3) << 15) |
                    (msg[7] << 7) |
                    (msg[8]>>1);
                mm.raw_longitude = ((msg[8]&1) << 16) |
                    (msg[9] << 8) |
                    msg[10];
            } else if (mm.metype == 19 && mm.mesub >= 1 && mm.mesub <= 4) {
                if (mm.mesub == 1 || mm.mesub == 2) {
                    // Velocity
                    mm.ew_dir = (msg[5] & 4) >> 2;
                    mm.ew_velocity = ((msg[5] & 3) << 8) | msg[6];
                    mm.ns_dir = (msg[7] & 0x80) >> 7;
                    mm.ns_velocity = ((msg[7] & 0x7f) << 3) | ((msg[8] & 0xe0) >> 5);
                    mm.vert_rate_source = (msg[8] & 0x10) >> 4;
                    mm.vert_rate_sign = (msg[8] & 0x8) >> 3;
                    mm.vert_rate = ((msg[8] & 7) << 6) | ((msg[9] & 0xfc) >> 2);
                    // Compute velocity and angle from the two speed components
                   mm.velocity = (int) Math.sqrt(mm.ns_velocity*mm.ns_velocity + mm.ew_velocity*mm.ew_velocity);
                   // The speed is rounded down; for example, ew 300 and ns 400 give 500.
                   if (mm.velocity != 0) {
                       int ewv = mm.ew_velocity;
                       int nsv = mm.ns_velocity;
                       double heading;

                       if (mm.ew_dir != 0) {
                           ewv *= -1;
                       }
                       if (mm.ns_dir != 0) {
                           nsv *= -1;
                       }
                       // atan2(east, north) measures clockwise from north. A set direction bit
                       // means west or south and flips the sign; for example, ew 0 with ns
                       // southward gives pi, which is 180 degrees.
                       heading = Math.atan2(ewv, nsv);

                       mm.heading = (int)(180.0*heading/Math.PI);

                       // We don't want negative values but a 0-360 scale.
                       if (mm.heading < 0) {
                           mm.heading += 360;
                       }
                   } else {
                       mm.heading = 0;
                   }
                } else if (mm.mesub == 3 || mm.mesub == 4) {
                    mm.heading_is_valid = msg[5] & (1<<2);
                    // 7-bit heading in steps of 360/128 = 2.8125 degrees; for example, 32 gives
                    // 90.
                    mm.heading = (int) ((360.0/128.0) * (((msg[5] & 3) << 5) | (msg[6] >> 3)));
                }
            }
        }
        mm.phase_corrected = 0; // Initialized to 0

        return mm;
    }

    /**
     * Calcul du checksum
     *
     * @param msg Message en cours d'etude
     * @param bits Nombre de bits dans le message
     *
     * @return Le code de correction d'erreur CRC
     */
    public int modesChecksum(char[] msg, int bits) {
        int crc = 0;
        int i;
        int theByte = 0;
        int pos = 0;
        // Only the data bytes feed the CRC, since the last 3 bytes are the received parity. That
        // is 11 data bytes for 112 bits and 4 for 56 bits.
        int nbBytesData = (bits/8) - 3;

        for (i = 0; i < nbBytesData; i++) {
            theByte = msg[i];
            // Since crc is kept to 24 bits, this is the next byte XOR the top 8 bits of crc. pos
            // therefore stays in 0..255, the range of the 256-entry modes_checksum_table, as long
            // as the message bytes are 0..255.
            pos = ((theByte<<16)^crc)>>16;

            crc = (crc << 8) ^ modes_checksum_table[pos];
            crc &= 0x00FFFFFF;
        }

        return crc; // 24 bits checksum.
    }

    /**
     * Corrige une erreur (sur un bit) par le code CRC.
     *
     * @param msg Message recu
     * @param bits Number of bits in the message
     *
     * @return -1 si pas de corrections sinon le bit corrige
     */
    public int fixSingleBitErrors(char msg[],  int bits) {

        char aux[] = new char[MODES_LONG_MSG_BYTES];
        int j;

        // The search works on a copy, so msg is left unchanged. The returned index counts from the
        // most significant bit of byte 0; for example, 10 means mask 0x20 of byte 1.
        for (j = 0; j < bits/8; j++) {
            aux[j] = msg[j];
        }

        for (j = 0; j < bits; j++) {
            int crc1, crc2;
            int byteLu  = j/8;
            int bitmask = 1 << (7-(j%8));

            // Flip the j-th bit
            aux[byteLu] = (char) (aux[byteLu] ^ bitmask);

            crc1 = (aux[(bits/8)-3] << 16) | (aux[(bits/8)-2] << 8) | aux[(bits/8)-1];
            crc2 = modesChecksum(aux, bits);

            if (crc1 == crc2) {
                return (j);
            } else {
                // Restore the previous message
                aux[byteLu] = (char) (aux[byteLu] ^ bitmask);
            }
        }
        return -1;
    }

    /**
     * Decode la partie AC12 (Altitude Code 12 bits, 3.1.2.6.5 of Annex 4)
     * dans un message DF 17 ou extended squitter
     *
     * @param msg L'expression du message a interpreter
     *
     * @return L'altitude en pieds
     */
    public int decodeAC12Field(char msg[]) {

        // The Q bit set means 25-foot steps. The 7 bits above Q in byte 5 and the top 4 bits of
        // byte 6 form an 11-bit N, and altitude = N*25 - 1000 ft; for example, N = 1040 gives
        // 25000. Without Q the result is 0.
        int q_bit = msg[5] & 1;

        if (q_bit != 0) {
            // N is the 11 bit integer resulting from the removal of bit Q and M
            int n = ((msg[5]>>1)<<4) | ( (msg[6]&0xF0) >>4);
            return n * 25 - 1000;
        } else {
            return 0;
        }
    }

    /**
     * Decode le champ AC13 (Altitude Code 13 bits, 3.1.2.6.5 of Annex 4)
     * dans un message DF 4 ou DF 20
     *
     * @param msg L'expression du message a interpreter
     *
     * @return L'altitude en pieds
     */
    public int decodeAC13Field(char msg[]) {
        // If M is set or Q is clear, the result is 0. Otherwise the bits around M and Q are packed
        // into an 11-bit N.
        int m_bit = msg[3] & (1<<6);
        int q_bit = msg[3] & (1<<4);

        if (m_bit == 0) {
            if (q_bit != 0) {
                // N is the 11 bit integer resulting from the removal of bit Q and M
                int n = ((msg[2]&31)<<6) |
                        ((msg[3]&0x80)>>2) |
                        ((msg[3]&0x20)>>1) |
                        (msg[3]&15);
                // N = 0 gives -1000 ft and N = 2047 gives 50175 ft.
                return (n*25 - 1000);
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Extrait les 3 octets d'adresse (AA partie) du message
     * ou l'adresse est codee dans le champ AP du code d'erreur (CRC)
     * par un XOR. Il faut donc le recalculer et le comparer.
     *
     * @param msg Le message recu
     * @param nbits Le nombre de bits du message
     *
     * @return L'adresse encodee
     */
    public int[] decodeAP(char msg[], int nbits) {

        char aux[] = new char[3];
        int addr[] = new int[3];
        int crc, last3;

        // The last three bytes XOR the checksum of the data bytes give back the address, with byte
        // 0 most significant.
        aux[2] = msg[(nbits/8)-1];
        aux[1] = msg[(nbits/8)-2];
        aux[0] = msg[(nbits/8)-3];

        // Compute the CRC of the message and XOR it with the AP field
        crc = modesChecksum(msg, nbits);

        // Restore the CRC in the original message using the AP field
        aux[2] ^= crc & 0xff;
        aux[1] ^= (crc >> 8) & 0xff;
        aux[0] ^= (crc >> 16) & 0xff;

        // Check if CRC field contained zeroes
        last3 = aux[2] |
                aux[1] |
                aux[0];

        // Generate the addres from the 3 bytes
        addr[0] = aux[0];
        addr[1] = aux[1];
        addr[2] = aux[2];

        return addr;
    }

    /**
     * Reconnaissance de l'adresse du vol
     *
     * @param addr Adresse a verifier
     *
     * @return Retourne si l'adresse est valide ou non
     */
    public boolean checkAddr(int addr[]) {

        // An address recovered from the parity field is accepted only after repeated sightings.
        // The first sighting creates the entry with nbView 1, and sightings 2 to 4 raise it to 4;
        // all of these return false. From the fifth sighting on, nbView > 3 and the call returns
        // true. While compaction runs, every address is refused.
        if(tacheOptimisationTableEnCours) {
            return false;
        }

        if(nbAddrDetected != 0) {
            for (int i = 0; i < nbAddrDetected; i++) {

                // Si adresse deja detectee
                if (tableAddr[i].address[0] == addr[0] &&
                        tableAddr[i].address[1] == addr[1] &&
                        tableAddr[i].address[2] == addr[2]) {

                    if (tableAddr[i].nbView > 3) {
                        tableAddr[i].nbView++;
                        tableAddr[i].seen = System.currentTimeMillis();
                        return true;
                    } else {
                        tableAddr[i].nbView++;
                        tableAddr[i].seen = System.currentTimeMillis();

                        return false;
                    }
                }
            }
                // New addresses go into the next free slot. Once 99 are counted, the newest one is
                // written into index 99 (MAX_ADDRESS - 1) without being counted, and a compaction
                // thread is started instead.
                int i = nbAddrDetected;

                tableAddr[i] = new tableAddress();
                tableAddr[i].address[0] = addr[0];
                tableAddr[i].address[1] = addr[1];
                tableAddr[i].address[2] = addr[2];
                tableAddr[i].nbView = 1;
                tableAddr[i].seen = System.currentTimeMillis();

                if (nbAddrDetected < MAX_ADDRESS - 1) {
                    nbAddrDetected++;
                } else {

                    // Table pleine : on ne garde que les adresses recentes et vues plusieurs fois
                    // The flag is raised here, before the thread starts, so that the next address
                    // is refused and starts no second compaction.
                    tacheOptimisationTableEnCours=true;
                    Thread thTableOptimisation = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            long tpsCourant = System.currentTimeMillis();
                            int jk=0;

                            for (int i=0;i<nbAddrDetected;i++ ) {

                                long deltaTps = tpsCourant - tableAddr[i].seen;

                                // Only addresses seen more than 3 times and within the last 10000
                                // ms are kept, packed to the front in their original order. jk
                                // never passes i, so copying within the same array reads each
                                // entry before it can be overwritten.
                                if (tableAddr[i].nbView > 3 && deltaTps < 10000) {

                                    tableAddr[jk].address[0] = tableAddr[i].address[0];
                                    tableAddr[jk].address[1] = tableAddr[i].address[1];
                                    tableAddr[jk].address[2] = tableAddr[i].address[2];
                                    tableAddr[jk].nbView = tableAddr[i].nbView;
                                    tableAddr[jk].seen = tableAddr[i].seen;
                                    jk++;
                                }
                            }
                            nbAddrDetected = jk;
                            tacheOptimisationTableEnCours=false;

                        }
                    });
                    thTableOptimisation.start();
                }
                return false;
        } else {
            tableAddr[0] = new tableAddress();
            tableAddr[0].address[0] = addr[0];
            tableAddr[0].address[1] = addr[1];
            tableAddr[0].address[2] = addr[2];
            tableAddr[0].nbView = 1;
            tableAddr[0].seen = System.currentTimeMillis();
            nbAddrDetected++;
        }

        return false;
    }

    /**
     * Ajout du message dans la table des avions detectes
     *
     * @param mm Le message decodee a ajouter
     * @param msg Le message brut
     */
    public void useModesMessage(modesMessage mm, char msg[]) {

        int addr = (mm.aa1<<16) | (mm.aa2<<8) | mm.aa3;
        int iAvion=-1;
        boolean avionExist = false;
        char[] ICAOaddr;

        // Recherche si l'avion a deja ete detecte
        for (int i = 0; i < nbAvionDetected; i++) {

            if (avionDetected[i].addr == addr) {
                iAvion = i;
                avionExist = true;
            }
        }

        // Si non on l'ajoute dans la table
        if (!avionExist) {
            // When all 30 slots are taken, aircraft not seen for 20 s are purged and this message
            // is dropped.
            if (nbAvionDetected < MAX_AVIONS_DETECTED) {
                iAvion = nbAvionDetected;
                nbAvionDetected++;

                avionDetected[iAvion] = new aircraft();
                avionDetected[iAvion].addr = addr;
                avionDetected[iAvion].lat = 0;
                avionDetected[iAvion].lon = 0;
                avionDetected[iAvion].speed = 0;
                avionDetected[iAvion].track = 0;
                avionDetected[iAvion].altitude = 0;
                ICAOaddr = new StringBuilder().append(String.format("%02X", mm.aa1 & 0xFF)).append(String.format("%02X", mm.aa2 & 0xFF)).append(String.format("%02X", mm.aa3 & 0xFF)).toString().toCharArray();
                avionDetected[iAvion].hexaddr = ICAOaddr;
                avionDetected[iAvion].seen = System.currentTimeMillis();
                for (int j1 = 0; j1 < 8; j1++) {
                    avionDetected[iAvion].flight[j1] = ' ';
                }

            } else {
                nettoyageListeAvionDetected();
                return;
            }
        }

        // This is the running total of good frames for all aircraft, not a per-aircraft count.
        avionDetected[iAvion].messages = good_message;
        avionDetected[iAvion].df = mm.msgtype;

        if (mm.msgtype == 0 ||
            mm.msgtype == 4 ||
            mm.msgtype == 20) {

            avionDetected[iAvion].altitude = mm.altitude;

            // Altitude-only replies refresh seen only while no speed has been received.
            if (avionDetected[iAvion].speed == 0) {
                avionDetected[iAvion].seen = System.currentTimeMillis();
            }
        }

        if (mm.msgtype == 17) {
            if (mm.metype >= 1 &&
                    mm.metype <= 4) {
                for (int j = 0; j < 8; j++) {
                    avionDetected[iAvion].flight[j] = mm.flight[j];
                }

            } else if (mm.metype >= 9 && mm.metype <= 18) {
                avionDetected[iAvion].altitude = mm.altitude;

                if (mm.fflag != 0) {
                    avionDetected[iAvion].odd_cprlat = mm.raw_latitude;
                    avionDetected[iAvion].odd_cprlon = mm.raw_longitude;
                    avionDetected[iAvion].odd_cprtime = System.currentTimeMillis();
                } else {
                    avionDetected[iAvion].even_cprlat = mm.raw_latitude;
                    avionDetected[iAvion].even_cprlon = mm.raw_longitude;
                    avionDetected[iAvion].even_cprtime = System.currentTimeMillis();
                }

                // Si odd et even messages recus dans les 3 dernieres secondes
                // On utilise ces messages pour decoder l'emplacement.
                if (Math.abs(avionDetected[iAvion].even_cprtime - avionDetected[iAvion].odd_cprtime) <= 3000) {
                    // A position needs one odd and one even frame no more than 3000 ms apart.
                    aircraft cpr = decodeCPR(iAvion);

                    if (cpr != null) {
                        avionDetected[iAvion].lat = cpr.lat;
                        avionDetected[iAvion].lon = cpr.lon;

                        // seen takes the older of the two frame times, not the current time.
                        if (avionDetected[iAvion].even_cprtime < avionDetected[iAvion].odd_cprtime) {
                            avionDetected[iAvion].seen = avionDetected[iAvion].even_cprtime;
                        } else {
                            avionDetected[iAvion].seen = avionDetected[iAvion].odd_cprtime;
                        }
                    }
                }

            } else if (mm.metype == 19 && (mm.mesub == 1 || mm.mesub == 2)) {
                avionDetected[iAvion].speed = mm.velocity;
                avionDetected[iAvion].track = mm.heading;
            }
        }
    }

    /**
     * Decode un couple de messages odd/even CPR
     * afin de determiner la position de l'avion
     *
     * @param iavion Index de l'avion dans la table des avions detectes
     *
     * @return l'avion avec sa nouvelle position connue, sinon null
     */
    public aircraft decodeCPR(int iavion) {

        aircraft result = new aircraft();
        // These are 6 degrees for the 60 even zones and about 6.1017 degrees for the 59 odd zones.
        double AirDlat0 = 360.0 / 60.0;
        double AirDlat1 = 360.0 / 59.0;
        double lat0 = avionDetected[iavion].even_cprlat;
        double lat1 = avionDetected[iavion].odd_cprlat;
        double lon0 =avionDetected[iavion].even_cprlon;
        double lon1 = avionDetected[iavion].odd_cprlon;

        // Compute the Latitude Index "j"
        int j = (int) Math.floor(((59*lat0 - 60*lat1) / 131072) + 0.5);
        // j is the latitude index derived from both frames; 131072 is the range of the raw 17-bit
        // fields.
        double rlat0 = AirDlat0 * (cprModFunction(j,60) + lat0 / 131072);
        double rlat1 = AirDlat1 * (cprModFunction(j,59) + lat1 / 131072);

        // Values from 270 to 360 are southern latitudes and are brought into -90..0.
        if (rlat0 >= 270) rlat0 -= 360;
        if (rlat1 >= 270) rlat1 -= 360;

        // Check that both are in the same latitude zone, or abort.
        if (cprNLFunction(rlat0) != cprNLFunction(rlat1)) {
            // If the two latitudes fall in different NL zones the pair cannot be combined. The
            // aircraft then keeps its previous position.
            result = null;
        } else {
            int ni;
            int m;

            // Compute ni and m, longitude index and longitude
            if (avionDetected[iavion].even_cprtime > avionDetected[iavion].odd_cprtime) {
                // Use even packet.
                ni = cprNFunction(rlat0, 0);
                // The newer frame decides which latitude and zone count are used. ni is NL for
                // even and NL-1, at least 1, for odd.
                m = (int) Math.floor((((cprNLFunction(rlat0)-1)*lon0 - cprNLFunction(rlat0)*lon1) / 131072) + 0.5);
                result.lon = cprDlonFunction(rlat0, 0) * (cprModFunction(m, ni) + lon0 / 131072);
                result.lat = rlat0;
            } else {
                // Use odd packet.
                ni = cprNFunction(rlat1, 1);
                m = (int) Math.floor((((cprNLFunction(rlat1)-1)*lon0 - cprNLFunction(rlat1)*lon1) / 131072) + 0.5);
                result.lon = cprDlonFunction(rlat1, 1) * (cprModFunction(m, ni) + lon1 / 131072);
                result.lat = rlat1;
            }

            if (result.lon > 180) result.lon -= 360;
        }

        return result;
    }

    /**
     * Modulo positif en 2 arguments
     *
     * @param a Premier argument
     * @param b Second argument
     *
     * @return Un nombre entre 0 et b - 1
     */
    public int cprModFunction(int a, int b) {
        int result;

        // Java's % keeps the sign of a; for example, a = -3 and b = 60 give -3, then 57. b must
        // not be 0, and callers pass 59, 60 or an ni of at least 1.
        result = a % b;
        if (result < 0) result += b;

        return result;
    }

    /**
     * Le nombre de zones de latitude. Ce nombre variant entre 1 ( pour une
     * latitude de +/-87 degres) et 59 (pour le latitude 0 degres).
     *
     * @param lat Latitude
     *
     * @return le NL pour une latitude donnee
     */
    public int cprNLFunction(double lat) {

        // The thresholds are tested in increasing order, so the first one above |lat| decides; for
        // example, 45 degrees returns 42.
        if (lat < 0) lat = -lat; // Table is symmetric about the equator
        if (lat < 10.47047130) return 59;
        if (lat < 14.82817437) return 58;
        if (lat < 18.18626357) return 57;
        if (lat < 21.02939493) return 56;
        if (lat < 23.54504487) return 55;
        if (lat < 25.82924707) return 54;
        if (lat < 27.93898710) return 53;
        if (lat < 29.91135686) return 52;
        if (lat < 31.77209708) return 51;
        if (lat < 33.53993436) return 50;
        if (lat < 35.22899598) return 49;
        if (lat < 36.85025108) return 48;
        if (lat < 38.41241892) return 47;
        if (lat < 39.92256684) return 46;
        if (lat < 41.38651832) return 45;
        if (lat < 42.80914012) return 44;
        if (lat < 44.19454951) return 43;
        if (lat < 45.54626723) return 42;
        if (lat < 46.86733252) return 41;
        if (lat < 48.16039128) return 40;
        if (lat < 49.42776439) return 39;
        if (lat < 50.67150166) return 38;
        if (lat < 51.89342469) return 37;
        if (lat < 53.09516153) return 36;
        if (lat < 54.27817472) return 35;
        if (lat < 55.44378444) return 34;
        if (lat < 56.59318756) return 33;
        if (lat < 57.72747354) return 32;
        if (lat < 58.84763776) return 31;
        if (lat < 59.95459277) return 30;
        if (lat < 61.04917774) return 29;
        if (lat < 62.13216659) return 28;
        if (lat < 63.20427479) return 27;
        if (lat < 64.26616523) return 26;
        if (lat < 65.31845310) return 25;
        if (lat < 66.36171008) return 24;
        if (lat < 67.39646774) return 23;
        if (lat < 68.42322022) return 22;
        if (lat < 69.44242631) return 21;
        if (lat < 70.45451075) return 20;
        if (lat < 71.45986473) return 19;
        if (lat < 72.45884545) return 18;
        if (lat < 73.45177442) return 17;
        if (lat < 74.43893416) return 16;
        if (lat < 75.42056257) return 15;
        if (lat < 76.39684391) return 14;
        if (lat < 77.36789461) return 13;
        if (lat < 78.33374083) return 12;
        if (lat < 79.29428225) return 11;
        if (lat < 80.24923213) return 10;
        if (lat < 81.19801349) return 9;
        if (lat < 82.13956981) return 8;
        if (lat < 83.07199445) return 7;
        if (lat < 83.99173563) return 6;
        if (lat < 84.89166191) return 5;
        if (lat < 85.75541621) return 4;
        if (lat < 86.53536998) return 3;
        if (lat < 87.00000000) return 2;
        else return 1;
    }

    /**
     * Nombre de zones de longitude en fonction de la latitude
     *
     * @param lat Latitude
     * @param isodd 1 pour odd, 0 pour even
     *
     * @return le nombre de zones, au minimum 1
     */
    public int cprNFunction(double lat, int isodd) {
        int nl = cprNLFunction(lat) - isodd;
        // The clamp keeps cprDlonFunction from dividing by zero. Above 87 degrees NL is 1, so the
        // odd count would otherwise be 0.
        if (nl < 1) nl = 1;
        return nl;
    }

    /**
     * Indique le nombre de degres de longitude que represente un index de
     * longitude en sachant la latitude de reference et le CPR Odd/Even
     *
     * @param lat Latitude en degres decimaux
     * @param isodd 1 pour odd, 0 pour even
     *
     * @return Le nombre de degres de longitude
     */
    public double cprDlonFunction(double lat, int isodd) {
        return 360.0 / cprNFunction(lat, isodd);
    }

    /**
     * Nettoiement table des avions detectes
     */
    public void nettoyageListeAvionDetected() {

        aircraft[] tempAvion = new aircraft[MAX_AVIONS_DETECTED];
        int newNbAvionDetected=0;
        long currentTime = System.currentTimeMillis();

        for (int i = 0; i < nbAvionDetected; i++) {

            // Aircraft seen within 20000 ms are kept in their original order. Slots past the new
            // count are left as they were.
            if (currentTime - avionDetected[i].seen < 20000) {

                tempAvion[newNbAvionDetected] = avionDetected[i];
                newNbAvionDetected++;
            }
        }

        for (int i = 0; i < newNbAvionDetected; i++) {
            avionDetected[i] = tempAvion[i];
        }

        nbAvionDetected = newNbAvionDetected;
    }
}
