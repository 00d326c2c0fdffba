package com.renralin.cdc.connector.core;

/**
 * Works on one input of type T within a context of type C.
 */
public interface Processor<C, T> {

    String getInstanceId();

    /**
     * Any exception goes back to the caller unhandled.
     */
    void process(C context, T input) throws Exception;
}
