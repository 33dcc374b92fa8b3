// Stand-in for the Sinch SDK (calling host; not served by any registry): hears of incoming calls.
package com.sinch.android.rtc.calling;

public interface CallClientListener {

    void onIncomingCall(CallClient callClient, Call call);
}
