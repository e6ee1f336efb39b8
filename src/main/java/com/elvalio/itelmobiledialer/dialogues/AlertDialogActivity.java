/*
 * Shows the string from the "message" intent extra in a platform alert dialog with a single OK
 * button, and finishes the activity as soon as that dialog closes; with no message it finishes at
 * once.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

public class AlertDialogActivity extends Activity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String alertMessage = getIntent().getStringExtra("message");

        // The return after finish() is needed so that no dialog is built for a missing message.
        if (alertMessage == null)
        {
            finish();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(alertMessage);
        builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialogActivity.this.finish();
			}
		});

        Log.d("RateFragment", "Showing alert dialog: " + alertMessage);
        AlertDialog alert = builder.create();
        // OK, dismissal and cancellation each lead to finish(), so the activity never lingers
        // behind a closed dialog.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				AlertDialogActivity.this.finish();
			}
		});
        
        
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				AlertDialogActivity.this.finish();
			}
		});
        
        alert.show();
    }
	}
