/*
 * Shows a low-balance version of the post-call screen. It reuses the same layout and hides the
 * duration line. It adds a top-up button that opens the dashboard with a "show_topup" extra. For
 * numbers that DataHelper does not report as subscribers, it also shows an invite button that
 * sends an SMS straight to the called number. The screen closes on the same dialer GUI broadcast
 * keys, through its buttons, or after ten seconds, and onDestroy undoes the timer and receiver set
 * up in onCreate.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CallFinishedDialogLowBalance extends Activity
{
	private static String smsSentAction = "sms_sent";
	private static String smsDeliveredAction = "sms_delivered";
	/**
	 * A message longer than this many characters is split and sent as a multipart SMS.
	 */
	private static int maxSingleSmsLength = 160;
	private static short shortCode = 8901;
	private SharedPreferences preferences;
    private String callNumber, dialogTitle, confirmationMessage;
    private Timer timer;
    
	 /**
	  * Finishes on any of the five listed extra keys; absent extras or other keys leave the screen
	  * open.
	  */
	 private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
	        
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            try {
	            	
	            	Bundle extras = intent.getExtras();
	            	
	            	if(extras != null)
	                {
	                	if(extras.containsKey("startcall"))
	                	{
	                		finish();
	                	}
	                	else if(extras.containsKey("startvideocall"))
	                	{
	                		finish();
	                	}
	                	else if(extras.containsKey("startpaidcall"))
	                	{
	                		finish();
	                	}
	                	else if(extras.containsKey("callivr"))
	                	{
	                		finish();
	                	}
	                	else if(extras.containsKey("Close_call_dailogs"))
	                	{
	                		finish();
	                	}
	                }
	            	
	            	
	            }
	            catch (Exception e) 
	            {
					e.printStackTrace();
				}
	            
	            
	        }
	    };
	 
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
      //show dialog view without any title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.layout_call_finished_dialog);
        
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver,new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        preferences = getSharedPreferences("SalamDialer", Context.MODE_PRIVATE);
        
	    callNumber = getIntent().getStringExtra("number");
	    // With no "number" extra, the literal "Text" is used as the number, both for the
	    // subscriber lookup and as the SMS destination.
	    if (callNumber == null)
	    {
	    	callNumber = "Text";
	    }
	    
	    dialogTitle = getIntent().getStringExtra("title");
	    if (dialogTitle != null)
	    {
	    	((TextView) findViewById(R.id.title)).setText(dialogTitle);
	    }
	    confirmationMessage = getIntent().getStringExtra("message");
	    if (confirmationMessage != null)
	    {
	    	findViewById(R.id.confirmation_message).setVisibility(View.VISIBLE);
	    	((TextView) findViewById(R.id.confirmation_message)).setText(confirmationMessage);
	    }
	    else
	    {
	    	findViewById(R.id.confirmation_message).setVisibility(View.GONE);
	    }
	    
	    // The duration line is always hidden on this screen, whatever extras arrive.
	    findViewById(R.id.call_duration).setVisibility(View.GONE);
	    
	    Button cancelButton = (Button)findViewById(R.id.buttonCancel);
	    
	    // A known subscriber gets no invite button, which leaves only top-up; for anyone else, the
	    // cancel button is relabelled and used as the invite action.
	    if(DataHelper.getInstance(this).hasSubscriber(callNumber))
	    {
	    	cancelButton.setVisibility(View.GONE);
	    }
	    else
	    {
	    	cancelButton.setVisibility(View.VISIBLE);
	    	cancelButton.setText(getString(R.string.menu_invite));
	    	 findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
			     
			     @Override
			     public void onClick(View arg0) {
				        SmsManager smsManager = SmsManager.getDefault();
							
				        PendingIntent sentPI = PendingIntent.getBroadcast(CallFinishedDialogLowBalance.this, 0,
				        		new Intent(smsSentAction), 0);
				
				        PendingIntent deliveredPI = PendingIntent.getBroadcast(CallFinishedDialogLowBalance.this, 0,
				                new Intent(smsDeliveredAction), 0);
				        
				        String message = getString(R.string.sms_body);
				        
				        // For example, a 200-character body exceeds 160 and is split by
				        // divideMessage, while a 160-character body goes out as one message with
				        // the sent and delivered intents attached.
				        if(message.length() > maxSingleSmsLength){
							ArrayList<String> parts = smsManager.divideMessage(message);															
							smsManager.sendMultipartTextMessage(callNumber, null, parts, null, null);
						}
						else
						{						
							smsManager.sendTextMessage(callNumber, null, message, sentPI, deliveredPI);
						}
						
				       // The screen closes right after the SMS is handed to SmsManager, without
				       // waiting for any sent or delivered result.
				       finish(); 
			     }
			 });
	    	 
	    }
	    
	   
	    
	    final Button callBackButton = (Button) findViewById(R.id.buttonCallBack);
	    callBackButton.setText(getString(R.string.menu_topup));
	    callBackButton.setOnClickListener(new View.OnClickListener() 
	    {		     
		     @Override
		     public void onClick(View arg0) 
		     {
		    	// The dashboard starts with an empty "show_topup" extra, and this screen finishes
		    	// straight away so the top-up flow replaces the post-call prompt.
		    	Intent intentHome = new Intent(CallFinishedDialogLowBalance.this, DashboardActivity.class);
				intentHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intentHome.putExtra("show_topup", "");
				startActivity(intentHome);
					finish();
		     }
		 });
	    
	    // Auto-closes after 10000 ms on the Timer's background thread, unless a button or a
	    // broadcast closes the screen first.
	    timer = new Timer();
	    timer.schedule(new TimerTask() {
	        @Override
	        public void run() 
	        {
	        	try 
	        	{
	        		
		        	finish();
				}
	        	catch (Exception e) 
	            {
					e.printStackTrace();
				}
	        }
	    }, 10000);
	}

	    
	    @Override
	    protected void onDestroy() 
	    {
	    	// Cancelling stops a pending timer task, and unregistering balances the registration
	    	// made in onCreate.
	    	timer.cancel();
	    	LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
	    	super.onDestroy();
	    }

	    @Override
	    public void finish() {

	        super.finish();

	        // Prevent default animation
	        overridePendingTransition(0, 0);
	    }

	
	
}
