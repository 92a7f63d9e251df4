package com.dorderio.adchoice;

/**
 * One piece of background work: start begins it, onResult reports it, with error set when it
 * failed.
 */
interface LoadCallback<T> {
    void start();

    /**
     * When error is true, result carries the failure instead of the normal value.
     */
    void onResult(boolean error, T result);
}
