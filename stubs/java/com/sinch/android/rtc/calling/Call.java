// Stand-in for the Sinch SDK (calling host; not served by any registry): one side of a call.
package com.sinch.android.rtc.calling;

public interface Call {

    String getCallId();

    String getRemoteUserId();

    CallDetails getDetails();

    void addCallListener(CallListener listener);

    /** Only the called side answers; both sides then hear onCallEstablished. */
    void answer();

    /** Either side ends the call; both sides then hear onCallEnded. */
    void hangup();
}
