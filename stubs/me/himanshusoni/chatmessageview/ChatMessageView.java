// Stand-in for the chat-bubble library's ChatMessageView: a plain container for one message's
// views, inflated from the chat row layouts.
package me.himanshusoni.chatmessageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ChatMessageView extends RelativeLayout {

    public ChatMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
