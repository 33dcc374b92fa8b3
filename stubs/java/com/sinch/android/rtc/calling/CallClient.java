// Stand-in for the Sinch SDK (calling host; not served by any registry): places calls and hands over incoming ones.
package com.sinch.android.rtc.calling;

public interface CallClient {

    void addCallClientListener(CallClientListener listener);

    Call callUser(String userId);

    /** The live call with that id on this client, or null. */
    Call getCall(String callId);
}
