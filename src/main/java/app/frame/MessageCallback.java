/*
 * Hands each Message from an Android Handler to ZoomPageView.dispatchMessage along with the stored
 * owner, returning its result as the handled flag.
 */
package app.frame;

import android.os.Handler;
import android.os.Message;

public final class MessageCallback implements Handler.Callback {
    public final ZoomPageView owner;

    public MessageCallback(ZoomPageView owner) {
        this.owner = owner;
    }

    @Override
    public final boolean handleMessage(Message message) {
        return ZoomPageView.dispatchMessage(owner, message);
    }
}
