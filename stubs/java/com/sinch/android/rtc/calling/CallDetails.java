// Stand-in for the Sinch SDK (calling host; not served by any registry): what is known about a call.
package com.sinch.android.rtc.calling;

import com.sinch.android.rtc.SinchError;

public interface CallDetails {

    /** Why the call ended, or null when it did not end through a failure. */
    SinchError getError();
}
