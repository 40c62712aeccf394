// Stand-in for the card-reader SDK's MessageHandler: shows status lines in a TextView, posting
// from any thread to the UI thread.
package com.symevan;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class MessageHandler {
    private final TextView view;
    private final Handler ui = new Handler(Looper.getMainLooper());

    public MessageHandler(TextView view) {
        this.view = view;
    }

    // Adds msg as a new line under the earlier ones.
    public void sendMessage(final String msg) {
        ui.post(new Runnable() {
            @Override
            public void run() {
                view.append(msg + "\n");
            }
        });
    }
}
