/*
 * Asks whether to call a number or invite it, using the confirmation layout with OK relabelled for
 * an outgoing call and cancel relabelled for invitations. OK hands the number to
 * CallLauncher.startCall and finishes. Invite opens a second confirmation dialog; confirming it
 * broadcasts a send-SMS request on the dialer GUI action, then shows an alert whose closing
 * finishes the activity. onNewIntent replaces the stored number.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.util.CallLauncher;

public class CallOrInviteDialog extends Activity
{
	private static int maxSingleSmsLength = 160;
	private static short shortCode = 8901;
	private static String smsSentAction = "sms_sent";
	private static String smsDeliveredAction = "sms_delivered";
	private Button okButton, cancelButton;
    private String callNumber;
    Dialog invitationDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //show dialog view without any title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_confirmation_dialog);

        callNumber = getIntent().getStringExtra("number");
        // Without a number there is nothing to call or invite, so the screen closes before any
        // button is wired.
        if (callNumber == null)
        {
        	finish();
        	return;
        }
        
        ((TextView) findViewById(R.id.confirmation_message)).setText(getString(R.string.message_call_or_invite_dialog));
        
        okButton = (Button) findViewById(R.id.buttonOK);
        okButton.setText(getString(R.string.app_out));
        okButton.setOnClickListener(new View.OnClickListener()
        {
			
			@Override
			public void onClick(View v) {
				CallLauncher.startCall(CallOrInviteDialog.this, callNumber, true);
				finish();
			}
		});

        cancelButton = (Button) findViewById(R.id.buttonCancel);
        cancelButton.setText(R.string.title_invite);
        cancelButton.setOnClickListener(new View.OnClickListener() 
        {
			
			@Override
			public void onClick(View arg0) 
			{
				
				// The number is copied into a final local when invite is pressed, so the nested
				// listener captures it, and a later onNewIntent does not change an invitation
				// already open.
				final String number = callNumber;
				
					invitationDialog = new Dialog(CallOrInviteDialog.this);
			        invitationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			        invitationDialog.setContentView(R.layout.layout_confirmation_dialog);
			        // setCancelable(false) stops back presses and outside taps from closing this
			        // dialog, so only its own two buttons can end it.
			        invitationDialog.show();
			        invitationDialog.setCancelable(false);
			        
			        ((TextView) invitationDialog.findViewById(R.id.confirmation_message)).setText(getString(R.string.message_sms_charge_alert));
			        
			        Button okButton = (Button) invitationDialog.findViewById(R.id.buttonOK);
			        okButton.setOnClickListener(new View.OnClickListener() 
			        {
						
						@Override
						public void onClick(View view) 
						{
							String message = getString(R.string.sms_body);
							
							// The SMS is not sent here: the broadcast carries the "sendsms" key,
							// the recipient array in "to1" and the body in "compose" for a
							// receiver on the dialer GUI action.
							Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
							intent.putExtra("sendsms", "");
							intent.putExtra("to1", new String[] {number});
							intent.putExtra("compose", message);
							LocalBroadcastManager.getInstance(CallOrInviteDialog.this).sendBroadcast(intent);
							
							String alertMessage = getString(R.string.alert_invitation_sent_via_sms);
					        
					        AlertDialog.Builder builder = new AlertDialog.Builder(CallOrInviteDialog.this);
					        builder.setMessage(alertMessage).setNeutralButton(android.R.string.ok, null);

					        Log.d("InviteOrCallDialog", "Showing alert dialog: " + alertMessage);
					        
					        AlertDialog alert = builder.create();
					        // Dismissing or cancelling this alert finishes the activity, so the
					        // flow ends once the user acknowledges the invitation.
					        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {
									CallOrInviteDialog.this.finish();
								}
							});
					        
					        
					        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
								
								@Override
								public void onCancel(DialogInterface dialog) {
									CallOrInviteDialog.this.finish();
								}
							});
							
							alert.show();
							
					        
					        invitationDialog.dismiss();
							 
						}
					});
			        
			        Button cancelButton = (Button) invitationDialog.findViewById(R.id.buttonCancel);
			        cancelButton.setOnClickListener(new View.OnClickListener() 
			        {
						
						@Override
						public void onClick(View arg0) 
						{
							// Cancelling the inner dialog returns to the call-or-invite choice
							// without finishing the activity.
							invitationDialog.cancel();
							
						}
			        });
			 
				
			}
		});
    }
    
	@Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // A null intent keeps the current number, and a new intent without a number closes the
        // screen.
        if (intent == null)
        {
            return;
        }

        callNumber = intent.getStringExtra("number");
        if (callNumber == null)
        {
        	finish();
        	return;
        }
    }
}
