package com.pelvaro.client.module.wd.ica30;

import com.pelvaro.client.module.wd.WDStream;
import com.pelvaro.client.module.wd.WinstationDriver;

import java.io.IOException;

/**
 * Class used to send a Ping Packet over the TCP network and calculate the
 * latency
 */
class ChannelMonitor {
    /** Used to indicate that the system is below the low threshold */
    private static final int LOW = -1;

    /** Used to indicate that the system is in the middle of low and high */
    private static final int MIDDLE = 0;

    /** Used to indicate that the system is above the high threshold */
    private static final int HIGH = 1;

    private static final int INITIAL_PING_LIMIT = 9;

    /** Enables the monitor */
    private boolean enabled = false;

    /** Checks for both low and high latencies */
    private int lowThreshold;

    private int highThreshold;

    /** The last thresholds that was hit */
    private int thresholdState = MIDDLE;

    /** The average latency in milli-seconds, scaled by 8 */
    private int averageLatency = 0;

    /** The last latency received in milli-seconds */
    private int lastLatency = 0;

    private volatile long startTime;

    /** numSent once reaches INITIAL_PING_LIMIT, a pingTimer is started */
    private int numSent = 0;

    private int numReceived = 0;

    /** Used to indicate if a ping packet is to be written */
    private boolean pending = true;

    /** The class which writes the actual packet to the network */
    private final WinstationDriver driver;

    /**
     * Constructor
     * 
     * @param lowLatencyThreshold
     *            The low latency threshold
     * @param highLatencyThreshold
     *            The high latency threshold
     */
    ChannelMonitor(ICA30WinstationDriver wd, int lowLatencyThreshold,
            int highLatencyThreshold) {
        int _lowThreshold = lowLatencyThreshold, _highThreshold = highLatencyThreshold;
        // A threshold of -1 disables that side: no int is below MIN_VALUE or above MAX_VALUE, so
        // that callback never fires.
        if (lowLatencyThreshold == -1)
            _lowThreshold = Integer.MIN_VALUE;
        if (highLatencyThreshold == -1)
            _highThreshold = Integer.MAX_VALUE;

        driver = wd;
        lowThreshold = _lowThreshold;
        highThreshold = _highThreshold;
    }

    /**
     * Enables the ping packet mechanism
     */
    void enable() {
        enabled = true;
    }

    /**
     * Sets pending in response to a Ping Packet Receipt
     */
    synchronized void addPingRequest() {
        pending = true;

    }

    /**
     * Writes the Ping Packet request
     */
    synchronized void appendPing() {
        if (enabled && pending) {
            numSent++;
            if (numSent == INITIAL_PING_LIMIT) {
                // send 10 packets rapidly then wait for the ping timer to
                // expire before sending further packets
                driver.startPingTimer();
            } else if (numSent > INITIAL_PING_LIMIT) {
                // Past the limit, each ping clears pending, so the next one is sent only after
                // addPingRequest sets it again.
                pending = false;
            }
            driver.writePacketPingRequest(lastLatency, averageLatency);
            // The time is taken after the write under the same lock that readPing uses to read it.
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Reads a Ping Packet
     */
    void readPing(WDStream stream, int packetLength) throws IOException {
        byte type = stream.readByte();
        switch (type) {
        case 1: // PING_REQUEST
            // The host's delay fields are read only to consume them; the request is answered at
            // once.
            stream.readInt4(); // clientOldDelay
            stream.readInt4(); // clientNewDelay
            driver.writePacketPingResponse();
            break;
        case 2: // PING_RESPONSE
            synchronized (this) {
                numReceived++;
                // Latency is measured only when every sent ping is answered, that is, for the
                // newest one. Earlier responses are just counted.
                if (numReceived == numSent) {
                    lastLatency = (int) (System.currentTimeMillis() - startTime);
                    calculateAverageLatency();
                    driver.pingReceived();
                }
                break;
            }
        case 3: // PING_THRESH_REQUEST
            // Host thresholds are consumed and ignored; the constructor values stay in force.
            stream.readUInt2(); // lowThresh
            stream.readUInt2(); // highThresh
            break;
        default:
            break;
        }
    }

    /**
     * Calculates the average latency and calls the low and high latency
     * threshold methods When in doubt use signed arithmetic.
     */
    private void calculateAverageLatency() {
        // calculate the average latency
        final int cAvgFraction = 3;

        // averageLatency holds 8 times the mean and moves by one eighth of the gap per sample. For
        // example, 800 (mean 100) with a 140 ms sample gives error 40 and 840 (mean 105).
        int error = lastLatency - (averageLatency >> cAvgFraction);

        averageLatency += error;

        int av = getAverageLatency();

        // thresholdState is only ever set to LOW or HIGH, never back to MIDDLE. So the same
        // threshold is reported again only after the other one has been crossed.
        if ((av < lowThreshold) && (thresholdState != LOW)) {
            driver.lowLatencyThreshhold();
            thresholdState = LOW;
        }
        else if ((av > highThreshold) && (thresholdState != HIGH)) {
            thresholdState = HIGH;
            driver.highLatencyThreshhold();
        }
    }

    /**
     * Returns the average latency in milli-seconds
     * 
     * @return integer value representing the interpolated latency
     */
    private int getAverageLatency() {
        // Until the limit is passed, the last sample is used instead of the average, which started
        // from 0.
        if (numSent > INITIAL_PING_LIMIT) {
            return averageLatency >> 3;
        } else {
            return lastLatency;
        }
    }
}
