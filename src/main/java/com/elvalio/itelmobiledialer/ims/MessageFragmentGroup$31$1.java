package com.elvalio.itelmobiledialer.ims;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Keyboard result receiver. For any result code it repeats the fragment call made on touch.
 */
class MessageFragmentGroup$31$1 extends ResultReceiver{
    final MessageFragmentGroup$31 parent;

    MessageFragmentGroup$31$1(final MessageFragmentGroup$31 new1, Handler handler) {
        super(handler);
        parent = new1;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        MessageFragmentGroup.access$7700(parent.group);
    }
}
