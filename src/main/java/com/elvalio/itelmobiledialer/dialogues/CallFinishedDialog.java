/*
 * Shows a title-less, dialog-styled screen after a call, filled from the intent's "title",
 * "message" and "show_duration" extras. It closes on the cancel button, after three seconds, or
 * when a local broadcast on the dialer GUI action carries one of several keys. onCreate registers
 * the broadcast receiver and starts the timer, and onDestroy cancels the timer and unregisters the
 * receiver, so the two methods must stay paired. Every close path goes through the overridden
 * finish(), which drops the exit animation.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;

import java.util.Timer;
import java.util.TimerTask;

public class CallFinishedDialog extends Activity
{
	private SharedPreferences preferences;
    private String callNumber;
    private String dialogTitle, confirmationMessage,callDuration;
    private Timer timer;
    
	 /**
	  * Finishes the screen when a broadcast's extras hold any of the five keys checked below; a
	  * broadcast with no extras, or with only other keys, leaves it open.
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
        
        // The window feature above must be requested before this call, because the platform
        // rejects feature requests once content has been set.
        setContentView(R.layout.layout_call_finished_dialog);
        
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver,new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        preferences = getSharedPreferences("SalamDialer", Context.MODE_PRIVATE);
        
	    callNumber = getIntent().getStringExtra("number");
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
	    // The message view is shown or hidden explicitly, so its visibility always matches whether
	    // the extra was sent.
	    if (confirmationMessage != null)
	    {
	    	findViewById(R.id.confirmation_message).setVisibility(View.VISIBLE);
	    	((TextView) findViewById(R.id.confirmation_message)).setText(confirmationMessage);
	    }
	    else
	    {
	    	findViewById(R.id.confirmation_message).setVisibility(View.GONE);
	    }
	    callDuration = getIntent().getStringExtra("show_duration");
	    if(callDuration!=null)
	    {
	    	 // The duration line is the call_duration string followed directly by the extra, with
	    	 // no separator added; any spacing must come from the resource or from the extra
	    	 // itself.
	    	 findViewById(R.id.call_duration).setVisibility(View.VISIBLE);
		    	((TextView) findViewById(R.id.call_duration)).setText(getString(R.string.call_duration)+callDuration);
	    }
	    else
	    {
	    	findViewById(R.id.call_duration).setVisibility(View.GONE);
	    }
	    
	    findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
		     
		     @Override
		     public void onClick(View arg0) {
		    	 finish();
		     }
		 });
	    
	   
	    
	    // The call-back button is always hidden on this screen.
	    findViewById(R.id.buttonCallBack).setVisibility(View.GONE);
	    
	    
	    
	    // Auto-closes after 3000 ms; the task runs on the Timer's own background thread and does
	    // nothing but call finish().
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
	    }, 3000);
	    
	    
	    
	}

	
	    
	    @Override
	    protected void onDestroy() 
	    {
	    	// Cancelling the timer keeps a pending auto-close from running after the activity is
	    	// gone, and unregistering here balances the registration made in onCreate.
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
