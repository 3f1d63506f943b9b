package com.melviren;

public class aircraft {
    char[] hexaddr= new char[7]; /** Hexadecimal address */
    char[] flight = new char[9]; /** Flight number */
    int addr; /** ICAO address */
    long seen;
// Seconds ago packet received
    int altitude, speed; /** Altitude and velocity */
    double lat,lon; /** Positionned obtained from even+odd packets */
    /**
     * Latest odd and even CPR values with their times. Lat and lon need both frames.
     */
    int odd_cprlat;
    int odd_cprlon;
    long odd_cprtime;
    int even_cprlat;
    int even_cprlon;
    long even_cprtime;
    int track;
    int df;
    long messages;
// Number of messages received

}
