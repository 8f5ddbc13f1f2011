/*
 * A callback that receives a finished string result together with an integer status.
 */
package de.talvizo.dewpointandroid.helper;

public interface CompleteListenerStatus {
    void resultCallback(String result, int Status);
}
