package com.dorderio.adchoice;

/**
 * One piece of background work: onTimeout starts it (callers call it directly), onResult reports
 * it, with error set when it failed.
 */
interface LoadCallback<T> {
    void onTimeout();

    void onResult(boolean error, T result);
}
