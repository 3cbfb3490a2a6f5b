package io.garravio.bitradio.api;

import org.json.JSONObject;

/**
 * Receives the result of a BitradioAPIReader call on the main thread.
 */
public interface BitradioAPIReaderCallbacks {

    void didFinishLoading(BitradioAPIReader reader, JSONObject data);

    void didFailedWithError(BitradioAPIReader reader, Throwable error);

    void statusInPercent(BitradioAPIReader reader, double percent);
}
