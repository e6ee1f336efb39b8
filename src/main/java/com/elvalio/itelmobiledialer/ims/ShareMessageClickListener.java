/*
 * Shares a single selected message through ImsContactChecker.shareMessage, passing its mime type,
 * its text and a content URI for any attached file. With nothing selected, it shows a toast. With
 * more than one message selected, it shares nothing but still leaves selection mode.
 */
package com.elvalio.itelmobiledialer.ims;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.elvalio.itelmobiledialer.model.Message;
import com.elvalio.itelmobiledialer.util.GenericFileProvider;
import com.elvalio.itelmobiledialer.util.AppContext;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.az.teleport.R;
import com.elvalio.itelmobiledialer.xdatabase.MessageStore;

import java.io.File;

final class ShareMessageClickListener implements View.OnClickListener {
    final MessageFragment fragment;

    ShareMessageClickListener(MessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        if (fragment.selectedMessages.size() == 0) {
            AppLog.showToast(fragment.getString(R.string.nothingToCopy));
        } else {
            // Only a selection of exactly one message is shared.
            if (fragment.selectedMessages.size() == 1) {
                Cursor cursor = MessageStore.MessageQuery.getMessagesByCaller(fragment.selectedMessages.get(0));
                if (cursor != null && cursor.moveToFirst()) {
                    Message message = new Message(cursor);
                    Uri fileUri = null;
                    // A message without a file path is shared as text with a null URI.
                    if (!TextUtils.isEmpty(message.filePath)) {
                        // A FileProvider URI is produced only when this authority matches a
                        // provider declared for the app; here it is the package name plus a fixed
                        // suffix.
                        String authority = AppContext.context.getPackageName() + ".my.package.name.provider";
                        fileUri = GenericFileProvider.getUriForFile(AppContext.context, authority, new File(message.filePath));
                    }
                    ImsContactChecker.shareMessage(fragment.getActivity(), message.mimeType, message.content, fileUri);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            fragment.exitSelectionMode();
        }
    }
}
