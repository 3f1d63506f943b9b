package com.melviren;

/**
 * A block of complex samples, real and imaginary parts scaled to -1..1, filled from the start up
 * to size() by RtlsdrSource.fillPacketIntoSamplePacket or mixPacketIntoSamplePacket.
 */
public class SamplePacket {
    private final double[] re;
    private final double[] im;
    private int size = 0;

    public SamplePacket(int capacity) {
        re = new double[capacity];
        im = new double[capacity];
    }

    public double[] getRe() {
        return re;
    }

    public double[] getIm() {
        return im;
    }

    public int capacity() {
        return re.length;
    }

    public int size() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
