/*
 * Shows a dialog whose body comes from the "message" extra and whose title and optional link come
 * from a JSON string in the "additionalData" extra. When that JSON has a "launchURL", a sentence
 * asking the user to visit is appended, and the last "link" in the text is turned into a link to
 * that URL. Both buttons only close the screen, and a JSON parse error shows fixed error text
 * under the default title.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.az.teleport.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomDialogActivity extends Activity {

	private TextView titleView;
	private TextView contentView;
	
	/**
	 * Used as the title unless the JSON supplies a "title" key; it is also the title shown when
	 * parsing fails.
	 */
	private String defaultTitle = "Notification";
	private JSONObject additionalData = null;
	
	private String message;
	
	private Button cancelButton;
	private Button okButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_custom_dialog);

	    cancelButton = (Button) findViewById(R.id.cancel_button);
	    okButton = (Button) findViewById(R.id.ok_button);
	    
	    cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	    
	    okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	    titleView = (TextView) findViewById(R.id.dialog_title);
	    contentView = (TextView) findViewById(R.id.dialog_content);

	   try {

	       if(this.getIntent().hasExtra("additionalData")){
	           this.additionalData = new JSONObject(this.getIntent().getStringExtra("additionalData"));
	       }

	       String richMessage = this.getIntent().getStringExtra("message").toString();
	       boolean isActive = this.getIntent().getBooleanExtra("isActive", false);
	       String url = null;

	       this.message = richMessage;

	       if(this.additionalData != null){

	           if(this.additionalData.has("title"))
	               this.defaultTitle = this.additionalData.getString("title");

	           if(this.additionalData.has("launchURL")){
	               url = this.additionalData.getString("launchURL");

	               // An empty message, or one ending with a period, gets " Please visit this
	               // link." appended; otherwise ". " comes first, so "Top up" becomes "Top up.
	               // Please visit this link."
	               if(this.message.isEmpty() || this.message.charAt(this.message.length() - 1) == '.') {
	                   this.message = richMessage + " Please visit this link.";
	               }else{
	                   this.message = richMessage + ". Please visit this link.";
	               }
	           }
	       }

	       this.contentView.setText(this.message);

	       titleView.setText(this.defaultTitle);

	       if (url != null) {
	           final String finalURL = url;
	           // links only the last occurrence of "link" in the message
	           Pattern pattern = Pattern.compile("link(?!.*link)");
	           // The filter ignores the matched text and returns the launchURL for every match, so
	           // the single matched word "link" opens that URL.
	           Linkify.TransformFilter filter = new Linkify.TransformFilter() {
	               @Override
	               public String transformUrl(Matcher match, String url) {
	                   return finalURL;
	               }
	           };
	           Linkify.addLinks(this.contentView, pattern, null, null, filter);
	       }

	   } catch (JSONException ex){
	       titleView.setText(this.defaultTitle);
	       this.contentView.setText("JSON Error");
	   }

	}
}
