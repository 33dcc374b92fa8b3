// Stand-in for the Sinch SDK (calling host; not served by any registry): the stages of a call.
package com.sinch.android.rtc.calling;

public enum CallState {
    INITIATING, PROGRESSING, ESTABLISHED, ENDED
}
