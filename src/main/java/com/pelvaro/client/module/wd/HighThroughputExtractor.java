package com.pelvaro.client.module.wd;

import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.DataProvider;

/**
 * This class extracts all the High Throughput data that gets sent between Winstation Drivers
 * and then fills in the context object with the relevant data.
 */

public class HighThroughputExtractor implements DataConsumer, DataProvider {

    /**
     * Receives the payload left after the header is stripped. It must be set before consumeData or
     * the closing calls.
     */
    private DataConsumer consumer;

    /**
     * Used by getTrueTransmissionLength for every timed or round trip packet, so it must be set
     * before flagged data arrives.
     */
    private WDDispatcher dispatcher;

    /*
     * HistoryTable for round trip calculations
     */
    private long[] roundTripHistoryTable;

    /*
     * HistoryTable for input speed calculations
     */
    private long[] inputSpeedHistoryLengths;
    private long[] inputSpeedHistoryDurations;
    private long totalInputSpeedHistoryLength;
    private long totalInputSpeedHistoryDuration;

    private long sequenceLength;
    private long sequenceDuration;
    private long sequenceStartTime;

    private boolean outputSpeedKnown;

    /**
     * Set by a time-next-packet packet. The next packet without that flag ends the timed sequence.
     */
    private volatile boolean timeNextPacketReceived;

    private volatile int countRoundTripMeasurement;

    private volatile int roundTripSentPacketSize;

    private int countInputSpeedMeasurements;

    /**
     * Upper bound on the reported round trip. It starts at 100 ms and rises 50 ms with each
     * measurement, up to 64000.
     */
    private int roundTripMinimum;

    private int lineLoadingPercent;

    private volatile long timeRoundTripTokenWasSent;

    private int numberOfSavedPackets;

    private HighThroughputContext context;

    private boolean startUsingWDHighThroughput;
    private boolean canDoWDHighThroughput;
    private boolean useInterruption;
    /**
     * True after a header carried the time-next-packet flag, so the following header cannot carry
     * it too.
     */
    private volatile boolean packetSent;
    
    /*
     * These bits are set for the HighThroughput packets according to
     * the information we wish to send
     */
    private static final byte WD_TO_WD_INTERRUPT_VIRTUAL_WRITE = (byte)0x80;
    private static final byte WD_TO_WD_TIME_NEXT_PACKET = (byte) 0x40;
    private static final byte WD_TO_WD_ROUND_TRIP_TOKEN = (byte) 0x20;
    private static final byte WD_TO_WD_BANDWIDTH_ESTIMATE = 0x10;
    private static final byte WD_TO_WD_ROUND_TRIP_ESTIMATE = (byte) 0x08;
    
    /*
     * Size of the table used to store the previous 64 round trip values
     */
    private static final int SIZE_OF_ROUND_TRIP_HISTORY_TABLE = 64;
    /*
     * Size of the table used to store the previous 64 bandwidth values
     */
    private static final int SIZE_OF_INPUT_SPEED_HISTORY_TABLE = 64;

    /*
     * TCP_OVERHEAD is the overhead introduced by the TCP header be taken into account when
     * carrying out round trip and bandwidth calculations.
     */
    private static final int TCP_OVERHEAD = 56;

    private static final int UNRESTRICTED_THRESHOLD = 450000; 

    public HighThroughputExtractor() {
        roundTripHistoryTable = new long[SIZE_OF_ROUND_TRIP_HISTORY_TABLE];
        inputSpeedHistoryLengths = new long[SIZE_OF_INPUT_SPEED_HISTORY_TABLE];
        inputSpeedHistoryDurations = new long[SIZE_OF_INPUT_SPEED_HISTORY_TABLE];
        // Slots start at zero and only slot values are subtracted, so this 1000 bytes over 10 ms
        // seed stays in the totals. It keeps the divisor above zero and gives a first estimate of
        // 100,000 bytes per second.
        totalInputSpeedHistoryLength = 1000;
        totalInputSpeedHistoryDuration = 10;
        roundTripMinimum = 100;
        lineLoadingPercent = 0;
        outputSpeedKnown = false;
        timeNextPacketReceived = false;
        countRoundTripMeasurement = 0;
        countInputSpeedMeasurements = 0;
        timeRoundTripTokenWasSent = 0;
        numberOfSavedPackets = 0;
        startUsingWDHighThroughput = false;
        canDoWDHighThroughput = false;
        useInterruption = false;
        packetSent = false;
        context = new HighThroughputContext();
        /*
         * Initialize Round Trip History Table
         * Initializing to 64 seconds which is the maximum
         * supported round trip time
         */
        for (int count = 0; count < SIZE_OF_ROUND_TRIP_HISTORY_TABLE; count++) {
            // Untouched slots hold the largest value, so they never lower the minimum.
            roundTripHistoryTable[count] = 64000;
        }
    }

    /**
     * This method is used to set that the interruption workaround is being used
     * @param flag - true if the interruption workaround is being used or false otherwise
     */
    public void setUseInterruption(boolean flag) {
        useInterruption = flag;
    }

    /**
     * This method is used to inform the high throughput extractor that the WinstationDriver
     * is using the high throughput algorithms
     */
    public void setUseHighThroughput() {
        startUsingWDHighThroughput = true;
    }

    /**
     * This method is used to determine if the connection that is being used
     * is able to carry out the high throughput algorithms
     * @param flag - true if the server is able to carry out the high throughput algorithms
     */
    public void setCanDoHighThroughput(boolean flag) {
        canDoWDHighThroughput = flag;
    }

    /** {@inheritDoc}
     */
    public void consumeData(byte[] buf, int off, int len) throws Exception {
        // Both flags must be set, the same test addHeader uses, so a flag byte is stripped here
        // only when the headers carry one.
        if (startUsingWDHighThroughput && canDoWDHighThroughput) {
            int offset = off;
            int length = len;
            // Layout: a flag byte, then two bandwidth bytes if flagged, then two round trip bytes
            // if flagged, then the payload. addHeader writes the same order.
            byte utFlags = buf[offset++];
            length--;


            // A packet without the flag that follows a flagged one ends the timed sequence, and
            // its own length counts towards it.
            if (timeNextPacketReceived && ((utFlags
                    & WD_TO_WD_TIME_NEXT_PACKET) == 0)) {
                /*
                 * A packet has just been received after a time next packet packet
                 */
                timeNextPacketReceived = false;
                calculateBandwidth(System.currentTimeMillis(),length);
                context.setSendInputSpeed(true);
            }

            if ((utFlags & WD_TO_WD_BANDWIDTH_ESTIMATE) != 0) {
                /*
                 * If a bandwidth estimate is found, update the bandwidth field of
                 * the WD
                 */
                int outputSpeedHeader = buf[offset++];
                outputSpeedHeader &= 0xFF;
                outputSpeedHeader |= (buf[offset++] & 0xFF) << 8;

                // Bits 11 to 15 give a shift count and bits 0 to 10 a mantissa with an implied top
                // bit 0x800. Mantissa 0 with count 20 decodes to 0x800 << 20 >>> 20 = 2048 bytes
                // per second.
                long count = ((outputSpeedHeader >> 11) & 0x1F);
                long outputSpeedInBytesPerSec = ((outputSpeedHeader & 0x7FF) | 0x800L) << 20;
                outputSpeedInBytesPerSec >>>= count;
                outputSpeedKnown = true;
                /*
                 * When initialized the lineLoading will always be 0
                 */
                if (lineLoadingPercent == 0) {
                    /*
                     * Reduce outputSpeed by 10%
                     */
                    outputSpeedInBytesPerSec -= (outputSpeedInBytesPerSec / 10);
                } else if (lineLoadingPercent >= 100) {
                    /*
                     * Increase outputSpeed by percentage given by
                     * (lineLoadingPercent - 100)
                     */
                    int increasePercentage = (lineLoadingPercent - 100);
                    // Dividing by 100 first drops the remainder. Loading 120 turns 1,000,000 into
                    // 1,200,000, and the result is capped at 4,500,000.
                    outputSpeedInBytesPerSec += (outputSpeedInBytesPerSec / 100) * increasePercentage;
                    if (outputSpeedInBytesPerSec > 4500000L) {
                        outputSpeedInBytesPerSec = 4500000L;
                    }
                } else {
                    /*
                     * Decrease outputSpeed by percentage given by
                     * (100 - lineLoadingPercent)
                     */
                    int decreasePercentage = (100 - lineLoadingPercent);
                    // Loading 80 takes 20% off, so 1,000,000 becomes 800,000.
                    outputSpeedInBytesPerSec -= (outputSpeedInBytesPerSec / 100) * decreasePercentage;
                }
                context.outputSpeedInBytesPerSec = outputSpeedInBytesPerSec;
                /*
                 * Remove the two length bytes from the channel data
                 */
                length -= 2;
            }
            
            if ((utFlags & WD_TO_WD_ROUND_TRIP_ESTIMATE) != 0) {
                /*
                 * A round trip estimate is read but not used
                 */
                int roundTripValue = buf[offset++] & 0xFF;
                roundTripValue |= (buf[offset++] & 0xFF)>>8;
                /*
                 * Remove the two length bytes from the channel data
                 */
                length -= 2;
            }
            if ((utFlags & WD_TO_WD_TIME_NEXT_PACKET) != 0) {
                /*
                 * Found a time Next Packet.  
                 */
                context.setSendInputSpeed(true);
                // The first flagged packet only marks the start time and its own length is not
                // counted. Only the packets after it add to sequenceLength.
                if (numberOfSavedPackets == 0) {
                    sequenceStartTime = System.currentTimeMillis();
                    sequenceLength = 0;
                } else {
                    sequenceLength += getTrueTransmissionLength(length);
                }
                numberOfSavedPackets++;
                timeNextPacketReceived = true;
            }
            if ((utFlags & WD_TO_WD_ROUND_TRIP_TOKEN) != 0) {
                /*
                 * Found a round trip token.  Calculate the round trip time and
                 * note that we need to send a round trip reply.
                 */
                calculateRoundTripTime(length);
                context.setSendRoundTripToken(true);
            }

            if ((utFlags & WD_TO_WD_INTERRUPT_VIRTUAL_WRITE) != 0) {
                if (useInterruption) {
                    // With useInterruption off the flag is ignored. It occupies only a flag bit,
                    // so no extra bytes are skipped.
                    dispatcher.alertInterrupt();
                }
            }
            
            // Passes on only the payload that follows the stripped header bytes.
            consumer.consumeData(buf, offset, length);

        } else {
            // With header handling off, the buffer goes through unchanged.
            consumer.consumeData(buf, off, len);
        }
    }

    /*
     * Calculate round trip time
     */
    private void calculateRoundTripTime(int length) {
        long roundTripTime = System.currentTimeMillis() - timeRoundTripTokenWasSent;

        // Subtracts the time to send the token packet and to receive the reply at the measured
        // speeds. 1000 bytes at 100,000 bytes per second accounts for 10 ms. Both speeds must be
        // nonzero here.
        long trueTransmissionSize = (roundTripSentPacketSize * 1000) / context.outputSpeedInBytesPerSec;
        long trueTransmissionReplySize = (getTrueTransmissionLength(length) * 1000) / context.inputSpeedInBytesPerSec;
        roundTripTime -= trueTransmissionSize + trueTransmissionReplySize;
        // Clamped to 1..64000 ms, the range the history table assumes.
        if (roundTripTime < 1) {
            roundTripTime = 1;
        }
        if (roundTripTime > 64000) {
            roundTripTime = 64000;
        }
        // The mask works as a modulo because the table size is a power of two, so the table is a
        // ring of the last 64 values.
        roundTripHistoryTable[countRoundTripMeasurement & (SIZE_OF_ROUND_TRIP_HISTORY_TABLE - 1)] = roundTripTime;
        countRoundTripMeasurement++;

        long minimum = 64000;
        for (int count = 0; count < SIZE_OF_ROUND_TRIP_HISTORY_TABLE; count++) {
            if (roundTripHistoryTable[count] < minimum) {
                minimum = roundTripHistoryTable[count];
            }
        }
        // The result is the lower of the table minimum and roundTripMinimum. After the third
        // measurement it is at most 250 ms.
        roundTripMinimum += 50;
        if (roundTripMinimum > 64000) {
            roundTripMinimum = 64000;
        }
        if (roundTripMinimum < minimum) {
            minimum = roundTripMinimum;
        }
        // Only a changed value is queued for sending.
        if (minimum != context.roundTripTime) {
            context.roundTripTime = minimum;
            context.setSendRoundTripTime(true);
        }
    }

    /*
     * Calculate Bandwidth
     */
    private void calculateBandwidth(long currentTime, int length) {
        int index = 0;
        // Adds the length of the packet that ends the sequence.
        sequenceLength += getTrueTransmissionLength(length);
        sequenceDuration =  currentTime - sequenceStartTime;
        // Reset so the next flagged packet starts a new sequence.
        numberOfSavedPackets = 0;
        
        // Capping the duration at the length in bytes keeps each entry at or above 1000 bytes per
        // second.
        if (sequenceDuration > sequenceLength) {
            /*
             * If it is found that the sequnce duration is larger than the transmission length,
             * this length and duration will never result in a bandwidth calculation so here we
             * chose to put the length and duration equal to each other to still allow bandwidth
             * estimates to be calculated at a later stage.
             */
            sequenceDuration = sequenceLength;
        }
        // Halving both keeps their ratio and holds the length at 2048 or less, so each slot fits
        // in 16 bits. 10,000 bytes over 40 ms becomes 1250 over 5.
        while (sequenceLength > 2048) {
            sequenceLength >>>= 1;
            sequenceDuration >>>= 1;
        }

        index = (countInputSpeedMeasurements & (SIZE_OF_INPUT_SPEED_HISTORY_TABLE - 1));

        // In a full table, eight slots carry this extra millisecond, adding 8 ms to the duration
        // total.
        if ((index & 7) == 0) {
            /*
             * Add one to the duration of every eighth entry
             */
            sequenceDuration += 1;
        }

        /*
         * Update bandwidth history table
         */
        totalInputSpeedHistoryLength -= inputSpeedHistoryLengths[index];
        // The slot's old values come out of the running totals before the new ones go in. The
        // totals therefore cover the last 64 entries plus the seed.
        totalInputSpeedHistoryDuration -= inputSpeedHistoryDurations[index];
        totalInputSpeedHistoryLength += sequenceLength;
        totalInputSpeedHistoryDuration += sequenceDuration;
        // After halving, both values are below 65536, so the mask changes nothing and the slot
        // matches what was added to the totals.
        inputSpeedHistoryLengths[index] = (sequenceLength & 0xFFFFL);
        inputSpeedHistoryDurations[index] = (sequenceDuration & 0xFFFFL);
        countInputSpeedMeasurements++;

        long inputSpeedBps;

        // Lengths are in bytes and durations in milliseconds, so multiplying by 1000 gives bytes
        // per second. 3048 bytes over 20 ms gives 152,400.
        inputSpeedBps = (totalInputSpeedHistoryLength * 1000) / totalInputSpeedHistoryDuration;

        if (inputSpeedBps < 1) {
            inputSpeedBps = 1;
        }
        context.inputSpeedInBytesPerSec = inputSpeedBps;
        // Until a bandwidth estimate arrives, the measured input speed stands in for the output
        // speed.
        if (!outputSpeedKnown) {
            context.outputSpeedInBytesPerSec = context.inputSpeedInBytesPerSec;
        }
    }

    /**
     * This method sets whether a time next packet flag should be added to the next header
     */
    public void setSendTimeNextPacket(boolean flag) {
        context.setSendTimeNextPacket(flag);
    }

    /** {@inheritDoc}
     */
    public void endConsuming(int reason, Throwable arg) {
        consumer.endConsuming(reason, arg);
    }

    /** {@inheritDoc}
     */
    public void warn(Throwable cause) {
        consumer.warn(cause);
    }

    /** {@inheritDoc}
     */
    public void setDataConsumer(DataConsumer consumer) {
        this.consumer = consumer;
    }

    /** {@inheritDoc}
     */
    public int getMaximumOverheadBytes() {
        // The most bytes addHeader writes before offset: one flag byte plus two bytes each for
        // round trip and bandwidth.
        return 5;
    }

    /** {@inheritDoc}
     */
    public synchronized int addHeader(byte[] data, int offset, int length, WDContext wdContext) {
        // Writes the header backwards into the space before offset and returns where it starts.
        // The caller must leave getMaximumOverheadBytes free there. With the feature off, offset
        // is returned and nothing is written.
        boolean shouldSendRoundTripTime = context.sendRoundTripTime();
        boolean shouldSendInputSpeed = context.sendInputSpeed();
        boolean shouldSendTimeNextPacket = context.sendTimeNextPacket();
        boolean shouldSendRoundTripToken = context.sendRoundTripToken();

        int roundTripOffset = offset;
        if (shouldSendRoundTripTime) {
            roundTripOffset -= 2;
        }
        int bandwidthOffset = roundTripOffset;
        if (shouldSendInputSpeed) {
            bandwidthOffset -= 2;
        }
        int index;
        if (startUsingWDHighThroughput && canDoWDHighThroughput) {
            index = bandwidthOffset - 1;
            if (wdContext.needToSendInterrupt()) {
                // Flags are ORed in, so any bits already in this byte are kept.
                data[index] |=  WD_TO_WD_INTERRUPT_VIRTUAL_WRITE;
                wdContext.setNeedToSendInterrupt(false);
            }

            if (shouldSendRoundTripTime) {
                data[index] |= WD_TO_WD_ROUND_TRIP_ESTIMATE;
                // Clamped so the value fits the two little-endian bytes below.
                if (context.roundTripTime > 0xffff) {
                    context.roundTripTime = 0xffff;
                }
                data[roundTripOffset] = (byte)(context.roundTripTime & 0xff);
                data[roundTripOffset + 1] = (byte)(context.roundTripTime >>> 8);
                context.setSendRoundTripTime(false);
            }
            if (shouldSendInputSpeed) {
                data[index] |= WD_TO_WD_BANDWIDTH_ESTIMATE;
                long inputSpeedHeader = context.inputSpeedInBytesPerSec;
                int i = 0;
                // Shifts until bit 31 is set. i counts the shifts, and the 11 bits after the
                // leading one become the mantissa. 2048 needs 20 shifts, giving mantissa 0 and
                // header 20 << 11, which decodes back to 2048. The loop ends only for a nonzero
                // speed, and calculateBandwidth never stores less than 1.
                while ((inputSpeedHeader & 0xffffffff80000000L) == 0) {
                    inputSpeedHeader <<= 1;
                    i++;
                }
                int result = (int) (inputSpeedHeader >>> 20);
                result &= 0x7ff;
                result |= i << 11;
                data[bandwidthOffset] = (byte) result;
                data[bandwidthOffset+1] = (byte) (result >>> 8);
                context.setSendInputSpeed(false);
            }
            if (shouldSendTimeNextPacket) {
                // While packetSent blocks the flag, it stays pending in the context and goes out
                // on a later header.
                if (!packetSent) {
                    data[index] |= WD_TO_WD_TIME_NEXT_PACKET;
                    context.setSendTimeNextPacket(false);
                    packetSent = true;
                }
            }
            if (shouldSendRoundTripToken) {
                data[index] |= WD_TO_WD_ROUND_TRIP_TOKEN;
                // The send time and size feed the transmission time subtraction in
                // calculateRoundTripTime. length + 1 counts the flag byte.
                timeRoundTripTokenWasSent = System.currentTimeMillis();
                roundTripSentPacketSize = length + 1;
                context.setSendRoundTripToken(false);
            }
            // A header without the flag clears packetSent, so two consecutive headers never both
            // carry the time-next-packet flag.
            if (packetSent) {
                if ((data[index] & WD_TO_WD_TIME_NEXT_PACKET) == 0) {
                    packetSent = false;
                }
            }
        } else {
            index = offset;
        }
        return index;
    }

    /**
     * This method sets the Winstation Driver Dispatcher so that it can access data when necessary
     */
    public void setDispatcher(WDDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * This method is used to find the length of a packet given its size. The returned value takes into account the tcp
     * overhead and any SSL overhead inherent when encrypting data
     */
    public int getTrueTransmissionLength(int size) {
        // A 1000-byte payload without SSL overhead counts as 1056 bytes.
        return (size + TCP_OVERHEAD + dispatcher.getSSLOverhead());
    }

    /**
    * This method returns the outputSpeedInBytesPerSec field
     */
    public long getOutputSpeedInBytesPerSec() {
        return context.outputSpeedInBytesPerSec;
    }

    /**
     * This method returns the high throughput context
     */
    public HighThroughputContext getContext() {
        return this.context;
    }
}
