package com.renralin.cdc.connector.model.internal;

import com.google.common.base.Stopwatch;

/**
 * What the processors of one operation share: the operation's transaction id, type and table, a
 * stopwatch, and the counts of messages sent, puts and takes that GGExit adds to its totals.
 */
public class CDCMessageContext {

    private Stopwatch stopwatch;
    private String transactionId;
    /**
     * Holds the zero char until withOpType is called.
     */
    private char opType;
    private String table;
    private long numberOfMessagesSent;
    private long numberOfTakes;
    private long numberOfPuts;

    /**
     * Each with and reset method returns this, so a context can be set up in one chain.
     */
    public CDCMessageContext withStopWatch(Stopwatch stopwatch) {
        this.stopwatch = stopwatch;
        return this;
    }

    public Stopwatch getStopwatch() {
        return this.stopwatch;
    }

    public CDCMessageContext withTransactionId(String transactionId) {
        this.transactionId = transactionId;
        return this;
    }

    public CDCMessageContext withOpType(char opType) {
        this.opType = opType;
        return this;
    }

    public CDCMessageContext withTable(String table) {
        this.table = table;
        return this;
    }

    /**
     * The resets let one context serve the next operation without carrying its counts over.
     */
    public CDCMessageContext resetNumberOfMessagesSent() {
        this.numberOfMessagesSent = 0;
        return this;
    }

    public CDCMessageContext resetNumberOfTakes() {
        this.numberOfTakes = 0;
        return this;
    }

    public CDCMessageContext resetNumberOfPuts() {
        this.numberOfPuts = 0;
        return this;
    }

    /**
     * Counts one message sent by a processor.
     */
    public void incrementNumberOfMessagesSent() {
        this.numberOfMessagesSent++;
    }

    public long getNumberOfMessagesSent() {
        return this.numberOfMessagesSent;
    }

    public long getNumberOfTakes() {
        return this.numberOfTakes;
    }

    public long getNumberOfPuts() {
        return this.numberOfPuts;
    }
}
