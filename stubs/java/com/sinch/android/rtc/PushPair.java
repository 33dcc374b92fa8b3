// Stand-in for the Sinch SDK (calling host; not served by any registry): the push a caller must send so that an absent callee
// hears of the call. The payload's one key is SinchHelpers' "sinch".
package com.sinch.android.rtc;

import java.util.Map;

public class PushPair {

    private final Map<String, String> payload;

    PushPair(Map<String, String> payload) {
        this.payload = payload;
    }

    /** The push message's data, to be handed unchanged to relayRemotePushNotificationPayload. */
    public Map<String, String> getPushPayload() {
        return payload;
    }
}
