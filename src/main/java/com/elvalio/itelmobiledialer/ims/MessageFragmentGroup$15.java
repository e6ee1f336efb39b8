package com.elvalio.itelmobiledialer.ims;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.model.Message;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.GenericFileProvider;
import com.elvalio.itelmobiledialer.xdatabase.MessageQuery;

import java.io.File;

/**
 * Click handler that shares the selected message through the system share flow.
 */
final class MessageFragmentGroup$15 implements View.OnClickListener {
    final MessageFragmentGroup group;

    MessageFragmentGroup$15(MessageFragmentGroup this$0) {
        this.group = this$0;
    }

    @Override
    public final void onClick(View v) {
        if (this.group.selectedMessageIds.size() == 0) {
            AppLog.showToast(this.group.getString(R.string.nothingToCopy));
        } else {
            // Sharing only happens when exactly one message is selected. With more, the selection
            // is simply cleared.
            if (this.group.selectedMessageIds.size() == 1) {
                Cursor cursor = MessageQuery.getMessagesByCaller(this.group.selectedMessageIds.get(0));
                if (cursor != null && cursor.moveToFirst()) {
                    Message message = new Message(cursor);
                    Uri imageUri = null;
                    // A file URI is built only when the message has a file path. Text-only
                    // messages are shared with a null URI.
                    if (!TextUtils.isEmpty(message.filePath)) {
                        // The authority is derived from the package name, so it follows the
                        // application id.
                        String authority = AppContextHolder.getInstance().context.getPackageName() + ".my.package.name.provider";
                        File file = new File(message.filePath);
                        imageUri = GenericFileProvider.getUriForFile(AppContextHolder.getInstance().context, authority, file);
                    }
                    ImsContactChecker.shareMessage(this.group.getActivity(), message.mimeType, message.content, imageUri);
                }
            }
            this.group.exitSelectionMode();
        }
    }
}
