/*
 * Downloads one file from a file server with a single HTTP POST that carries the credentials in
 * the query string, and reports progress through a callback. download hashes the credentials,
 * builds the URL and checks the response content type. A non-text body is streamed to the target
 * file by writeStream. A text body is treated as a server status message and parsed by
 * parseServerResponse. The return value is 0 after a completed write, the first parsed value as a
 * number for a text reply, or -1 when parsing or the request fails.
 */
package com.elvalio.itelmobiledialer.ims.filetransfer;

import android.util.Log;

import com.elvalio.itelmobiledialer.profile.ProfileImageHelper.StringPairCallback;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class FileDownloader {

    /**
     * Counts calls to download on this instance.
     */
    private int requestCount = 0;
    public FileDownloader()
    {
        requestCount = 0;
    }


    /**
     * Blocks on network I/O for the whole transfer, so it has to run off the main thread;
     * identifier is passed back with every progress value so the receiver can tell transfers
     * apart.
     */
    public final int download(String fileServerUrl, String user, String password, String nonceValue,
    						  String fileUrl, File selFile, StringPairCallback pCallback, String identifier)
    {
        Log.e("FileDownloadBI", "*******Inside download file*******");

        // hashPassword combines nonce, user and password; the result is sent as the password query
        // parameter.
        String md5pass = NumberFormatter.hashPassword(nonceValue, user, password);
        requestCount++;

        int statusCode = 0;
        HttpResponse response;
        HttpEntity ent;
        String secret;

        HttpClient client = null;
        try {
            HttpPost httppost;

            client = new DefaultHttpClient();
            if (nonceValue != null) {
                secret = NumberFormatter.hashPassword(nonceValue, user, password);
            } else {
                secret = md5pass;
            }
            // Only fileUrl and user are URL-encoded. The other query values are appended as they are.
            String serverUri = fileServerUrl + "?fileName=" + URLEncoder.encode(fileUrl, "UTF-8") + "&user=" + URLEncoder.encode(user, "UTF-8") + "&password=" + secret + "&nonce=" + nonceValue;
            Log.e("FileDownloadBI", "download file HttpURLConnection: serverUri:"+ String.valueOf(fileServerUrl));

            httppost = new HttpPost(serverUri);
            
            response = client.execute(httppost);
            ent = response.getEntity();
            // The string form of the header includes its name, for example "Content-Type:
            // image/jpeg", so the check below is a substring test on the whole header.
            String contentType = ent.getContentType().toString();
            Log.d("FileDownloadBI", "Response type: " + String.valueOf(contentType));

            // Any content type that does not mention text, such as image/jpeg or
            // application/octet-stream, is treated as file data.
            if (!contentType.contains("text") ) {
                if (ent != null) {
                    long imageDataLength = ent.getContentLength();
                    Log.d("FileDownloadBI", "Image Data Length: " + String.valueOf(imageDataLength));
                    InputStream imageStream = ent.getContent();
                    writeStream(imageStream, selFile, imageDataLength, identifier, pCallback);
                    // statusCode is still 0 here, so a completed write returns 0.
                    return statusCode;
                } else {
                    Log.i("FileDownloadBI", "Image Download Failed");
                    return -1;
                }
            } else {

                /* Checking response */
                byte[] respBuf = EntityUtils.toByteArray(ent);
                String result = new String(respBuf);
                Log.d("FileDownloadBI", "Response before parsing " + result.trim());
                // For example, "<p>status=200,msg=ok</p>" loses its tags, splits into "status=200"
                // and "msg=ok", and yields {"200","ok"}, so statusCode becomes 200.
                String responseArr[] = parseServerResponse(result.trim());

                if (responseArr != null) {
                    // A non-numeric first value throws NumberFormatException, which the general
                    // catch below turns into -1.
                    statusCode = Integer.parseInt(responseArr[0]);
                } else {
                    return -1;
                }

            }

            Log.d("FileDownloadBI", "status code: " + String.valueOf(statusCode));
        } catch (ParseException e) {
            statusCode = -1;
            e.printStackTrace();
        } catch (MalformedURLException e) {
            Log.e("FileDownloadBI", "MalformedURLException in fileDownloadRequestHttpPost - " + e.getMessage());
            statusCode = -1;
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            Log.e("FileDownloadBI", "SocketTimeoutException in fileDownloadRequestHttpPost - " + e.getMessage());
            statusCode = -1;
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("FileDownloadBI", "IOException in fileDownloadRequestHttpPost - " + e.getMessage());
            statusCode = -1;
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("FileDownloadBI", "Exception in fileDownloadRequestHttpPost - " + e.getMessage());
            statusCode = -1;
            e.printStackTrace();
        } finally {
            if (client != null) {
                // Shutting down the connection manager here releases the connection on every path,
                // including the early returns above.
                client.getConnectionManager().shutdown();
            }
        }

        return statusCode;
    }

    /**
     * Copies the stream to the file in chunks of up to 65535 bytes and, when the length is known,
     * reports the running percentage after each chunk.
     */
    private static void writeStream(InputStream inputStream, File file, long imageDataLength, String identifier, StringPairCallback pCallback) throws IOException
    {
    	Log.e("FileDownloadBI", "Write image data");
    	
    	FileOutputStream fos = new FileOutputStream(file);
    	try {
    	
        int read = 0;
        byte[] bytes = new byte[65535];
        long l = 0;
        
        while ((read = inputStream.read(bytes)) != -1) {
        	fos.write(bytes, 0, read);
        	
        	l += read;
        	// Percentage of bytes written, capped at 100
        	if (imageDataLength > 0) {
        	// For example, 30000 of 120000 bytes gives 100*30000/120000 = 25, sent as "25%"; if
        	// the body grows past the declared length, the value stays at 100.
        	long percent = (100 * l / imageDataLength) > 100L ? 100L : 100 * l / imageDataLength;
        	
        	pCallback.onPair(identifier, percent + "%");
        	}
        }
        } finally {
            // Closes the file and the response stream even when a read or write throws.
            fos.close();
            inputStream.close();
        }
	}

	/**
	 * Strips anything shaped like a tag, splits on commas and keeps, in order, the text after '='
	 * in each part; returns null unless every part splits into exactly two pieces on '='.
	 */
	private static String[] parseServerResponse(String response) {
        Log.e("FileDownloadBI", "Trying to parse server response");
        response = response.replaceAll("\\<[^>]*>","");

        String[] respArr = response.split(",");
        for (int i = 0; i < respArr.length; i++) {
            Log.e("FileDownloadBI", respArr[i]);
        }
        String[] retStrArr = new String[respArr.length];
        for (int i = 0; i < respArr.length; i++) {
            String[] tempArr = respArr[i].split("=");
            for (int j = 0; j < tempArr.length; j++) {
                Log.i("FileDownloadBI", tempArr[j]);
            }
            if (tempArr.length == 2) {
                Log.i("FileDownloadBI", respArr[i].trim());
            } else {
                // A part such as "ok" or "a=b=c" makes the whole response unreadable, and download
                // then returns -1.
                return null;
            }


            retStrArr[i] = tempArr[1];
            Log.i("FileDownloadBI", retStrArr[i] + " " + tempArr[1]);
        }

        return retStrArr;
    }
}
