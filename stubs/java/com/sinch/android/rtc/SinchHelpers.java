// Stand-in for the Sinch SDK (calling host; not served by any registry): tells call pushes from other pushes.
package com.sinch.android.rtc;

import java.util.Map;

public class SinchHelpers {

    /** The key of a call push payload; its value, a JSON object, names the call (call_id) and the callee. */
    static final String PUSH_KEY = "sinch";

    public static boolean isSinchPushPayload(Map<?, ?> payload) {
        return payload != null && payload.containsKey(PUSH_KEY);
    }
}
