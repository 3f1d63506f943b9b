package com.melviren;

/**
 * Same fields as aircraft without hexaddr, CPR frame data, df or messages.
 */
public class avionADSB {
    char[] flight = new char[9]; /** Flight number */
    int addr; /** ICAO address */
    long seen;
// Seconds ago packet received
    int altitude, speed; /** Altitude and velocity */
    double lat,lon; /** Positionned obtained from even+odd packets */
    int track;
}
