// Stand-in for the Sinch SDK's CallState (the Sinch calling SDK is not served).
package com.sinch.android.rtc.calling;

public enum CallState {
    INITIATING, PROGRESSING, ESTABLISHED, ENDED
}
