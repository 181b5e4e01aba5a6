/*
 * Callback contract for API results, with FAILED and SUCCESS result codes.
 */
package com.dranotia.android.skep.worker.util.network;

public interface ApiListener {
    int FAILED = -1;
    int SUCCESS = 0;

    void sendResult(String type, int resultCode, Object... data);
}
