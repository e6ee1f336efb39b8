/*
 * Sends signup identity details and document images to a server in two background stages, each
 * preceded by a nonce handshake, and records the server's answers in UserSession. Both tasks first
 * call requestNonce with a request type ("1" for the image upload, "2" for the number query). They
 * then hash the nonce with a user name and password through computeMd5 and send a multipart POST.
 * The reply is split on "<br/>" into key=value pairs. The image task uploads cache copies of the
 * images and deletes them in onPostExecute. The number task sends a stored request ID, and each
 * task reports to its UploadListener from onPostExecute.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.RequestUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Holds the server URLs as shared statics and one Context per instance. The two AsyncTask classes
 * are non-static inner classes, so each task must be created through an instance of this class and
 * keeps a reference to it.
 */
public final class SignupUploader {
    /**
     * Both URLs are built once, when the class is first loaded, from the value
     * DialerService.baseUrl holds at that moment. Changing baseUrl later does not update them
     * unless they are reassigned.
     */
    public static String profilePictureUrl;
    public static String uploadFileUrl;

    /**
     * Used by the inner tasks for getCacheDir, string resources and toasts, so it must stay valid
     * for as long as any task runs.
     */
    private Context context;


    public SignupUploader(Context context) {
        this.context = context;
    }


    static {
        profilePictureUrl = DialerService.baseUrl + "/profilePictureHandler.do";
        uploadFileUrl = DialerService.baseUrl + "/UploadDownloadFile.do";
    }

    /**
     * Builds a three-level relative path under the external storage root and creates any missing
     * directories. The result of mkdirs is ignored, so the returned File can point to a directory
     * that does not exist when creation fails.
     */
    public static File getReceivedMediaDir() {
        String path = "Salam!" +
                File.separator +
                "files" +
                File.separator +
                "Salam! Received Media";

        File received = new File(Environment.getExternalStorageDirectory(), path);

        if (!received.exists()) {
            // noinspection ResultOfMethodCallIgnored
            received.mkdirs();
        }
        return received;
    }

    // A "nonce=" response yields {"106", nonce}; otherwise comma separated key=value pairs are parsed
    private static String[] parseNonceResponse(String info) {
        Log.i("SignupLog", "Trying to parse server response");
        // Nonce case example: "nonce=ab12" splits into {"", "=ab12"}, then becomes {"106",
        // "ab12"}. Slot 0 is overwritten whatever text came before the word. If "nonce" occurs
        // twice, the array has three entries, and requestNonce then sets neither status nor nonce.
        if (info.contains("nonce=")) {
            String[] infoList = info.split("nonce");
            if (infoList.length > 1) {
                infoList[0] = "106";
                infoList[1] = infoList[1].replace("=", "").trim();
                return infoList;
            }
        }
        // Fallback case keeps only the values, in order: "status=5" gives {"5"} and "a=1,b=2"
        // gives {"1","2"}. Any piece without exactly one "=" makes the whole result null. A piece
        // like "a=" also counts, because split drops the trailing empty value. Values are not
        // trimmed.
        String[] infoList = info.split(",");
        String[] info_details = new String[infoList.length];

        for (int i = 0; i < infoList.length; i++) {

            String[] info_detail = infoList[i].split("=");

            if (info_detail.length != 2) {
                return null;
            }
            Log.i("SignupLog", infoList[i].trim());

            info_details[i] = info_detail[1];
        }
        return info_details;
    }

    /**
     * The hash input is the plain concatenation nonce + user + password, in that order, encoded as
     * UTF-8. The result is 32 lowercase hex characters.
     */
    private static String computeMd5(String nonce, String user, String password) {
        String inputString = nonce + user + password;
        MessageDigest messageDigest = null;
        try {
            //Create MessageDigest object for MD5
            messageDigest = MessageDigest.getInstance("MD5");

            //Update input string in message digest
            messageDigest.update(inputString.getBytes("UTF-8"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        //Get the hash's bytes
        byte[] bytes = messageDigest.digest();

        //Convert it to hexadecimal format
        StringBuilder sb = new StringBuilder();
        for (byte aByte : bytes)
            sb.append(Integer.toString((aByte & 0xff) + 0x100, 16).substring(1));

        return sb.toString();
    }

    static void disableKeepAliveOnOldDevices() {
        // Only devices below API level 8 get HTTP keep-alive switched off, through a JVM-wide
        // system property. The two task post methods call this before opening their connection.
        if (Build.VERSION.SDK_INT < 8) System.setProperty("http.keepAlive", "false");
    }

    /**
     * Appends the session's connection-error detail to the localized message. A Toast must be
     * shown from the main thread, which is why VirtualNumberTask posts this through a main-looper
     * Handler.
     */
    private void showConnectionError() {
        Toast.makeText(
                context.getApplicationContext(),
                context.getString(R.string.connection_error) + " " + UserSession.getConnectionErrorInfo(),
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Posts requestType and user as multipart form data and parses the tag-stripped reply with
     * parseNonceResponse. The returned NonceResponse keeps its defaults (status -1, nonce null) on
     * any exception or on a non-200 status. Callers treat only a non-null nonce as success.
     */
    private static NonceResponse requestNonce
            (String url, String username, String password, String requestType) {

        Log.i("SignupLog", "**********Inside get nonce new************");

        NonceResponse response = new NonceResponse();
        HttpURLConnection dataServerConnection = null;
        OutputStream os;
        RequestUtil.prepareRequest();
        try {
            URL dataServerUrl = new URL(url);
            dataServerConnection = (HttpURLConnection) dataServerUrl.openConnection();
            dataServerConnection.setConnectTimeout(15000);
            dataServerConnection.setReadTimeout(20000);

            RequestUtil.prepareRequest();
            MultipartEntity entity = new MultipartEntity();
            entity.addPart("requestType", new StringBody(requestType));
            entity.addPart("user", new StringBody(username));
            Log.i("SignupLog", "serverUri: " + url);
            Log.i("SignupLog", "requesttype: " + requestType);
            Log.i("SignupLog", "username: " + username);


            dataServerConnection.setDoOutput(true);
            dataServerConnection.setRequestMethod("POST");
            dataServerConnection.setUseCaches(false);
            // Fixed-length streaming needs the full body size up front. The entity knows it
            // because every part is a string or a file, and the long is cast to int. This call and
            // the following header setters must run before getOutputStream, which opens the
            // connection.
            dataServerConnection.setFixedLengthStreamingMode((int) entity.getContentLength());
            dataServerConnection.setRequestProperty("Connection", "close");
            // Copies the entity's content type, including its multipart boundary, into the request
            // header so the server can split the body into parts.
            dataServerConnection.setRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());

            os = dataServerConnection.getOutputStream();
            entity.writeTo(os);
            os.close();

            //check http status
            int statusCode = dataServerConnection.getResponseCode();
            Log.i("SignupLog", "HTTP status code " + statusCode);
            if (statusCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(dataServerConnection.getInputStream())
                );

                StringBuilder result = new StringBuilder();
                String línea;
                //read the result from the server
                while ((línea = br.readLine()) != null) result.append(línea);

                br.close();
                Log.i("SignupLog", "Response before parsing " + result.toString().trim().replaceAll("\\<[^>]*>",""));
                // The regex removes anything between angle brackets: "<html>nonce=ab12</html>"
                // becomes "nonce=ab12". Tag removal happens before parsing, so markup around the
                // reply does not break the key=value split.
                String[] info = parseNonceResponse(result.toString().trim().replaceAll("\\<[^>]*>",""));
                Log.i("SignupLog", "Response after parsing " + (info != null ? info.length + " " + info[0] : "null"));
                if (info != null) {
                    // A single value is read as the status: "status=7" sets status 7 and leaves
                    // the nonce null. Two values set only the nonce, so the {"106", nonce} form
                    // keeps status -1. If parseInt throws, the generic catch below leaves status
                    // at -1, because the assignment never happens.
                    if (info.length == 1) {
                        response.status = Integer.parseInt(info[0]);
                        response.nonce = null;
                    } else if (info.length == 2) {
                        response.nonce = info[1];
                    }
                } else {
                    response.status = -1;
                    response.nonce = null;
                    Log.i("SignupLog","Response can not be parsed properly");
                }
            } else {
                Log.e("SignupLog", "HTTP status code is not http ok!!!. status code : " + statusCode);
                response.status = -1;
                response.nonce = null;
            }
        } catch (MalformedURLException e) {
            Log.e("SignupLog", "MalformedURLException in getNonceHttpPost - " + e.getMessage());
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            Log.e("SignupLog", "SocketTimeoutException in getNonceHttpPost - " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("SignupLog", "IOException in getNonceHttpPost - " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("SignupLog", "Exception in getNonceHttpPost - " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs on every path, including exceptions, so no connection is left open after the
            // call.
            if (dataServerConnection != null) dataServerConnection.disconnect();
        }
        return response;
    }

    /**
     * The defaults describe failure, so a NonceResponse that was never filled in reads as "no
     * nonce".
     */
    static final class NonceResponse {
        public int status = -1;
        public String nonce = null;
    }

    /**
     * An empty marker type accepted by the private task constructors.
     */
    public interface UploadTag {
    }

    /**
     * Called once from each task's onPostExecute, on the main thread. The argument is true only
     * when the task's result code is 0.
     */
    public interface UploadListener {
        void OnUploadFinished(boolean success);
    }

    /**
     * Runs the image upload off the main thread. execute must receive 24 strings in the order read
     * by executeImageUpload. Fields carry the parsed values and the cache copies from
     * doInBackground to onPostExecute.
     */
    final class ImageUploadTask extends AsyncTask<String, Void, Integer> {

        private UploadListener listener;

        /**
         * Parsed from params[23]. A value of 1 is the only one that lets the front image path be
         * null.
         */
        public int uploadMode;
        private UploadTag callbackToken;

        private String username, referenceId, msisdn, citizen, docType, docNumber, issueDate,
                issuingAuthority, birthDate, codeWord, countryId, area, district, city, street, house, apartment,
                contactNumber, frontImagePath, backImagePath;
        public String fullName;
        /**
         * The copy files live in the app cache and are deleted in onPostExecute. The source files
         * are only read.
         */
        private File peopleSourceFile, peopleCopyFile, docSourceFile, docCopyFile;


        ImageUploadTask(UploadListener listener) {
            this(listener, null);
        }

        private ImageUploadTask(UploadListener listener, UploadTag tag) {
            super();
            this.listener = listener;
            callbackToken = null;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            return executeImageUpload(params);
        }

        @Override
        protected final void onPostExecute(Integer result) {
            // The cache copies are removed before the listener runs, whatever the outcome. The
            // unboxing of retval is sound because executeImageUpload returns a primitive int boxed
            // into a non-null Integer on every path.
            Integer retval = result;
            try {
                // Short-circuiting keeps isDeleted false when no front copy was made, so the log
                // line also covers the case where no copy exists.
                boolean isDeleted = peopleCopyFile != null && peopleCopyFile.delete();
                Log.d("SignupLog", "temp file one deleted: " + isDeleted);

                if (docCopyFile != null) {
                    isDeleted = docCopyFile.delete();
                    Log.d("SignupLog", "temp file two deleted: " + isDeleted);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (retval == 0) {
                listener.OnUploadFinished(true);
            } else {
                listener.OnUploadFinished(false);
            }
        }

        /**
         * Copies in 1 KB chunks until read stops returning data, creating or overwriting dst. The
         * nested finally blocks close the output stream first, then the input stream, even when a
         * read or write throws.
         */
        private void copyFile(File src, File dst) throws IOException {
            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dst);

                try {
                    // Transfer bytes from in to out
                    byte buf[] = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
                } finally {
                    out.close();
                }

            } finally {
                in.close();
            }
        }

        private String getFileExtension(String src) {
            // Returns the text after the last dot: "img.photo.JPG" gives "JPG". A path without any
            // dot returns the whole input.
            return src.substring(src.lastIndexOf(".") + 1, src.length());
        }

        private String currentTimeSeconds() {
            // Whole seconds since the epoch. The front and back copies made in the same second
            // still differ because the back copy name carries a "back_" prefix.
            return Long.toString(System.currentTimeMillis() / 1000L);
        }

        /**
         * Index order: 0 URL, 1 user, 2 password, 3 reference ID, then msisdn through contact
         * number at 4 to 19, 20 and 21 the image paths, 22 full name, 23 upload mode. Too few
         * params or a non-numeric mode throws, which is caught and returns -1. Failed validation
         * or a missing nonce also leaves -1.
         */
        private Integer executeImageUpload(String... params) {
            int responseCode = -1;
            try {
                String urlString = params[0];
                username = params[1];
                String password = params[2];
                referenceId = params[3];
                msisdn = params[4];
                citizen = params[5];
                docType = params[6];
                docNumber = params[7];
                issueDate = params[8];
                issuingAuthority =params[9];
                birthDate= params[10];
                codeWord = params[11];
                countryId = params[12];
                area = params[13];
                district = params[14];
                city = params[15];
                street = params[16];
                house = params[17];
                apartment= params[18];
                contactNumber = params[19];
                frontImagePath = params[20];
                backImagePath = params[21];
                fullName = params[22];
                uploadMode = Integer.parseInt(params[23]);

                // The URL, user name and password are always required. The front image is required
                // unless uploadMode is 1.
                if (urlString == null || username == null || password == null || (uploadMode != 1 && frontImagePath == null)) {
                    Log.i("SignupLog", "ImageUploader params not properly set");

                } else {
                    // work on copies of the images inside the app's private cache folder
                    if (!TextUtils.isEmpty(frontImagePath)) {
                        String extension = getFileExtension(frontImagePath);
                        peopleCopyFile = new File(context.getCacheDir(), currentTimeSeconds() + "." + extension);
                        peopleSourceFile = new File(frontImagePath);
                        copyFile(peopleSourceFile, peopleCopyFile);
                        // Repointing the path fields means the upload reads the cache copy rather
                        // than the original. A failed copy throws IOException and the task returns
                        // -1.
                        frontImagePath = peopleCopyFile.getAbsolutePath();
                    }

                    if (!TextUtils.isEmpty(backImagePath)) {
                        String extension = getFileExtension(backImagePath);
                        docCopyFile = new File(context.getCacheDir(), "back_" + currentTimeSeconds() + "." + extension);
                        docSourceFile = new File(backImagePath);
                        copyFile(docSourceFile, docCopyFile);
                        backImagePath = docCopyFile.getAbsolutePath();
                    }

                    // The nonce is requested with the session's stored credentials, while the hash
                    // below uses the user name and password passed in params.
                    NonceResponse response = requestNonce(urlString, UserSession.getUsername(), UserSession.getPassword(), "1");
                    if (response.nonce != null) {
                        // The server receives this hash in place of the plain password, together
                        // with the nonce it was built from.
                        String hashedPassword = computeMd5(response.nonce, username, password);
                        responseCode = sendImageUploadRequest(
                                urlString,
                                username,
                                hashedPassword,
                                response.nonce,
                                msisdn,
                                citizen,
                                docType,
                                docNumber,
                                issueDate,
                                issuingAuthority,
                                birthDate,
                                codeWord,
                                countryId,
                                area,
                                district,
                                city,
                                street,
                                house,
                                apartment,
                                contactNumber,
                                frontImagePath,
                                backImagePath,
                                fullName
                        );
                    } else {
                        Log.i("SignupLog", "Nonce was not properly received");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("SignupLog", "Exception inside do in background backgroundimagepath");
                return -1;
            }
            return responseCode;

        }

        /**
         * Fixes the request type to "1" and turns any exception escaping the post into -1, so the
         * caller always receives an int code.
         */
        private int sendImageUploadRequest(
                String url, String username, String password, String nonce, String msisdn, String citizen,
                String type, String docNumber, String issueDate, String authority, String birthDate,
                String codeWord, String cid, String area, String district, String city, String street,
                String house, String apartment, String contactNumber, String frontImagePath, String backImagePath,
                String fullName
        ) {
            int result = -1;

            try {
                result = postImageUploadRequest(
                        url,
                        username,
                        password,
                        nonce,
                        msisdn,
                        citizen,
                        type,
                        docNumber,
                        issueDate,
                        authority,
                        birthDate,
                        codeWord,
                        cid,
                        area,
                        district,
                        city,
                        street,
                        house,
                        apartment,
                        contactNumber,
                        frontImagePath,
                        backImagePath,
                        "1",
                        fullName

                );
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Sends the hashed password, the nonce and every identity field as multipart text parts,
         * with null optional fields sent as empty strings. Each image is attached as an image/jpeg
         * part whatever its extension. The returned value is the server's first reply value as a
         * number, or -1 when the reply cannot be read.
         */
        private int postImageUploadRequest(
                String url, String username, String password, String nonce, String msisdn,
                String citizen, String docType, String docNumber, String issueDate, String issuingAuthority,
                String birthDate, String code, String cID, String area, String district, String city, String street,
                String house, String apartment, String contactNumber, String frontImagePath, String backImagePath,
                String requestType, String fullName
        ) {
            Log.i("SignupLog", "*******Inside Virtual Number file HttpURLConnection *******");
            int responseCode = -1;
            // Must run before openConnection so the keep-alive property is in effect for this
            // request.
            SignupUploader.disableKeepAliveOnOldDevices();
            HttpURLConnection dataServerConnection = null;
            String[] info;
            OutputStream os;
            try {
                URL dataServerUrl = new URL(url);

                dataServerConnection = (HttpURLConnection) dataServerUrl.openConnection();
                dataServerConnection.setConnectTimeout(15000);
                dataServerConnection.setReadTimeout(20000);
                MultipartEntity entity = new MultipartEntity();

                entity.addPart("user", new StringBody(username));
                entity.addPart("password", new StringBody(password));
                entity.addPart("nonce", new StringBody(nonce));
                entity.addPart("msisdn", new StringBody(msisdn));
                entity.addPart("fio", new StringBody(fullName));
                entity.addPart("citizen", new StringBody(citizen == null ? "" : citizen));
                entity.addPart("docType", new StringBody(docType == null ? "" : docType));
                entity.addPart("docNumber", new StringBody(docNumber == null ? "" : docNumber));
                entity.addPart("issueDate", new StringBody(issueDate == null ? "" : issueDate));
                entity.addPart("issuingAuthority", new StringBody(issuingAuthority == null ? "" : issuingAuthority));
                entity.addPart("birthDate", new StringBody(birthDate == null ? "" : birthDate));
                entity.addPart("codeWord", new StringBody(code == null ? "" : code));
                entity.addPart("countryId", new StringBody(cID == null ? "" : cID));
                entity.addPart("area", new StringBody(area == null ? "" : area));
                entity.addPart("district", new StringBody(district == null ? "" : district));
                entity.addPart("city", new StringBody(city == null ? "" : city));
                entity.addPart("street", new StringBody(street == null ? "" : street));
                entity.addPart("house", new StringBody(house == null ? "" : house));
                entity.addPart("apartment", new StringBody(apartment == null ? "" : apartment));
                entity.addPart("contactNumber", new StringBody(contactNumber == null ? "" : contactNumber));
                entity.addPart("requestType", new StringBody(requestType));

                if (!TextUtils.isEmpty(frontImagePath)) {
                    File imageFile = new File(frontImagePath);
                    FileBody bin1 = new FileBody(imageFile, "image/jpeg");
                    entity.addPart("frontDocImage", bin1);
                }

                if (!TextUtils.isEmpty(backImagePath)) {
                    File imageRevFile = new File(backImagePath);
                    FileBody bin2 = new FileBody(imageRevFile, "image/jpeg");
                    entity.addPart("backDocImagePath", bin2);
                }

                dataServerConnection.setDoOutput(true);
                dataServerConnection.setRequestMethod("POST");
                dataServerConnection.setUseCaches(false);
                // For this request the length includes the full size of both image files, so the
                // files must not change between here and writeTo.
                dataServerConnection.setFixedLengthStreamingMode((int) entity.getContentLength());
                dataServerConnection.setRequestProperty("Connection", "close");
                dataServerConnection.setRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());

                os = dataServerConnection.getOutputStream();
                entity.writeTo(os);
                os.close();

                //check http status
                int statusCode = dataServerConnection.getResponseCode();
                Log.i("SignupLog", "HTTP status code " + statusCode);
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(dataServerConnection.getInputStream()));
                    StringBuilder result = new StringBuilder();
                    String línea;
                    //read the result from the server
                    while ((línea = br.readLine()) != null) {
                        result.append(línea);
                    }
                    br.close();
                    Log.i("SignupLog", "Response before parsing " + result.toString().trim());
                    Log.i("SignupLog", "Trying to parse server response");
                    info = null;
                    // only the first two "<br/>" separated key=value pairs are used
                    String[] infoList1 = result.toString().trim().split("<br/>");
                    String[] infoList2 = new String[infoList1.length];
                    boolean success = true;
                    for (int i = 0; i < infoList1.length; i++) {
                        if (i >= 2) {
                            break;
                        }
                        String[] infoList3 = infoList1[i].split("=");

                        if (infoList3.length != 2) {
                            success = false;
                            break;
                        } else {
                            Log.i("SignupLog", infoList1[i].trim());

                            infoList2[i] = infoList3[1];
                        }
                    }
                    if (success)
                        info = infoList2;
                    else info = null;
                    if (info != null) {
                        // A reply with a single piece leaves responseCode at -1, which the task
                        // treats as failure.
                        if (info.length == 1 || info.length < 2) {

                        } else {
                            // A non-numeric first value makes parseInt throw before the
                            // assignment. The generic catch then returns -1. Any non-zero server
                            // code is returned unchanged and reported as failure.
                            responseCode = Integer.parseInt(info[0]);
                            if (responseCode == 0) {
                                // The branch is chosen by searching the whole reply text, not the
                                // second pair's key. "requestID" is checked first and wins if both
                                // words appear. A code of 0 containing neither word still returns
                                // 0 without storing anything.
                                if (result.toString().trim().contains("requestID")) {
                                    Log.i("SignupLog", "Request Code for Salam Number: " + info[1]);
                                    UserSession.setRequestId(info[1].trim());
                                } else if (result.toString().trim().contains("virtualNumber")) {
                                    Log.i("SignupLog", "  Salam o! Number: " + info[1]);

                                    UserSession.setVirtualNumberAssigned(true);
                                    UserSession.setVirtualNumber(info[1].trim());
                                }
                            }
                        }
                    } else {
                        Log.i("SignupLog", "Response can not be parsed properly");
                    }
                } else {
                    Log.e("SignupLog", "HTTP status code is not http ok!!!. status code : " + statusCode);
                }
            } catch (MalformedURLException e) {
                Log.e("SignupLog", "MalformedURLException in fileUploadRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                Log.e("SignupLog", "SocketTimeoutException in fileUploadRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("SignupLog", "IOException in fileUploadRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("SignupLog", "Exception in fileUploadRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (dataServerConnection != null) dataServerConnection.disconnect();
            }
            return responseCode;
        }
    }

    /**
     * Asks the server for the number assigned to an earlier request. execute must receive the URL
     * and then the request ID returned by the image upload.
     */
    public final class VirtualNumberTask extends AsyncTask<String, Void, Integer> {

        private UploadListener listener;
        private UploadTag callbackToken;
        /**
         * Holds params[1]. A null value stops the task before any network call.
         */
        String returnId;

        public VirtualNumberTask(UploadListener listener) {
            this(listener, null);
        }

        private VirtualNumberTask(UploadListener listener, UploadTag tag) {
            super();
            this.listener = listener;
            callbackToken = null;
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        private void showNumberUpdatedToast() {
            Toast.makeText(
                    context.getApplicationContext(),
                    R.string.salam_o_number_updated,
                    Toast.LENGTH_LONG
            ).show();
        }

        @Override
        protected final Integer doInBackground(final String... params) {
            return executeVirtualNumberRequest(params);
        }

        @Override
        protected final void onPostExecute(Integer result) {

            // onPostExecute already runs on the main thread, so posting to the main looper only
            // queues the toast until after this method returns. On success the listener is called
            // before the toast appears. On the -101355 code the error toast is queued first, then
            // the listener is told false.
            Integer retval = result;
            try {
                if (retval == 0) {
                    listener.OnUploadFinished(true);
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.post(this::showNumberUpdatedToast);
                } else if (retval == -101355) {
                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.post(SignupUploader.this::showConnectionError);
                    listener.OnUploadFinished(false);
                } else {
                    listener.OnUploadFinished(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Unlike the image task, both the nonce request and the hash use the session's stored user
         * name and password. A missing nonce or a thrown exception yields -1.
         */
        private Integer executeVirtualNumberRequest(String... params) {
            int responseCode = -1;
            try {

                String urlString = params[0];
                String requestID = params[1];
                returnId = requestID;
                if (returnId != null) {
                    Log.e("SignupLog", "API Data: returnID: " + returnId);

                    NonceResponse response = requestNonce(urlString, UserSession.getUsername(), UserSession.getPassword(), "2");
                    if (response.nonce != null) {
                        String hashedPassword = computeMd5(response.nonce, UserSession.getUsername(), UserSession.getPassword());

                        responseCode = sendVirtualNumberRequest(urlString, UserSession.getUsername(), hashedPassword, response.nonce, returnId);
                    } else {
                        Log.i("SignupLog", "Nonce was not properly received");
                    }
                } else {
                    Log.i("SignupLog", "ImageUploader params not properly set");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("SignupLog", "Exception inside do in background responsecode");
                return -1;
            }
            return responseCode;
        }

        /**
         * Fixes the request type to "2" and converts any escaping exception into -1.
         */
        private int sendVirtualNumberRequest(String url, String username, String password, String nonce, String requestID) {
            int result = -1;

            try {
                result = postVirtualNumberRequest(url, username, password, nonce, requestID, "2");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Sends user, hashed password, nonce, request type and the trimmed request ID. The ID is
         * known to be non-null because executeVirtualNumberRequest checks it first. The result is
         * 0 only when a number was stored, -101355 when the server reports "Failed", and otherwise
         * the server's code or -1.
         */
        private int postVirtualNumberRequest(String url, String username, String password, String nonce, String requestID, String requestType) {
            Log.i("SignupLog", "*******Inside SalamONumber get HttpURLConnection *******");
            int responseCode = -1;
            SignupUploader.disableKeepAliveOnOldDevices();
            HttpURLConnection dataServerConnection = null;
            String[] info;
            OutputStream os;
            try {
                URL dataServerUrl = new URL(url);

                dataServerConnection = (HttpURLConnection) dataServerUrl.openConnection();
                dataServerConnection.setConnectTimeout(15000);
                dataServerConnection.setReadTimeout(20000);
                MultipartEntity entity = new MultipartEntity();
                entity.addPart("user", new StringBody(username));
                entity.addPart("password", new StringBody(password));
                entity.addPart("nonce", new StringBody(nonce));
                entity.addPart("requestType", new StringBody(requestType));
                entity.addPart("requestID", new StringBody(requestID.trim()));

                Log.i("SignupLog", "serverUri: " + url);
                Log.i("SignupLog", "requesttype: " + requestType);

                Log.i("SignupLog", "username: " + username);
                Log.i("SignupLog", "nonce: " + nonce);
                Log.i("SignupLog", "requestID: " + requestID);


                dataServerConnection.setDoOutput(true);
                dataServerConnection.setRequestMethod("POST");
                dataServerConnection.setUseCaches(false);
                dataServerConnection.setFixedLengthStreamingMode((int) entity.getContentLength());
                dataServerConnection.setRequestProperty("Connection", "close");
                dataServerConnection.setRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());

                os = dataServerConnection.getOutputStream();
                entity.writeTo(os);
                os.close();

                //check http status
                int statusCode = dataServerConnection.getResponseCode();
                Log.i("SignupLog", "HTTP status code " + statusCode);
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(dataServerConnection.getInputStream()));

                    StringBuilder result = new StringBuilder();
                    String línea;
                    //read the result from the server
                    while ((línea = br.readLine()) != null) {
                        result.append(línea);
                    }

                    br.close();
                    Log.i("SignupLog", "Response before parsing " + result.toString().trim());
                    Log.i("SignupLog", "Trying to parse server response");

                    // up to four "<br/>" separated key=value pairs; malformed ones get defaults
                    String[] infoList1 = result.toString().trim().split("<br/>");
                    String[] infoList2 = new String[infoList1.length];

                    for (int i = 0; i < infoList1.length; i++) {
                        if (i >= 4) {
                            break;
                        }
                        String[] infoList3 = infoList1[i].split("=");

                        if (infoList3.length != 2) {
                            if (i == 0) infoList2[i] = "-1";
                            else if (i == 1) infoList2[i] = "Failed";
                            else infoList2[i] = "";
                        } else {
                            Log.i("SignupLog", infoList1[i].trim());
                            infoList2[i] = infoList3[1];
                        }
                    }
                    info = infoList2;

                    // The two checks together just require at least two pieces. A single-piece
                    // reply leaves responseCode at -1.
                    if (info.length != 1 && info.length >= 2) {
                        // A malformed first piece has already become "-1", so it is returned as
                        // -1. Non-numeric text throws and the catch below also leaves -1.
                        int code = Integer.parseInt(info[0]);
                        if (code != 0) {
                            responseCode = code;
                        } else {
                            // With code 0, exactly two pieces, an empty number after "Successful",
                            // or a status other than "Successful" or "Failed", responseCode stays
                            // -1. A malformed status piece defaults to "Failed" and so leads to
                            // -101355.
                            if (info.length > 2) {
                                if (info[1].trim().equalsIgnoreCase("Successful")) {
                                    if (!TextUtils.isEmpty(info[2])) {
                                        UserSession.setVirtualNumberAssigned(true);
                                        UserSession.setVirtualNumber(info[2].trim());
                                        responseCode = 0;
                                    }
                                } else if (info[1].trim().equalsIgnoreCase("Failed")) {
                                    // On "Failed" the stored request ID is cleared and the number
                                    // is marked unassigned, so the next query has no ID until the
                                    // image upload runs again.
                                    UserSession.setVirtualNumberAssigned(false);
                                    UserSession.setRequestId("");
                                    responseCode = -101355;
                                }
                            }
                            // The description is stored for any code-0 reply with a fourth piece,
                            // including successful ones. Slot 3 is always filled by the parse loop
                            // when present, with "" as its default.
                            if (info.length > 3) {
                                if (info[3] != null) {
                                    Log.i("SignupLog", "Error Description: " + info[3]);
                                    UserSession.setErrorDescription(info[3]);
                                }
                            }
                        }
                    }
                } else {
                    Log.e("SignupLog", "HTTP status code is not http ok!!!. status code : " + statusCode);
                }

            } catch (MalformedURLException e) {
                Log.e("SignupLog", "MalformedURLException in fileUploadRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                Log.e("SignupLog", "SocketTimeoutException in fileUploadRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("SignupLog", "IOException in fileUploadRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("SignupLog", "Exception in fileUploadRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (dataServerConnection != null) dataServerConnection.disconnect();
            }
            return responseCode;
        }
    }
}
