// Stand-in for the Sinch SDK (calling host; not served by any registry): builds a client for one user.
// Calls are routed inside this process, so there is no Sinch host to sign in to: the application
// key, secret and environment host are taken and not used.
package com.sinch.android.rtc;

import android.content.Context;

public class SinchClientBuilder {

    private String userId;

    SinchClientBuilder() {
    }

    public SinchClientBuilder context(Context context) {
        return this;
    }

    public SinchClientBuilder userId(String userId) {
        this.userId = userId;
        return this;
    }

    public SinchClientBuilder applicationKey(String applicationKey) {
        return this;
    }

    public SinchClientBuilder applicationSecret(String applicationSecret) {
        return this;
    }

    public SinchClientBuilder environmentHost(String environmentHost) {
        return this;
    }

    public SinchClient build() {
        return new SinchClient(userId);
    }
}
