/*
 * Runs account top-ups, package purchases, voucher and PIN recharges, balance transfers,
 * parent-account changes and call-history requests as form POSTs on a background AsyncTask, then
 * shows the outcome as a dialog or toast. RechargeClient holds the context, the listener and the
 * values the result screen reads, and the nested RechargeTask reads and writes these outer fields.
 * The task's requestType picks the path: types 2 and 5 post payment fields directly, and every
 * other type first fetches a nonce and sends it, with a hash built from it, alongside the request.
 * The background step yields one integer code, which onPostExecute maps to a message for that
 * request type.
 */
package com.elvalio.itelmobiledialer.packageselection.bundle;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.util.RequestUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public final class RechargeClient {
    /**
     * Told of completion by onRechargeCompleted in two places: after a type 2 task ends with code
     * 0, and when the user presses OK on the dialog shown for code 118.
     */
    com.elvalio.itelmobiledialer.recharge.RechargeListener listener;
    /**
     * Set from creditValue by executePayment.
     */
    String amount;
    Context context;
    /**
     * Formatted with %s, together with recipient, into the failure messages for request type 4, so
     * a null value prints as "null".
     */
    String creditAmount;
    /**
     * Recorded by executePayment and placed in the success message built for a type 5 task that
     * ends with code 0.
     */
    String packageName = null;
    /**
     * Must be non-null when a type 2 or type 5 task ends with code 0, because onPostExecute calls
     * equalsIgnoreCase on it. At that point it is overwritten: "paypal" in any letter case becomes
     * "PaypalPro", and any other value becomes "PaypalCheckout".
     */
    String paymentType;
    /**
     * Counts exceptions in rechargeByCard for this client and caps its recursive retries. The
     * field lives on the client, not the task, so it carries over between tasks unless executeCard
     * resets it.
     */
    int retryCount = 0;
    /**
     * Holds the second value of the last voucher reply that was not a new-nonce reply. The code
     * 118 and code 119 branches of onPostExecute show it to the user.
     */
    String successMessage;
    String recipient;
    String token = null;

    /**
     * The context builds the progress dialog and every alert dialog and toast, and supplies the
     * string resources. The listener is stored for the success paths described on its field.
     */
    public RechargeClient(Context context, com.elvalio.itelmobiledialer.recharge.RechargeListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Records the package name, payment type and amount for onPostExecute, then starts a task with
     * the default request type 2. The four strings are passed in the order creditValue,
     * transactionRef, currency, paymentType, which executeRecharge reads back by index 0 to 3.
     */
    public final void executePayment(String uri, String username, String password, String creditValue, String transactionRef, String currency, String packageName, String paymentType) {
        this.packageName = packageName;
        this.paymentType = paymentType;
        this.amount = creditValue;
        // executeOnExecutor only exists from API level 11. Older platforms therefore fall back to
        // plain execute with the same arguments.
        if (Build.VERSION.SDK_INT >= 11) {
            new RechargeTask(uri, username, password).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{creditValue, transactionRef, currency, paymentType});
        } else {
            new RechargeTask(uri, username, password).execute(new String[]{creditValue, transactionRef, currency, paymentType});
        }
    }

    /**
     * Recharges the account with a voucher: the card request (type 1) of RechargeTask, which
     * fetches a nonce first and then sends the code.
     */
    public final void executeCard(String uri, String username, String password, String cardNo, String cardSerial) {
        // Resets the shared counter so the limit of five attempts in rechargeByCard counts from
        // zero for this voucher.
        retryCount = 0;
        RechargeTask task = new RechargeTask(uri, username, password);
        // Set before the task starts, because executeRecharge reads it on the background thread to
        // choose the card path. The card number and serial then arrive as args[0] and args[1].
        task.requestType = 1;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{cardNo, cardSerial});
    }

    /**
     * Concatenates nonce, user and password in that order, hashes the UTF-8 bytes with MD5 and
     * returns the digest as 32 lowercase hex characters. Types 3, 4, 6 and 7 send this value as
     * the password field.
     */
    static String computeMd5(String nonce, String user, String password) {
        String toMd5 = nonce + user + password;
        MessageDigest md5Hash = null;
        try {
            md5Hash = MessageDigest.getInstance("MD5");
            md5Hash.update(toMd5.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();

        }
        byte[] md5Bytes = md5Hash.digest();
        //convert the byte to hex format
        StringBuffer md5String = new StringBuffer();
        for (int i = 0; i < md5Bytes.length; i++) {
            // Adding 0x100 forces a three-digit hex number, and substring(1) keeps the last two
            // digits, so every byte gives exactly two characters. For example, byte 10 gives 266,
            // which is "10a", then "0a". Byte -1 is masked to 255, giving 511, which is "1ff",
            // then "ff".
            md5String.append(Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        return md5String.toString();
    }

    /**
     * Splits the reply on commas, requires each part to be exactly one key=value pair, and returns
     * only the values, in order. For example, "status=0,nonce=abc" gives ["0","abc"]. It returns
     * null as soon as a part has no '=' or more than one, so "a=b=c" or "x=" fail. Values are not
     * trimmed, so "code= 5" yields " 5".
     */
    private static String[] splitCommaResponse(String response) {
        Log.d("Mkhan", "Trying to parse server response");
        String[] lines = response.split(",");

        String responseValues[] = new String[lines.length];

        for (int i = 0; i < lines.length; i++) {
            String[] keyValue = lines[i].split("=");
            if (keyValue.length == 2) {
                Log.d("Mkhan", lines[i].trim());
                responseValues[i] = keyValue[1];
            } else {
                return null;
            }
        }

        return responseValues;
    }

    /**
     * Same contract as splitCommaResponse, but the parts are separated by "<br/>". For example,
     * "status=110<br/>nonce=xyz" gives ["110","xyz"].
     */
    private static String[] splitBrResponse(String response) {
        Log.d("Mkhan", "Trying to parse server response");
        String[] lines = response.split("<br/>");

        String responseValues[] = new String[lines.length];

        for (int i = 0; i < lines.length; i++) {
            String[] keyValue = lines[i].split("=");
            if (keyValue.length == 2) {
                Log.d("Mkhan", lines[i].trim());
                responseValues[i] = keyValue[1];
            } else {
                return null;
            }
        }

        return responseValues;
    }

    /**
     * Posts only the user field and reads a comma-separated reply. One value becomes statusCode
     * with no nonce, and two values become statusCode and nonce. It returns null only when
     * building or sending the request throws. If the entity is missing, the reply has three or
     * more values, or reading fails, the object keeps statusCode 0 and nonce null. A non-numeric
     * first value throws NumberFormatException, which is not caught here and reaches the caller's
     * catch.
     */
    static NonceResponse getNonce(String serverUri,
                                  String user) {
        Log.d("Mkhan", "**********Inside get nonce new************");
        HttpResponse response;
        NonceResponse nonceResponse = new NonceResponse();

        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(serverUri);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("user", user));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            response = httpclient.execute(httppost);
        } catch (Exception e) {
            Log.e("Mkhan", "Exeption while http execute of get nonce - " + e);
            e.printStackTrace();
            return null;
        }

        HttpEntity responseEntity = response.getEntity();
        if (responseEntity == null) {
            Log.d("Mkhan", "responseEntity is null");

        } else {
            try {
                String responseString = EntityUtils.toString(response.getEntity());
                Log.d("Mkhan", "Response before parsing " + responseString.trim());
                String[] responseFields = splitCommaResponse(responseString.trim());
                if (responseFields != null) {
                    if (responseFields.length == 1) {
                        nonceResponse.statusCode = Integer.parseInt(responseFields[0]);
                        nonceResponse.nonce = null;
                    } else if (responseFields.length == 2) {
                        nonceResponse.statusCode = Integer.parseInt(responseFields[0]);
                        nonceResponse.nonce = responseFields[1];
                    }
                } else {
                    // A reply that is not made entirely of key=value parts is marked with -1 and
                    // no nonce. executeRecharge then passes -1 on as the result code.
                    nonceResponse.statusCode = -1;
                    nonceResponse.nonce = null;
                    Log.d("Mkhan", "Response can not be parsed properly");
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return nonceResponse;
    }

    /**
     * Identical to getNonce, except that the reply is split on "<br/>" through splitBrResponse.
     * executeRecharge uses it only for request type 7.
     */
    static NonceResponse getNonceBr(String serverUri,
                                    String user) {
        Log.d("Mkhan", "**********Inside get nonce new************");
        HttpResponse response;
        NonceResponse nonceResponse = new NonceResponse();

        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(serverUri);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
            nameValuePairs.add(new BasicNameValuePair("user", user));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            response = httpclient.execute(httppost);
        } catch (Exception e) {
            Log.e("Mkhan", "Exeption while http execute of get nonce - " + e);
            e.printStackTrace();
            return null;
        }

        HttpEntity responseEntity = response.getEntity();
        if (responseEntity == null) {
            Log.d("Mkhan", "responseEntity is null");

        } else {
            try {
                String responseString = EntityUtils.toString(response.getEntity());
                Log.d("Mkhan", "Response before parsing " + responseString.trim());
                String[] responseFields = splitBrResponse(responseString.trim());
                if (responseFields != null) {
                    if (responseFields.length == 1) {
                        nonceResponse.statusCode = Integer.parseInt(responseFields[0]);
                        nonceResponse.nonce = null;
                    } else if (responseFields.length == 2) {
                        nonceResponse.statusCode = Integer.parseInt(responseFields[0]);
                        nonceResponse.nonce = responseFields[1];
                    }
                } else {
                    nonceResponse.statusCode = -1;
                    nonceResponse.nonce = null;
                    Log.d("Mkhan", "Response can not be parsed properly");
                }
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return nonceResponse;
    }

    /**
     * Chooses the separator from the content: "<br/>" if it occurs anywhere, otherwise a comma.
     * Each value is trimmed. For example, "status=119<br/>msg=Invalid card" gives ["119","Invalid
     * card"], and "a=1<br/>b=x,y" gives ["1","x,y"], because commas are not split once "<br/>" was
     * chosen. Like the other splitters, it returns null when any part is not exactly one key=value
     * pair.
     */
    static String[] splitResponse(String response) {
        Log.d("Mkhan", "Trying to parse server response");
        String[] lines;
        if (response.contains("<br/>")) {
            lines = response.split("<br/>");
        } else {
            lines = response.split(",");
        }
        String responseValues[] = new String[lines.length];

        for (int i = 0; i < lines.length; i++) {
            String[] keyValue = lines[i].split("=");
            if (keyValue.length == 2) {
                Log.d("Mkhan", lines[i].trim());
                responseValues[i] = keyValue[1].trim();
                Log.d("Mkhan", "RechargeByCard parsed response:  " + responseValues[i]);
            } else {
                return null;
            }
        }

        return responseValues;
    }

    /**
     * Maps a server code to a constant-style name, which this file uses only in log lines. Codes
     * outside the list, such as -1 and the local codes 1125 to 1128, give null, which string
     * concatenation prints as "null".
     */
    static String describeResponse(int responseCode) {
        String description = null;
        switch (responseCode) {
            case 0:
                description = "RESPONSE_ONLINE_PAYMENT_SUCCESSFUL";
                break;
            case 101:
                description = "RESPONSE_INTERNAL_SERVER_ERROR";
                break;
            case 103:
                description = "RESPONSE_ONLINE_PAYMENT_INVALID_PIN";
                break;
            case 105:
                description = "RESPONSE_ONLINE_PAYMENT_INSUFFICIENT_PARAM";
                break;
            case 106:
                description = "RESPONSE_INVALID_NONCE";
                break;
            case 108:
                description = "RESPONSE_INVALID_PASSWORD";
                break;
            case 109:
                description = "RESPONSE_INVALID_USER";
                break;
            case 110:
                description = "RESPONSE_NEW_NONCE_CREATED";
                break;
            case 114:
                description = "RESPONSE_ONLINE_PAYMENT_INVALID_PARAM";
                break;
            case 118:
                description = "RESPONSE_PAYMENT_SUCCESSFUL";
                break;
            case 119:
                description = "RESPONSE_INVALID_SERIAL_CARD_NO";
                break;
            case 120:
                description = "RESPONSE_PAYMENT_FAILURE";
                break;
            case 121:
                description = "RESPONSE_COUNT_NOT_WITHIN_VALID_RANGE";
                break;
            case 122:
                description = "RESPONSE_RECHARGE_HISTORY_FOUND";
                break;
            case 124:
                description = "RESPONSE_ONLINE_PAYMENT_CURRENCY_UNMATCHED";
                break;
            case 125:
                description = "RESPONSE_ONLINE_PAYMENT_DUPLICATE_PAYMENT_REQUEST";
                break;
            default:
                break;
        }
        return description;
    }


    /**
     * Result of a nonce request. Until a field is assigned, statusCode is 0 and nonce is null. The
     * private constructor still lets the enclosing class create instances.
     */
    static final class NonceResponse {
        public int statusCode;
        public String nonce;

        private NonceResponse() {
        }
    }

    /**
     * Raw AsyncTask whose parameters are request strings and whose result is an Integer code. It
     * reads and writes the enclosing client's fields, including retryCount, successMessage and
     * paymentType.
     */
    final class RechargeTask extends AsyncTask {
        private String serverUrl;
        private String user;
        private String password;
        /**
         * Chooses the background path in executeRecharge: 1 calls rechargeByCard, 2 calls
         * rechargeForPaypal, 3 rechargeByPin, 4 balanceTransfer, 5 rechargeForPackage, 6
         * changeParentNumber and 7 requestCallHistory. It also chooses the messages in
         * onPostExecute.
         */
        private int requestType;
        private ProgressDialog progressDialog;

        /**
         * Starts every task as request type 2. Callers that need another path overwrite
         * requestType before execution. The progress dialog is built here with the client's
         * context, so it exists before onPreExecute shows it.
         */
        public RechargeTask(String url, String user, String password) {
            serverUrl = url;
            this.user = user;
            this.password = password;
            this.requestType = 2;
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(context.getString(R.string.please_wait));

        }

        @Override
        protected final void onPreExecute() {
            // Skips show() if the dialog is already visible.
            if (this.progressDialog != null && !this.progressDialog.isShowing()) {
                this.progressDialog.show();
            }
        }


        @Override
        protected final Object doInBackground(Object[] arg0) {
            // The cast works because callers pass a String[] to the varargs execute call, and that
            // array arrives here as the params array itself. An Object[] holding strings would
            // throw ClassCastException.
            return executeRecharge((String[]) arg0);
        }

        @Override
        protected final void onPostExecute(Object response) {
            // Unboxes the Integer from executeRecharge, which is always a boxed int and never
            // null. The progress dialog is dismissed before any result dialog, so the two are not
            // stacked.
            int responsCode = ((Integer) response);

            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            switch (responsCode) {
                case 0:
                    // For a package purchase, paymentType is rewritten in the same way as for type
                    // 2, and a dialog naming packageName is built with the app dialog theme.
                    if (requestType == 5) {
                        if (paymentType.equalsIgnoreCase("paypal")) {
                            paymentType = "PaypalPro";
                        } else
                            paymentType = "PaypalCheckout";
                        String payMsg = "Your purchase of " + packageName + " has been successful. The pack has been applied to your account";
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AppAlertDialogTheme);
                        builder.setTitle("Success");
                        builder.setMessage(payMsg);
                        builder.setPositiveButton(R.string.ok_button, (di, i) -> closeDialog(di,i));
                        break;
                    }
                    else if (requestType == 6) {
                        showDialog("Successful", "Parent account successfully changed");
                        break;
                    }
                    else if (this.requestType == 2) {
                        // Example: a type 2 task ends with code 0. It calls
                        // IntentUtil.sendDataChanged, rewrites paymentType, shows the
                        // purchase-successful string and then notifies the listener, without
                        // waiting for the dialog to close.
                        IntentUtil.sendDataChanged(context);
                        if (paymentType.equalsIgnoreCase("paypal"))
                            paymentType = "PaypalPro";
                        else
                            paymentType = "PaypalCheckout";
                        showDialog("Success", context.getString(R.string.purchase_successful));
                        listener.onRechargeCompleted();
                        break;
                    }
                    else {
                        // Reached for code 0 on request types other than 2, 5 and 6, such as a
                        // card or PIN recharge.
                        showDialog("Success", "Purchase successful");
                    }
                    break;

                // Code 118 always shows a payment-successful dialog whose OK button notifies the
                // listener. Types 1 and 5 then show a second dialog on top of it. The try block
                // only guards the first dialog, so if building it fails, the type-specific dialog
                // still appears.
                case 118:
                    try {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                        builder.setTitle(R.string.successful);
                        builder.setMessage(R.string.payment_successful);

                        builder.setPositiveButton(R.string.ok_button, (di,i)->onOkClicked(di,i));
                        builder.create().show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // For a voucher, the server text kept in successMessage replaces the default
                    // card-recharge string whenever the reply carried a second value.
                    if (requestType == 1) {
                        if (successMessage == null) {
                            showDialog("Success", context.getString(R.string.card_recharge_successfull));
                        } else
                            showDialog("Success", successMessage);
                    } else if (requestType == 5) {
                        showDialog("Success", "Package subscription successful");
                    }

                    break;

                // Code 120 gets per-type wording. Type 1 gets a fixed text about an already used
                // voucher, and type 4 gets a formatted text with creditAmount and recipient.
                case 120:
                    if (requestType == 1) {
                        showDialog(context.getString(R.string.card_recharge_failed), "This voucher is already used. Please contact customer support");
                    } else if (requestType == 4) {
                        showDialog(String.format("Your attempt to share Global Calling Credit of US $%s with %s has failed.", creditAmount, recipient), "Please contact support(108)");
                    } else if (requestType == 5) {
                        showDialog("Package Subscription Failed", "Please contact support(" + responsCode + ")");
                    } else {
                        showDialog("Recharge Failed", "Please contact support(" + responsCode + ")");
                    }
                    break;

                // Nothing is shown for code 110, and the progress dialog has already been
                // dismissed. The code reaches this point when a nonce fetch or the one card retry
                // still answers 110.
                case 110:
                    break;

                case 124:
                    if (requestType == 1) {
                        showDialog(context.getString(R.string.card_recharge_failed), "Please contact support(" + responsCode + ")");
                    } else if (requestType == 5) {
                        showDialog("Package Subscription Failed", "Please contact support(" + responsCode + ")");
                    } else {
                        showDialog(context.getString(R.string.failed), "Please contact support(" + responsCode + ")");
                    }
                    break;

                // Five codes share one message set, and each message includes the code number
                // itself.
                case 123:
                case 130:
                case 132:
                case 133:
                case 125:
                    if (requestType == 1) {
                        showDialog(context.getString(R.string.card_recharge_failed), "Please contact support(" + responsCode + ")");
                    } else if (requestType == 5) {
                        showDialog("Package Subscription Failed", "Please contact support(" + responsCode + ")");
                    } else {
                        showDialog(context.getString(R.string.failed), "Please contact support(" + responsCode + ")");
                    }
                    break;
                // Here only type 1 includes 131 in its text. Types 5 and others show the fixed
                // text "support(5)".
                case 131:
                    if (requestType == 1) {
                        showDialog(context.getString(R.string.card_recharge_failed), "Please contact support(" + responsCode + ")");
                    } else if (requestType == 5) {
                        showDialog("Package Subscription Failed", "Please contact support(5)");
                    } else {
                        showDialog(context.getString(R.string.failed), "Please contact support(5)");
                    }
                    break;
                case 105:
                    if (requestType == 1) {
                        showDialog(context.getString(R.string.card_recharge_failed), "Please contact support(" + responsCode + ")");
                    } else if (requestType == 5) {
                        showDialog("Package Subscription Failed", "Please contact support(" + responsCode + ")");
                    } else {
                        showDialog(context.getString(R.string.failed), "Please contact support(" + responsCode + ")");
                    }
                    break;
                case 114:
                    if (requestType == 1) {
                        showDialog(context.getString(R.string.card_recharge_failed), "Please contact support(" + responsCode + ")");
                    } else if (requestType == 5) {
                        showDialog("Package subscription failed", "Please contact support(" + responsCode + ")");
                    }
                    else if (requestType ==6)
                        showDialog("Parent account change failed", "Please contact support(" + responsCode + ")");
                    else {
                        showDialog(context.getString(R.string.failed), "Please contact support(" + responsCode + ")");
                    }
                    break;
                // Codes 121 and 122 get a short toast instead of a dialog, whatever the request
                // type.
                case 121:
                    Toast.makeText(context, "Number of Recharge count not within valid range", Toast.LENGTH_SHORT).show();
                    break;

                case 122:
                    Toast.makeText(context, "Recharge History found", Toast.LENGTH_SHORT).show();
                    break;
                // For a voucher, the toast text depends on successMessage. A null or empty value,
                // or the literal key "error.CardRecharge.invalidSerialCardNo", gives the generic
                // invalid-number text. Any other text is appended: a reply "status=119,msg=Card
                // expired" shows "The voucher number is invalid. Card expired".
                case 119:
                    if (requestType == 1) {
                        if (TextUtils.isEmpty(successMessage)) {
                            Toast.makeText(context, "The voucher number is invalid. Please check the number and try again", Toast.LENGTH_LONG).show();
                        } else if (successMessage.equals("error.CardRecharge.invalidSerialCardNo")) {
                            Toast.makeText(context, "The voucher number is invalid. Please check the number and try again", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, "The voucher number is invalid. " + successMessage, Toast.LENGTH_LONG).show();
                        }
                    } else if (requestType == 5) {
                        showDialog("Package Subscription Failed", "Please contact support(119)");
                    } else {
                        showDialog("Recharge Failed", "Please contact support(119)");
                    }
                    break;

                case 103:
                    if (requestType == 1) {
                        showDialog(context.getString(R.string.card_recharge_failed), "Please contact support(" + responsCode + ")");
                    } else if (requestType == 5) {
                        showDialog("Package Subscription Failed", "Please contact support(" + responsCode + ")");
                    } else showDialog(context.getString(R.string.failed), "Please contact support(" + responsCode + ")");
                    break;

                case 108:
                case 101:
                    if (requestType == 1) {
                        showDialog(context.getString(R.string.card_recharge_failed), "Please contact support(" + responsCode + ")");
                    } else if (requestType == 5) {
                        showDialog("Package Subscription Failed", "Please contact support(" + responsCode + ")");
                    } else {
                        showDialog("Recharge Failed", "Please contact support(" + responsCode + ")");
                    }
                    break;
                case 109:
                    if (requestType == 1) {
                        showDialog(context.getString(R.string.card_recharge_failed), "Please contact support(109)");
                    } else if (requestType == 5) {
                        showDialog("Package Subscription failed", "Please contact support(109)");
                    } else if (requestType == 6) {
                        showDialog("Parent Account change failed", "Please contact support(109)");
                    } else {
                        showDialog("Recharge Failed", "Please contact support(109)");
                    }
                    break;
                // 1125 is the starting value in executeRecharge and is what rechargeByCard returns
                // after five failed attempts. Only voucher requests report it, and other types
                // show nothing.
                case 1125:
                    if (requestType == 1)
                        Toast.makeText(context, "There was a network issue. Please try again", Toast.LENGTH_LONG).show();
                    break;
                // rechargeByCard returns 1126 when reading or parsing the reply throws, including
                // a non-numeric first value.
                case 1126:
                    if (requestType == 1)
                        showDialog(context.getString(R.string.card_recharge_failed), "Please contact support(" + "Parse Exception" + ")");
                    break;
                case 1127:
                    if (requestType == 1)
                        showDialog(context.getString(R.string.card_recharge_failed), "Please contact support(1126)");
                    break;
                // rechargeByCard returns 1128 when the reply is not made entirely of key=value
                // parts.
                case 1128:
                    if (requestType == 1)
                        showDialog(context.getString(R.string.card_recharge_failed), "Please contact support(1128)");
                    break;
                // Catches every other code, including -1 from a failed request, missing arguments
                // or a missing reply entity. For example, a PIN request (type 3) that returns -1
                // shows "Error" with "Recharge failed".
                default:
                    if (requestType == 1) {
                        showDialog(context.getString(R.string.card_recharge_failed), "Please contact support(" + responsCode + ")");
                    } else if (requestType == 4) {
                        showDialog("Sharing credit failed", String.format("Your attempt to share Global Calling Credit of US $%s with %s has failed. Please try again later.", creditAmount, recipient));
                    } else if (requestType == 5) {
                        showDialog("Error", "Package subscription failed");
                    } else {
                        showDialog("Error", "Recharge failed");
                    }
                    break;
            }
        }

        /**
         * Handler for the OK button of the code 118 dialog. It tells the listener, if there is
         * one, that the recharge is done, then closes the dialog.
         */
        private void onOkClicked(DialogInterface dialog, int which) {
            if (listener != null) {
                listener.onRechargeCompleted();
            }
            dialog.dismiss();
        }

        /**
         * Every call creates and shows a new themed dialog with a single OK button. Calls made in
         * the same onPostExecute therefore stack on screen.
         */
        private void showDialog(String title,String message) {
            androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AppAlertDialogTheme);
            alertBuilder.setTitle(title);
            alertBuilder.setMessage(message);
            alertBuilder.setPositiveButton(R.string.ok_button, (di,i)-> dismissDialog(di,i));
            alertBuilder.create().show();
        }

        /**
         * Both static helpers only dismiss the dialog. They act as OK-button handlers through
         * lambdas.
         */
        private static void dismissDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
        private static void closeDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }


        /**
         * Runs on the background thread and returns the code that onPostExecute switches on. Types
         * 2 and 5 post directly. Every other type first fetches a nonce, hashes it and calls the
         * matching request method. Any exception thrown here, or by a method it calls without
         * catching, ends in the catch below, and the code reached so far is returned.
         */
        private Integer executeRecharge(String... args) {
            Log.d("Mkhan", "responsecode: -1 uri: " + serverUrl);
            // Starting at 1125 means that an exception before any assignment is reported with the
            // same code as a voucher network failure.
            int responseCode = 1125;

            try {
                // Without a URL, user or password, no request is made and -1 is returned, which
                // onPostExecute handles in its default branch.
                if (serverUrl == null || user == null || password == null) {
                    return -1;
                }

                if (this.requestType == 2) {
                    String creditValue = args[0];
                    String transactionRef = args[1];
                    String currency = args[2];
                    String paytype = args[3];
                    String user = this.user;
                    Log.d("Mkhan", "Requesting with payment type: " + paytype);
                    responseCode = this.rechargeForPaypal(user, creditValue, currency, paytype, transactionRef);
                    Log.d("Mkhan", "Response code : " + responseCode + " Description : " + describeResponse(responseCode));
                }
                else if (this.requestType == 5) {
                    String creditValue = args[0];
                    String transactionRef = args[1];
                    String currency = args[2];
                    String paytype = args[3];
                    // A package purchase needs a fifth string, the package ID. With fewer strings,
                    // this index throws, the catch swallows it, and the result stays 1125.
                    String packageID = args[4];
                    String user = this.user;
                    Log.d("Mkhan", "Requesting with payment type: " + paytype);
                    responseCode = this.rechargeForPackage(user, creditValue, currency, paytype, transactionRef, packageID);
                    Log.d("Mkhan", "Response code : " + responseCode + " Description : " + describeResponse(responseCode));
                }
                else {
                    NonceResponse nonceResponse;
                    if (this.requestType == 7) {
                        // Call-history replies for the nonce use "<br/>" separators, while every
                        // other nonce-based type reads a comma-separated reply.
                        nonceResponse = getNonceBr(serverUrl, user);
                    } else {
                        nonceResponse = getNonce(serverUrl, user);
                    }
                    // A null result means the nonce request itself threw. The code then stays
                    // 1125.
                    if (nonceResponse != null) {

                        Log.d("Mkhan", "Status Code :" + nonceResponse.statusCode + " Nonce :" + nonceResponse.nonce);
                        int statusCode = nonceResponse.statusCode;
                        Log.d("Mkhan", "Response code : " + statusCode + " Description : " + describeResponse(statusCode));
                        // Without a nonce, a non-zero status is returned as the result, for
                        // example 109 for an unknown user. A zero status leaves the code at 1125.
                        if (nonceResponse.nonce != null) {
                            // This hash is used by types 3, 4, 6 and 7. The card path passes the
                            // raw nonce instead and builds its own hash with
                            // NumberFormatter.getMd5Password.
                            String md5Pass = computeMd5(nonceResponse.nonce, this.user, this.password);
                            if (this.requestType == 6) {
                                // The parent-change result is stored in statusCode, not in
                                // responseCode. Type 6 then matches none of the branches below, so
                                // the final else copies statusCode into responseCode.
                                statusCode = changeParentNumber(args[0], md5Pass, nonceResponse.nonce);
                                Log.d("Mkhan", "Response code : " + statusCode + " Description : " + describeResponse(statusCode));
                            }
                            if (this.requestType == 1) {
                                responseCode = rechargeByCard(args[0], args[1], nonceResponse.nonce);
                                Log.d("Mkhan", "Response code : " + responseCode + " Description : " + describeResponse(responseCode));
                            } else if (this.requestType == 3) {
                                responseCode = rechargeByPin(args[0], args[1], md5Pass, nonceResponse.nonce);
                                Log.d("Mkhan", "Response code : " + responseCode + " Description : " + describeResponse(responseCode));
                            } else if (this.requestType == 4) {
                                Log.i("Mkhan", "payment type balance transfer");
                                responseCode = balanceTransfer(args[0], args[1], md5Pass, nonceResponse.nonce);
                                Log.d("Mkhan", "Response code : " + responseCode + " Description : " + describeResponse(responseCode));
                            } else if (this.requestType == 7) {
                                Log.d("Mkhan", "payment type outgoing call history");
                                responseCode = requestCallHistory(args[0], args[1], md5Pass, nonceResponse.nonce);
                                Log.d("Mkhan", "Response code : " + responseCode + " Description : " + describeResponse(responseCode));
                            }
                            else
                                responseCode = statusCode;
                        } else if (statusCode != 0) {
                            responseCode = statusCode;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
            return responseCode;
        }

        /**
         * Posts the voucher with HttpURLConnection, with a 20-second connect timeout and a
         * 60-second read timeout. The reply is parsed by splitResponse: the first value is the
         * code and the second is kept in successMessage. A code 110 reply instead carries a new
         * nonce, and the request is sent once more with it. A non-200 status leaves -1. Any
         * exception increments retryCount and, below five, fetches a fresh nonce and calls this
         * method again.
         */
        private int rechargeByCard(String cardNumber, String cardSerial, String nonce) {
            String currentNonce = nonce;
            RequestUtil.getInstance();
            Log.d("Mkhan", "*******Inside rechargeRequestByCardHttpPost*******");
            int responseCode = -1;
            try {
                Log.d("Mkhan", "Provided Card serial " + cardSerial + " card no " + cardNumber);
                URL urlLink = new URL(serverUrl);
                HttpURLConnection connProperty = (HttpURLConnection) urlLink.openConnection();
                connProperty.setConnectTimeout(20000);
                connProperty.setReadTimeout(60000);

                // The password field is a hash of this nonce, the user and the password, built by
                // NumberFormatter instead of computeMd5.
                String md5Password = NumberFormatter.getMd5Password(nonce, user, password);

                HashMap<String, String> params = new HashMap<>();
                params.put("user", user);
                params.put("password", md5Password);
                params.put("nonce", nonce);
                params.put("type", "recharge");
                params.put("paymentType", "1");
                // cardSerial is optional: a null serial leaves the field out of the form, while
                // cardNo is always sent.
                if (cardSerial != null) {
                    params.put("cardSerial", cardSerial);
                }
                params.put("cardNo", cardNumber);

                String param = RequestUtil.buildQuery(params, "Mkhan");

                connProperty.setDoOutput(true);
                connProperty.setRequestMethod("POST");
                // The length is taken from getBytes() with the default charset, and PrintWriter
                // also writes with the default charset, so the declared length matches the bytes
                // sent. Changing only one of the two encodings would make them disagree.
                connProperty.setFixedLengthStreamingMode(param.getBytes().length);
                connProperty.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");


                PrintWriter out = new PrintWriter(connProperty.getOutputStream());
                out.print(param);
                out.close();

                int httpStatus = connProperty.getResponseCode();
                Log.d("RateActivity", "HTTP status code " + httpStatus);
                if (httpStatus == HttpURLConnection.HTTP_OK) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(connProperty.getInputStream()));
                    StringBuilder total = new StringBuilder();
                    // Lines are joined without separators. A reply "status=0\nmsg=ok" becomes
                    // "status=0msg=ok", which has two '=' signs and so fails to parse, giving
                    // 1128.
                    for (String line; (line = r.readLine()) != null; ) {
                        total.append(line);
                    }
                    r.close();
                    String responseString = total.toString().trim();
                    Log.d("Mkhan", "Response before parsing " + responseString);
                    try {
                        Log.d("Mkhan", "Response before parsing " + responseString.trim());
                        String[] responseFields = splitResponse(responseString.trim());

                        if (responseFields != null) {
                            // A non-numeric first value throws NumberFormatException, which the
                            // generic catch below turns into 1126.
                            responseCode = Integer.parseInt(responseFields[0]);
                            if (responseFields.length > 1) {
                                // For code 110, the second value is the new nonce, not a message,
                                // so successMessage keeps its earlier content.
                                if (responseCode == 110) {
                                    currentNonce = responseFields[1].trim();
                                } else {
                                    successMessage = responseFields[1].trim();
                                    Log.d("Mkhan", "RechargeByCardSuccessfulMessage: " + successMessage);
                                }

                            }
                        } else {
                            responseCode = 1128;
                        }
                    } catch (ParseException parseException) {

                        parseException.printStackTrace();
                        return 1126;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return 1126;
                    }
                } else {
                    // With a non-200 status the body is not read, and responseCode stays -1.
                    Log.e("Mkhan", "HTTP status code is not http ok!!!. status code : " + httpStatus);
                }
                connProperty.disconnect();
                // Only code 110 continues to the second request. Every other code, including -1
                // and 1128, is returned here.
                if (responseCode != 110) {
                    return responseCode;
                }

                // The server issued a new nonce: send the request once more with it
                Log.d("Mkhan", "Got new nonce: " + currentNonce + " Sending request again with new nonce");
                // The retry sends the same fields with the new nonce and a hash built from it. It
                // happens only once: a second 110 is returned as it is, and onPostExecute shows
                // nothing for it.
                HttpURLConnection retryConnection = (HttpURLConnection) new URL(serverUrl).openConnection();
                retryConnection.setConnectTimeout(20000);
                retryConnection.setReadTimeout(60000);

                String retryPassword = NumberFormatter.getMd5Password(currentNonce, user, password);

                HashMap<String, String> retryParams = new HashMap<>();
                retryParams.put("user", user);
                retryParams.put("password", retryPassword);
                retryParams.put("nonce", currentNonce);
                retryParams.put("type", "recharge");
                retryParams.put("paymentType", "1");
                if (cardSerial != null) {
                    retryParams.put("cardSerial", cardSerial);
                }
                retryParams.put("cardNo", cardNumber);

                String retryParam = RequestUtil.buildQuery(retryParams, "Mkhan");

                retryConnection.setDoOutput(true);
                retryConnection.setRequestMethod("POST");
                retryConnection.setFixedLengthStreamingMode(retryParam.getBytes().length);
                retryConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                PrintWriter retryOut = new PrintWriter(retryConnection.getOutputStream());
                retryOut.print(retryParam);
                retryOut.close();

                int retryStatus = retryConnection.getResponseCode();
                Log.d("RateActivity", "HTTP status code " + retryStatus);
                if (retryStatus == HttpURLConnection.HTTP_OK) {
                    BufferedReader retryReader = new BufferedReader(new InputStreamReader(retryConnection.getInputStream()));
                    StringBuilder retryTotal = new StringBuilder();
                    for (String line; (line = retryReader.readLine()) != null; ) {
                        retryTotal.append(line);
                    }
                    retryReader.close();
                    String retryResponse = retryTotal.toString().trim();
                    Log.d("Mkhan", "Response before parsing " + retryResponse);
                    try {
                        Log.d("Mkhan", "Response before parsing " + retryResponse.trim());
                        String[] retryFields = splitResponse(retryResponse.trim());
                        if (retryFields == null) {
                            responseCode = 1128;
                        } else {
                            responseCode = Integer.parseInt(retryFields[0]);
                            if (retryFields.length > 1) {
                                // Unlike the first reply, the second value always goes to
                                // successMessage here, whatever the code.
                                successMessage = retryFields[1].trim();
                                Log.d("Mkhan", "RechargeByCardSuccessfulMessage: " + successMessage);
                            }
                        }
                    } catch (ParseException parseException) {
                        parseException.printStackTrace();
                        return 1126;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return 1126;
                    }
                } else {
                    Log.e("Mkhan", "HTTP status code is not http ok!!!. status code : " + retryStatus);
                }
                retryConnection.disconnect();
                return responseCode;
            } catch (Exception e) {
                Log.e("Mkhan", "Exeption during httpExecute of rechargeRequestByCardHttpPost -" + e);
                retryCount++;
                if (retryCount < 5) {
                    // If the fresh nonce cannot be fetched, the current nonce is reused for the
                    // next attempt.
                    NonceResponse freshNonce = getNonce(serverUrl, user);
                    if (freshNonce != null && freshNonce.nonce != null) {
                        currentNonce = freshNonce.nonce;
                    }
                    return rechargeByCard(cardNumber, cardSerial, currentNonce);
                } else {
                    return 1125;
                }
            }
        }

        /**
         * Posts user, nonce, hashed password and the parent phone number, without a type field,
         * and returns the first value of the comma-separated reply as the code. It returns -1 when
         * sending fails, when there is no entity, when the reply does not parse, or when reading
         * or number parsing throws.
         */
        private int changeParentNumber(String parentPhone, String md5Password, String nonce) {
            Log.d("Mkhan", "*******Inside changeParentNumberByHttpPost*******");


            HttpResponse response = null;
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(serverUrl);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("user", user));
                nameValuePairs.add(new BasicNameValuePair("nonce", nonce));
                nameValuePairs.add(new BasicNameValuePair("password", md5Password));
                nameValuePairs.add(new BasicNameValuePair("phone", parentPhone));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = httpclient.execute(httppost);
            } catch (Exception e) {
                Log.e("Mkhan", "Exeption during httpExecute of rechargeRequestByCardHttpPost -" + e);
                return -1;
            }

            HttpEntity responseEntity = response.getEntity();
            int responseCode = -1;

            if (responseEntity == null) {
                Log.d("Mkhan", "responseEntity is null");

            } else {
                try {
                    String responseString = EntityUtils.toString(response.getEntity());
                    Log.d("Mkhan", "Response before parsing " + responseString.trim());
                    String[] responseFields = null;
                    responseFields = splitCommaResponse(responseString.trim());
                    if (responseFields != null) {
                        responseCode = Integer.parseInt(responseFields[0]);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return responseCode;


        }

        /**
         * Posts a PIN recharge with paymentType "3" and the PIN number and PIN password. The reply
         * is handled like the other nonce-based requests: the first comma-separated value is
         * returned, and -1 is returned on any failure.
         */
        private int rechargeByPin(String pinNo, String pinPassword, String md5Password, String nonce) {
            Log.d("Mkhan", "*******Inside rechargeRequestByPinHttpPost*******");
            HttpResponse response = null;
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(serverUrl);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("user", user));
                nameValuePairs.add(new BasicNameValuePair("nonce", nonce));
                nameValuePairs.add(new BasicNameValuePair("password", md5Password));
                nameValuePairs.add(new BasicNameValuePair("type", "recharge"));
                nameValuePairs.add(new BasicNameValuePair("paymentType", "3"));
                nameValuePairs.add(new BasicNameValuePair("pinNo", pinNo));
                nameValuePairs.add(new BasicNameValuePair("pinPassword", pinPassword));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = httpclient.execute(httppost);
            } catch (Exception e) {
                Log.e("Mkhan", "Exeption during httpExecute of rechargeRequestByPinHttpPost -" + e);
                return -1;
            }

            HttpEntity responseEntity = response.getEntity();
            int responseCode = -1;

            if (responseEntity == null) {
                Log.d("Mkhan", "responseEntity is null");

            } else {
                try {
                    String responseString = EntityUtils.toString(response.getEntity());
                    Log.d("Mkhan", "Response before parsing " + responseString.trim());
                    String[] responseFields = null;
                    responseFields = splitCommaResponse(responseString.trim());
                    if (responseFields != null) {
                        responseCode = Integer.parseInt(responseFields[0]);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return responseCode;
        }

        /**
         * Posts a balance transfer with type "balanceTransfer". The target number goes in
         * pinNoToRecharge, and the amount is sent as given. It returns the first comma-separated
         * reply value, or -1.
         */
        private int balanceTransfer(String transferNo, String transferAmount, String md5Password, String nonce) {
            Log.d("Mkhan", "*******Inside rechargeRequestByBalanceTransferHttpPost*******");
            HttpResponse response = null;
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(serverUrl);


                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("user", user));
                Log.i("Mkhan", "user: " + user);
                nameValuePairs.add(new BasicNameValuePair("nonce", nonce));
                Log.i("Mkhan", "nonce: " + nonce);
                nameValuePairs.add(new BasicNameValuePair("password", md5Password));
                nameValuePairs.add(new BasicNameValuePair("type", "balanceTransfer"));
                Log.i("Mkhan", "type: balanceTransfer");
                nameValuePairs.add(new BasicNameValuePair("pinNoToRecharge", transferNo));
                Log.i("Mkhan", "pinNoToRecharge: " + transferNo);
                nameValuePairs.add(new BasicNameValuePair("transferAmount", transferAmount));
                Log.i("Mkhan", "transferAmount: " + transferAmount);

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = httpclient.execute(httppost);
            } catch (Exception e) {
                Log.e("Mkhan", "Exeption during httpExecute of rechargeRequestByBalanceTransferHttpPost -" + e);
                return -1;
            }

            HttpEntity responseEntity = response.getEntity();
            int responseCode = -1;

            if (responseEntity == null) {
                Log.d("Mkhan", "responseEntity is null");

            } else {
                try {
                    String responseString = EntityUtils.toString(response.getEntity());
                    Log.d("Mkhan", "Response before parsing " + responseString.trim());
                    String[] responseFields = null;
                    responseFields = splitCommaResponse(responseString.trim());
                    if (responseFields != null) {
                        responseCode = Integer.parseInt(responseFields[0]);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return responseCode;
        }


        /**
         * Posts a call-history request with service_type fixed at "1" and the from and to values
         * passed as given. Only the status code is returned, and the other reply values are
         * discarded. This reply is split on commas, even though the nonce for type 7 came from the
         * "<br/>" variant.
         */
        private int requestCallHistory(String fromDate, String toDate, String md5Pass, String mNonce) {
            Log.d("Mkhan", "*******Inside OutGoing Call History request*******");
            HttpResponse response = null;
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(serverUrl);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                Log.d("Mkhan", "*serveruri " + serverUrl);
                Log.d("Mkhan", "*user " + user);
                Log.d("Mkhan", "*nonce " + mNonce);
                Log.d("Mkhan", "*service_type " + "1");
                Log.d("Mkhan", "*from_time " + fromDate);
                Log.d("Mkhan", "*to_time " + toDate);
                nameValuePairs.add(new BasicNameValuePair("user", user));
                nameValuePairs.add(new BasicNameValuePair("nonce", mNonce));
                nameValuePairs.add(new BasicNameValuePair("password", md5Pass));
                nameValuePairs.add(new BasicNameValuePair("service_type", "1"));
                nameValuePairs.add(new BasicNameValuePair("from_time", fromDate));
                nameValuePairs.add(new BasicNameValuePair("to_time", toDate));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = httpclient.execute(httppost);
            } catch (Exception e) {
                Log.e("Mkhan", "Exeption during httpExecute of rechargeRequestByBalanceTransferHttpPost -" + e);
                return -1;
            }

            HttpEntity responseEntity = response.getEntity();
            int responseCode = -1;

            if (responseEntity == null) {
                Log.d("Mkhan", "responseEntity is null");

            } else {
                try {
                    String responseString = EntityUtils.toString(response.getEntity());
                    Log.d("Mkhan", "Response before parsing " + responseString.trim());
                    String[] responseFields = null;
                    responseFields = splitCommaResponse(responseString.trim());
                    if (responseFields != null) {
                        responseCode = Integer.parseInt(responseFields[0]);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return responseCode;
        }

        /**
         * Posts the payment fields without any nonce or hash. The reply is first split on "<br/>":
         * exactly two parts whose first part is the literal "0" returns 0, so "0<br/>Done" gives
         * 0, while "5<br/>x" falls through to -1. Any other number of parts is parsed as
         * comma-separated key=value pairs, so "status=118" gives 118. Every failure returns -1.
         */
        private int rechargeForPaypal(String user1, String creditValue, String currency, String paymentType, String transactionRef) {
            Log.d("Mkhan", "*******Inside rechargeRequestForPaypal*******");
            HttpResponse response = null;


            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(serverUrl);


                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                nameValuePairs.add(new BasicNameValuePair("CustomerID", user1));
                nameValuePairs.add(new BasicNameValuePair("paymentType", paymentType));
                nameValuePairs.add(new BasicNameValuePair("Transaction_Ref", transactionRef));
                nameValuePairs.add(new BasicNameValuePair("Amount", creditValue));
                nameValuePairs.add(new BasicNameValuePair("Currency", currency));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = httpClient.execute(httpPost);

                HttpEntity responseEntity = response.getEntity();

                if (responseEntity == null) {
                    Log.d("Mkhan", "responseEntity is null");

                } else {
                    try {
                        String responseString = EntityUtils.toString(response.getEntity());
                        Log.d("Mkhan", "Response before parsing " + responseString.trim());
                        String[] responseFields = null;


                        responseFields = responseString.trim().split("<br/>");
                        if (responseFields.length == 2) {
                            String s = responseFields[0];
                            // The first part is compared as raw text, not parsed as key=value, so
                            // "status=0<br/>ok" does not count as success and ends as -1.
                            if (s.equals("0")) {
                                return 0;

                            }
                        } else {
                            responseFields = splitCommaResponse(responseString.trim());
                            if (responseFields != null) {
                                int responseCode = Integer.parseInt(responseFields[0]);
                                return responseCode;
                            }

                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                Log.e("Mkhan", "Exeption during rechargeRequestForOnlinePayments -" + e);

            }
            return -1;
        }

        /**
         * Same request and reply handling as rechargeForPaypal, with packageID sent as an extra
         * form field. For example, "0<br/>Subscribed" gives 0, and "status=120" gives 120.
         */
        private int rechargeForPackage(String user1, String creditValue, String currency, String paymentType, String transactionRef, String packageID) {
            Log.d("Mkhan", "*******Inside rechargeRequestForPaypal*******");
            HttpResponse response = null;


            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(serverUrl);


                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                Log.d("Mkhan", "Package purchase request: User: " + user1 + " PaymentType: " + paymentType +
                        " Transaction_ref" + transactionRef + " Amount" + creditValue + " Currency " + currency +
                        " PackageID" + packageID);
                nameValuePairs.add(new BasicNameValuePair("CustomerID", user1));
                nameValuePairs.add(new BasicNameValuePair("paymentType", paymentType));
                nameValuePairs.add(new BasicNameValuePair("Transaction_Ref", transactionRef));
                nameValuePairs.add(new BasicNameValuePair("Amount", creditValue));
                nameValuePairs.add(new BasicNameValuePair("Currency", currency));
                nameValuePairs.add(new BasicNameValuePair("packageID", packageID));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                response = httpClient.execute(httpPost);

                HttpEntity responseEntity = response.getEntity();

                if (responseEntity == null) {
                    Log.d("Mkhan", "responseEntity is null");

                } else {
                    try {
                        String responseString = EntityUtils.toString(response.getEntity());
                        Log.d("Mkhan", "Response before parsing " + responseString.trim());
                        String[] responseFields = null;


                        responseFields = responseString.trim().split("<br/>");
                        if (responseFields.length == 2) {
                            String s = responseFields[0];
                            if (s.equals("0")) {
                                return 0;
                            }
                        } else {
                            responseFields = splitCommaResponse(responseString.trim());
                            if (responseFields != null) {
                                int responseCode = Integer.parseInt(responseFields[0]);
                                return responseCode;
                            }

                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                Log.e("Mkhan", "Exeption during rechargeRequestForOnlinePayments -" + e);

            }
            return -1;
        }


    }
}
