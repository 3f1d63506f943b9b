package com.melviren;

public class modesMessage {

    int msgbits;
    int msgtype;

    /**
     * Fourteen bytes hold the 112 bits of a long Mode S frame. A 56-bit short frame fills only
     * seven.
     */
    char msg[] = new char[14];
    int crc;
    int crcok;
    int errorbit;
    int aa1,aa2,aa3;
    int phase_corrected;
    int ca, fs; /** DF 4. */
    int um ; /** DF 5. */
    int identity; /** DF 4 and 5. */
    int metype, mesub, heading_is_valid, heading; /** DF 17. */


    int aircraft_type;
    int fflag;
    int tflag;/** DF 17. */
    int altitude, unit;/** DF 0, 4, 16 and 20. */
    int dr;

    int  raw_latitude;
    int  raw_longitude;
    char[] flight = new char[9]; /** DF 17. Flight number */
    int  ew_dir;
    int ew_velocity; /** DF 17. East/west velocity. */
    int  ns_dir;
    int ns_velocity; /** DF 17. North/south velocity. */
    int vert_rate_source;
    int vert_rate_sign;
    int vert_rate; /** Vertical rate. DF 17. */
    int velocity; /** Computed from EW and NS velocity. */
}
