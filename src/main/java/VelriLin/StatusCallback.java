/*
 * Receives a status message tagged with a stream id.
 */
package VelriLin;

public interface StatusCallback {
    void onStatus(int streamId, String message);
}
