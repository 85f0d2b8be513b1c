/*
 * Calls proc() up to retryMax times, pausing retryWait milliseconds between attempts, and returns
 * the first result or null. Every exception is kept in errorList, which is never cleared, so it
 * builds up across doRetry calls on one instance.
 */
package com.lanretix.auoneshopping.activity;

import java.util.ArrayList;
import java.util.List;

abstract class RetryTarget<T> {

    static final int RETRY_MAX = 3;
    static final long RETRY_WAIT = 1000;

    List<Exception> errorList;

    int retryMax;
    long retryWait;

    abstract T proc() throws Exception;

    public RetryTarget() {
        this(RETRY_MAX, RETRY_WAIT);
    }

    public RetryTarget(int retryMax, long retryWait) {
        errorList = new ArrayList<Exception>(this.retryMax);
        this.retryMax = retryMax;
        this.retryWait = retryWait;
    }

    /**
     * With the defaults 3 and 1000, the first attempt runs at once and each later one follows a
     * wait of about 1 s; if all three throw, the result is null. The do-while calls proc() at
     * least once even when retryMax is 0 or less. A proc() that returns null looks the same as
     * total failure, and an interrupt during a wait also gives null.
     */
    public T doRetry() {
        int retryCounter = 0;
        do {
            if (retryCounter != 0) {
                try {
                    Thread.sleep(retryWait);
                } catch (InterruptedException e) {
                    // 待機中に割り込まれた場合は中断する
                    return null;
                }
            }
            try {
                return proc();
            } catch (Exception e) {
                errorList.add(e);
            } finally {
                retryCounter++;
            }
        } while(retryCounter < retryMax);
        return null;
    }
}
