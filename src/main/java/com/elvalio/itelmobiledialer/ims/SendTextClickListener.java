/*
 * Send button of a dialog that resends a message with new text. It reads the dialog text, and if
 * that text has more than one character after trimming, sends it with the stored caller id and
 * times and an attempt count one higher than before. A non-empty content type selects the send
 * that carries a file. Selection mode is left and the dialog is dismissed in every case.
 */
package com.elvalio.itelmobiledialer.ims;

import android.text.TextUtils;
import android.view.View;

import com.elvalio.itelmobiledialer.dialogues.MessageDialog;

final class SendTextClickListener implements View.OnClickListener {
    final MessageFragment fragment;
    final MessageDialog sendTextDialog;
    final String contentType;
    final String callerId;
    final long time;
    final int attempt;
    final long originalTime;
    final String filePath;
    final String fileExtension;

    @Override
    public final void onClick(View view) {
        String textMessage = sendTextDialog.getText();

        // trim().length() > 1 rejects "", " " and a single character such as "a", while "ab"
        // passes.
        if (textMessage.trim().length() > 1 && !TextUtils.isEmpty(textMessage)) {
            if (TextUtils.isEmpty(contentType)) {
                fragment.sendNewMessage(
                        MessageFragment.currentNumber, textMessage, callerId, time,
                        attempt + 1, MessageFragment.messageType, originalTime);
            } else {
                fragment.sendNewMessageWithFile(
                        MessageFragment.currentNumber, textMessage, callerId,
                        time, attempt + 1, MessageFragment.messageType,
                        filePath, fileExtension, contentType, originalTime);
            }
        }

        // This runs even when the text was rejected, so a too-short entry closes the dialog
        // without sending anything.
        fragment.exitSelectionMode();
        sendTextDialog.dismiss();
    }

    SendTextClickListener(MessageFragment fragment, MessageDialog sendTextDialog, String contentType, String callerId,
            long time, int attempt, long originalTime, String filePath, String fileExtension) {
        this.fragment = fragment;
        this.sendTextDialog = sendTextDialog;
        this.contentType = contentType;
        this.callerId = callerId;
        this.time = time;
        this.attempt = attempt;
        this.originalTime = originalTime;
        this.filePath = filePath;
        this.fileExtension = fileExtension;
    }
}
