// Stand-in for the Sinch SDK (calling host; not served by any registry): hears how a call goes. onShouldSendPushNotification comes
// when the called user has no started client in this process: a call push (see SinchHelpers) must
// reach that user's device, whose client gets it through relayRemotePushNotificationPayload.
package com.sinch.android.rtc.calling;

import com.sinch.android.rtc.PushPair;

import java.util.List;

public interface CallListener {

    void onCallProgressing(Call call);

    void onCallEstablished(Call call);

    void onCallEnded(Call call);

    void onShouldSendPushNotification(Call call, List<PushPair> pushPairs);
}
