package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.az.teleport.R;

/**
 * Hosts the one alert that tells why a call could not be placed. DialerService.showCallError maps
 * the switch's answer (408, 503, 486, 404, 403, low balance, call limit, destination not allowed,
 * or a reason text of its own) onto a {@link DialogType} in the extra KEY_DIALOG_TYPE; the
 * reason text comes in KEY_DIALOG_MESSAGE. Every way the alert closes ends the activity.
 */
public class DialogActivity extends Activity {

    /** Why a call failed; each value has its own message. */
    public enum DialogType {
        TIME_OUT(R.string.call_error_time_out),
        SERVICE_UNAVAILABLE(R.string.call_error_service_unavailable),
        BUSY(R.string.call_error_busy),
        INVALID_NUMBER(R.string.call_error_invalid_number),
        FORBIDDEN(R.string.call_error_forbidden),
        INSUFFICIENT_BALANCE(R.string.call_error_insufficient_balance),
        CALL_LIMIT_EXCEED(R.string.call_error_call_limit_exceed),
        DESTINATION_NOT_ALLOWED(R.string.call_error_destination_not_allowed),
        ERROR_REASON(R.string.call_error_reason);

        public final int message;

        DialogType(int message) {
            this.message = message;
        }
    }

    /** The alert on screen, kept so that a test or a new intent can read it. */
    public AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogType type = (DialogType) getIntent().getSerializableExtra("KEY_DIALOG_TYPE");
        if (type == null) {
            finish();
            return;
        }
        String message = getString(type.message);
        String reason = getIntent().getStringExtra("KEY_DIALOG_MESSAGE");
        if (type == DialogType.ERROR_REASON && reason != null && reason.length() > 0) {
            message = reason;
        }
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.call_error_title)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, (d, which) -> finish())
                .create();
        dialog.setOnDismissListener(d -> finish());
        dialog.show();
    }
}
