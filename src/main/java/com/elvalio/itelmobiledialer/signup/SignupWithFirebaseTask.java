/*
 * Runs one signup request off the main thread and reports the outcome on it. onPreExecute shows a
 * progress dialog. doInBackground builds a GET URL from the digit-only mobile number, the request
 * ID and a XOR-masked uid, then reads the whole reply body. onPostExecute parses that body as
 * JSON: status "1" hands the reply's password, the stored number and the unmasked uid to the
 * SignupCallback, and any other status toasts the reply's description. Background failures yield
 * an empty string rather than an exception, so every error surfaces as a parse failure on the main
 * thread.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.service.DialerService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class SignupWithFirebaseTask extends AsyncTask {

    private String logTag = "FirebaseTask";
    /**
     * Read from DialerService when the task is constructed, so a later change to that static value
     * does not affect a task already created.
     */
    private String baseUrl = DialerService.baseUrl;

    /**
     * Ends in "?" so buildUrl can append the first query parameter directly.
     */
    private String endpointPath = "/api/signupWithFirebase.jsp?";

    private String requestId;
    private String mobileNumber;
    private String plainUid;
    private Activity activity;
    private ProgressDialog progressDialog;
    private SignupCallback resultListener;

    @Override
    protected final void onPostExecute(Object s) {
        // The raw AsyncTask passes Object, but the value is the String from doInBackground, which
        // is empty after any network or read failure.
        String response = (String) s;
        super.onPostExecute(response);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        Log.d(logTag, "onPostExecute: response length -> " + (response == null ? 0 : response.length()));
        try {
            JSONObject jObject = new JSONObject(response);

            Log.d(logTag, "onPostExecute: status -> " + jObject.getString("status"));
            Log.d(logTag, "onPostExecute: description -> " + jObject.getString("description"));
            Log.d(logTag, "onPostExecute: password -> " + (jObject.optString("password").isEmpty() ? "(none)" : "(hidden)"));

            // getString throws JSONException when status is absent, which lands in the catch below
            // like a malformed reply.
            if (jObject.getString("status").equals("1")) {
                String pass = jObject.getString("password");
                resultListener.onSignupResult(pass, mobileNumber, plainUid);
            } else {
                Toast.makeText(activity, jObject.getString("description"), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(logTag, "onPostExecute: failed to parse");
            // No reply (network or HTTP error) or one without its fields
            Toast.makeText(activity, R.string.signup_failed, Toast.LENGTH_LONG).show();
        }
    }

    public SignupWithFirebaseTask(SignupActivity context, String requestId, String mobileNumber, String plainUid, Activity ownerActivity, SignupCallback listener) {
        super();
        this.requestId = requestId;
        // Keeps only digits, e.g. "+880 17-12" becomes "8801712". Both the URL parameter and the
        // XOR key use this form, and a null number throws here.
        this.mobileNumber = mobileNumber.replaceAll("\\D", "");
        this.plainUid = plainUid;
        activity = ownerActivity;
        progressDialog = new ProgressDialog(ownerActivity);
        resultListener = listener;
        progressDialog.setMessage(context.getString(R.string.please_wait));
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private String buildUrl() {
        String buildUrl = "";

        // uid is XOR-ed with the digits of the mobile number before sending
        String message = plainUid;
        String key = mobileNumber;
        StringBuilder result = new StringBuilder();
        // The key repeats over the uid, so char i is XOR-ed with key char i mod key length, e.g.
        // 'A' (65) ^ '1' (49) = 112, 'p'. An empty digit string makes the modulo divide by zero.
        for (int i = 0; i < message.length(); i++) {
            result.append((char) (message.charAt(i) ^ key.charAt(i % key.length())));
        }
        String uid = result.toString();

        try {
            // Masked chars can be control or non-ASCII codes, so the uid is percent-encoded as
            // UTF-8. mobileNumber and requestId are appended without encoding.
            uid = URLEncoder.encode(uid, "utf-8");
            buildUrl = baseUrl + endpointPath + "mobileNumber=" + mobileNumber + "&requestID=" + requestId + "&uid=" + uid;
            Log.d(logTag, "buildUrl: " + buildUrl);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Stays empty if encoding failed; fetchUrl then fails on the empty URL and returns an
        // empty reply.
        return buildUrl;
    }

    private String fetchUrl(String myurl) {
        String response = "";
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(myurl);
            urlConnection = (HttpURLConnection) url.openConnection();
            // getInputStream also throws IOException for HTTP error statuses, so those replies are
            // discarded and an empty string is returned.
            BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
            try {
                response = readStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return response;
    }

    private String readStream(InputStream in) {
        try {
            InputStreamReader reader = new InputStreamReader(in, "utf-8");
            StringWriter writer = new StringWriter();
            int readChars;

            int bufferLength = 8 * 1024;
            char[] data = new char[bufferLength];

            // Reads up to 8192 chars per pass until end of stream, so replies of any length are
            // collected.
            while ((readChars = reader.read(data)) != -1) {
                writer.write(data, 0, readChars);
            }

            String readStreamFirstRequest = writer.toString();
            Log.d(logTag, "readStreamFirstRequest: " + readStreamFirstRequest.length() + " chars");

            return writer.toString();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        String url = buildUrl();
        Log.d(logTag, "doInBackground: " + url);
        return fetchUrl(url);
    }
}
