package com.melviren;

import android.content.Context;

/**
 * interface class for I/Q-data sources.
 */
public interface IQSourceInterface {
    /**
     * returns the name of the device
     */
    String getName();

    /**
     * reurns the minimum permitted RF frequency
     */
    long getMinFrequency();

    /**
     * returns the maximum permitted RF frequency
     */
    long getMaxFrequency();

    /**
     * returns the current RF frequency
     */
    long getFrequency();

    /**
     * returns the minimum sample rate
     */
    int getMinSampleRate();

    /**
     * returns the maximum sample rate
     */
    int getMaxSampleRate();

    /**
     * sets the exit status used to close the software
     */
    void setExit(int exitCode);

    /**
     * get the array of currently supported sample rates
     */
    int[] getSupportedSampleRates();

    /**
     * get the lowest optimal samplerate compared to the passed samplerate param
     */
    int getNextLowerOptimalSampleRate(int lowerThanSampleRate);

    /**
     * get the highest optimal samplerate compared to the passed samplerate param
     */
    int getNextHigherOptimalSampleRate(int higherThanSampleRate);

    /**
     * get the packetsize. used to configure the <code>SamplePacket</code>
     * instance
     */
    int getPacketSize();

    /**
     * provide a device-specific packet of data.
     */
    byte[] getPacket(int len);

    /**
     * return(recycle) packet of data provided by {@link #getPacket(int)} once
     * it has been used
     */
    void returnPacket(byte[] packet);

    /**
     * used to fill data from the hardware into a SamplePacket (used by the
     * worker only)
     */
    int fillPacketIntoSamplePacket(byte[] data, SamplePacket sp);

    /**
     * used to mix data from the hardware into a SamplePacket (used by the
     * worker only)
     */
    int mixPacketIntoSamplePacket(byte[] data, SamplePacket sp, long currentFrequency);

    /**
     * return whether the device is open
     *
     * @return {@code true} if open, {@code false} if not
     */
    boolean isOpen();

    /**
     * opens the device
     *
     * @param driverInstanceContext Context-Object (usually your Activity or
     *   Service). Used (among other purposes) to access the SharedPreferences.
     * @param callback              The class/object to report back when the device is ready.
     * @return {@true}: Successful, {@false}: Unsuccessful (i.e. no device present).
     */
    boolean open(Context driverInstanceContext, Callback callback);

    /**
     * close the device
     *
     * @return {@true}: Device closed, {@false}: Device was not open at
     *   all
     */
    boolean close();

    /**
     * start data sampling (if a device has a pull-type mechanism, you might
     * start the device in some different way.
     */
    void startSampling();

    /**
     * stop data sampling (counterpart to "start data sampling"). this is not
     * intended to <b>close</b> the Device
     */
    void stopSampling();

    /**
     * Sets the RF frequency as a long. getMinFrequency and getMaxFrequency give the permitted
     * range to stay within.
     */
    void setFrequency(long freq);

    /**
     * Returns the current sample rate as an int, the same type as the min, max and supported rate
     * getters.
     */
    int getSampleRate();

    /**
     * Pick the rate from getSupportedSampleRates, or from the next lower or next higher optimal
     * rate, and keep it between the min and max rates.
     */
    void setSampleRate(int rate);

    /**
     * The correction is an int, so only whole ppm steps can be set.
     */
    void setFrequencyCorrection(int ppm);

    /**
     * class to implement a callback for an {@link IQSourceInterface}
     *
     */
    public interface Callback {

        /**
         * Receives the source it reports on, so one callback object can serve more than one
         * source.
         */
        void onIQSourceReady(IQSourceInterface iQSourceInterface);

        /**
         * Reports a failed open of the given source; error holds a text description.
         */
        void onIQSourceError(IQSourceInterface iQSourceInterface, String error);
    }
}
