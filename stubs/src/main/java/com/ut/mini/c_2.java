/*
 * Stand-in for the online SDK's analytics tracker (com.ut.mini), which can't be had here.
 * It sends nothing. Members called by the app only.
 */
package com.ut.mini;

import java.util.HashMap;
import java.util.Map;

public class c_2 {

    /** Sends an event built by {@link a}; the stand-in drops it. */
    public void a(Map<String, String> event) {
    }

    /** Builds one event: its id, its duration and its properties. */
    public static class a {
        private final Map<String, String> mEvent = new HashMap<String, String>();

        public a(String eventId) {
            mEvent.put("eventId", eventId);
        }

        public a a(long duration) {
            mEvent.put("duration", String.valueOf(duration));
            return this;
        }

        public a a(String key, String value) {
            mEvent.put(key, value);
            return this;
        }

        public Map<String, String> a() {
            return mEvent;
        }
    }
}
