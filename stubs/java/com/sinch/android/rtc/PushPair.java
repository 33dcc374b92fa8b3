// Stand-in for the Sinch SDK (calling host; not served by any registry): the push a caller must send so that an absent callee
// hears of the call.
package com.sinch.android.rtc;

public class PushPair {
}
