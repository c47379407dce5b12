/*
 * Callback interface that receives a single string result through processFinish.
 */
package com.belberen.app.helper;

public interface AsyncResponse {
    void processFinish(String output);
}
