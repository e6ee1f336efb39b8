package com.elvalio.itelmobiledialer.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.az.teleport.R;

/**
 * Builds the app's message dialogs: a caller sets the fields of a DialogBuilder and calls build().
 */
public final class DialogProvider {
    private DialogProvider() {
    }

    public static DialogBuilder builder(Context context) {
        return new DialogBuilder(context);
    }

    /** Kinds of message; an error is shown under the error title when no title is given. */
    public enum DialogType {
        ERROR
    }

    public static final class DialogBuilder {
        private final Context context;
        public boolean showTitle = true;
        public String title;
        public String message;
        public DialogType type;
        /** The button's action; when null the button just closes the dialog. */
        public View.OnClickListener leftClickListener;

        DialogBuilder(Context context) {
            this.context = context;
        }

        /** Null when there is no context to show the dialog in. */
        public Dialog build() {
            if (context == null) {
                return null;
            }
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_message);
            TextView titleView = dialog.findViewById(R.id.dialog_title);
            if (showTitle) {
                titleView.setText(title != null ? title : type == DialogType.ERROR ? context.getString(R.string.error) : "");
            } else {
                titleView.setVisibility(View.GONE);
            }
            ((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
            Button button = dialog.findViewById(R.id.dialog_button);
            button.setOnClickListener(leftClickListener != null ? leftClickListener : v -> dialog.dismiss());
            return dialog;
        }
    }
}
