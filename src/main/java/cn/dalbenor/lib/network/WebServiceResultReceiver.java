package cn.dalbenor.lib.network;

/**
 * Gets the result of Webservice.Call on the main thread: the returned text, an error message, or null.
 */
public interface WebServiceResultReceiver {
    /**
     * Errors come back as text too, and null is possible, so check before use.
     */
    void onResult(String result);
}
