/*
 * Manages profile pictures and profile details for the dialer. It finds and decodes cached profile
 * images on disk, scales and rotates them, and exchanges images and profile fields with an HTTP
 * server through multipart POST requests. Each server exchange starts with requestNonce. The nonce
 * it returns is combined with the user and password by md5Credentials, and that hash authenticates
 * the next request; replies are comma-separated key=value pairs read by parseResponseParams or
 * parseProfileInfo. The network work runs in inner AsyncTask classes that share the outer context,
 * broadcast manager and fullName field, and report back on the main thread through toasts, alerts,
 * local broadcasts, preferences and the callbacks declared here.
 */
package com.elvalio.itelmobiledialer.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.ims.IMSPeopleSelectionActivity;
import com.elvalio.itelmobiledialer.ims.filetransfer.FileDownloader;
import com.elvalio.itelmobiledialer.ims.messages.MessageInfo;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ChatRefresher;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public final class ProfileImageHelper {
    /**
     * These URLs are built once, when the class is loaded, from DialerService.baseUrl, so a later
     * change to baseUrl does not reach them.
     */
    public static String uploadUrl = DialerService.baseUrl + "/profilePictureHandler.do";
    public static String profileUploadUrl  = DialerService.baseUrl +"/UploadDownloadFile.do";
    public static String attachmentUrl=DialerService.baseUrl +"/api/downloadAttachment.jsp";
    public static String signupCountryUrl = DialerService.baseUrl+"/api/signupPin.jsp?type=country";
    public static String countryUrl = DialerService.baseUrl+"/api/country.jsp";
    /**
     * These are the status codes the server puts in the first key=value pair of its replies, and
     * the tasks below switch on them to choose a toast, an alert or the success path. Code 0 is
     * the success code for uploads and profile fetches, while an info update treats only 110 as
     * success.
     */
    private static final int RESPONSE_TYPE_SUCCESSFULL = 0;
    private static final int RESPONSE_TYPE_INTERNAL_SERVER_ERROR = 101;
    private static final int RESPONSE_TYPE_INVALID_NONCE =106;
    private static final int RESPONSE_TYPE_INVALID_PASSWORD = 108;
    private static final int RESPONSE_TYPE_INVALID_USER = 109;
    private static final int RESPONSE_TYPE_NEW_NONCE_CREATED = 110;
    private static final int RESPONSE_TYPE_HASH_MATCH_FOUND =111;
    private static final int RESPONSE_TYPE_HASH_MATCH_NOT_FOUND=112;
    private static final int RESPONSE_TYPE_INSUFFICIENT_PARAM = 113;
    private static final int RESPONSE_TYPE_INVALID_PARAM = 114;
    private static final int RESPONSE_TYPE_PRO_PIC_NOT_YET_SET = 115;


    /**
     * This is the local result for any request that produced no status that could be parsed, such
     * as a network error, a non-200 reply or a missing nonce. It shares the value -1 with the
     * default statusCode of NonceResponse, so those unparsed results land in the same switch
     * branch.
     */
    private static final int FILE_UPLOAD_FAILED = -1;

    private static String LINE_END = "\r\n";
    private static String TWO_HYPHENS = "--";
    private static String MASK_TEXT = "*****";

    public static String profilePicturePath = "/profilePictureHandler.do";
    public static String uploadPath = "/UploadDownloadFile.do";
    private static String FILES_DIR_NAME = "files";

    /**
     * The context is captured at construction. The inner tasks use it for progress dialogs,
     * toasts, alerts, string resources and shared preferences, so it must be able to show UI while
     * a task runs.
     */
    private Context context;
    /**
     * This is the shared LocalBroadcastManager instance; notifyImageUpdated and the download tasks
     * send through it, while broadcastInfoUpdate looks the instance up again.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Holds the resampled copy of the picked image that uploadProfilePicture writes;
     * ImageUploadTask gets its path and, after a successful upload, copies it over the own profile
     * picture and deletes it.
     */
    private File tempFile;

    /**
     * Holds the name sent with the latest info update. ProfileInfoTask.doInBackground writes it on
     * a worker thread and onPostExecute later stores it in preferences, so the update path depends
     * on that order.
     */
    private String fullName = "";

    private String nonce = null;

    /**
     * An instance is needed only for the upload, update and download tasks, because they are inner
     * classes that use its context and broadcast manager; the static helpers need none.
     */
    public ProfileImageHelper(Context context) {
        this.context = context;
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Called before each HTTP request. Below the Froyo platform level it turns off HTTP keep-alive
     * for the whole process through a system property; on newer levels it does nothing.
     */
    static void applyHttpSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Picks the BitmapFactory subsampling factor. It takes the smaller of the rounded height and
     * width ratios, then raises it until the decoded pixel count fits within twice the requested
     * area. For 4000x3000 with 500x500 the ratios are 6 and 8, so 6 is chosen, and 12,000,000/36 =
     * 333,333 is under the 500,000 cap. For 1000x100 with 200x200 the ratios are 1 and 5, giving
     * 1, but 100,000 exceeds the 80,000 cap, so it becomes 2. Images already within the request
     * get 1.
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / reqHeight);
            final int widthRatio = Math.round((float) width / reqWidth);

            inSampleSize = Math.min(heightRatio, widthRatio);

            final float totalPixels = width * height;

            // Anything more than 2x the reqWidth and reqHeight is more than
            // we want for the cached bitmap.
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // The test divides by the square of the factor, so each step shrinks the decoded area
            // quadratically, and the loop always ends once that quotient drops under the positive
            // cap.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }

        return inSampleSize;
    }

    /**
     * Decodes a file in two passes. The first pass, with inJustDecodeBounds, only fills outWidth
     * and outHeight; the second decodes with the factor from calculateInSampleSize. The result is
     * only roughly the requested size, not exactly reqWidth by reqHeight, so loadProfileBitmap and
     * getOwnThumbnail resize it afterwards with scaleBitmap. A file that cannot be decoded makes
     * the second call return null.
     */
    public static Bitmap decodeSampledFile(String fileName,
                                           int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(fileName, options);
    }

    /**
     * Decodes a stream in the same two passes, with a fixed 500x500 target. The bounds pass
     * consumes the stream, so the stream is wrapped in a BufferedInputStream and marked with an
     * unlimited read limit, which lets reset rewind to the first byte for the real decode. That
     * buffer may grow to hold the whole encoded image. An IOException from mark or reset is only
     * printed, and the final decode still runs.
     */
    public static Bitmap decodeSampledStream(InputStream inputStream) {
        if(!(inputStream instanceof BufferedInputStream)) {
            inputStream = new BufferedInputStream(inputStream);
        }

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            inputStream.mark(Integer.MAX_VALUE);
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, 500, 500);

            Log.i("ProfileLog", "In Sample size "+options.inSampleSize);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            inputStream.reset();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return BitmapFactory.decodeStream(inputStream, null, options);
    }

    /**
     * Reads the image behind a content URI, decodes it subsampled toward 200x200 and writes it to
     * destFileName as a JPEG at quality 100. No exact scaling is done, so the saved image keeps
     * the sampled size, which can be well above 200 pixels. Opening the URI or the destination can
     * throw FileNotFoundException to the caller. A failure to close the input descriptor is
     * printed and ignored.
     */
    private static void saveScaledImage(Context context, Uri originalImageUri, String destFileName)
            throws FileNotFoundException {
        final Uri imageUri = originalImageUri;
        ParcelFileDescriptor imageFileDescriptor = context.getContentResolver().openFileDescriptor(imageUri, "r");
        final FileDescriptor fileDescriptor = imageFileDescriptor.getFileDescriptor();

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

        options.inSampleSize = calculateInSampleSize(options, 200, 200);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        Bitmap bitmapToSave = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
        try {
            // The input descriptor is closed as soon as the bitmap is decoded, before the output
            // file is opened.
            imageFileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        FileOutputStream outputStream=null;
        try {
            File destFile = new File(destFileName);
            outputStream=new FileOutputStream(destFile);
            // Compression writes straight into the output stream, and the finally block closes
            // that stream whether or not compress succeeds. A missing destination folder surfaces
            // as the rethrown FileNotFoundException.
            bitmapToSave.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads a whole file into memory in chunks of 1024 bytes. Only opening the file throws. An
     * IOException while reading is logged, and the bytes read so far are returned, so the array
     * may be shorter than the file. ImageUploadTask needs the full array in memory to compute its
     * checksum.
     */
    public static byte[] readFileBytes(String filePath)
            throws IOException {
        File file = new File(filePath);
        FileInputStream baos = new FileInputStream(file);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] byteBuffer = new byte[1024];
        try {
            int read;
            while ((read = baos.read(byteBuffer)) != -1) {
                os.write(byteBuffer,0,read);
            }
        } catch (IOException e) {
            Log.i("error","error");
        }
        finally {
            baos.close();
        }
        byte[] bitmapData = os.toByteArray();
        return bitmapData;
    }

    /**
     * Computes a Fletcher-style 32-bit checksum over big-endian 16-bit words; ImageUploadTask
     * sends it as the image hash. Odd-length input is padded with one zero byte, so {0x05} is
     * summed as the word 0x0500. Both sums start at 0xffff and are folded to 16 bits after each
     * block of at most 359 words. For {0x01, 0x02}, Sum1 = 0x10101 and Sum2 = 0x20100 fold to
     * 0x0102 each, giving 0x01020102, which is 16908546. An empty array gives 0xffffffff.
     */
    public static long computeChecksum(byte[] data) {

        int datalen = data.length;
        if (datalen % 2 == 1) {
            // The padded copy replaces only the local reference, so the caller's array is left as
            // it was.
            ByteBuffer newData = ByteBuffer.allocate(datalen + 1); //temporary clone of bytes array
            newData.put(data);
            newData.put((byte) 0);
            data = newData.array();
            datalen = data.length;
        }

        long Sum1 = 0xffffL , Sum2  = 0xffffL;
        int i = 0;
        int windowSize = datalen /2;
        int tlen;

        while (windowSize > 0) {
            // tlen is the word count of the current block, and windowSize counts the words still
            // to sum. Because i advances two bytes per word, it never runs past the padded length.
            tlen = windowSize > 359 ? 359 : windowSize;
            windowSize -= tlen;
            do {

                // Each word is taken high byte first, and Sum2 adds the running Sum1 after every
                // word, which makes the result depend on byte order as well as byte values.
                Sum1 = Sum1 + ((data[i] & 0xFF) << 8) + (data[i + 1] & 0xFF);
                Sum2 = Sum2 + Sum1;
                i = i + 2;
                tlen--;

            } while (tlen > 0);
            // Folding adds the carry above bit 15 back into the low 16 bits, which keeps both sums
            // small between blocks.
            Sum1 = (Sum1 & 0xffff) + (Sum1 >> 16);
            Sum2 = (Sum2 & 0xffff) + (Sum2 >> 16);
        }

        /* Second reduction step to reduce sums to 16 bits */
        Sum1 = (Sum1 & 0xffff) + (Sum1 >> 16);
        Sum2 = (Sum2 & 0xffff) + (Sum2 >> 16);

        // Sum2 fills the upper 16 bits and Sum1 the lower 16, so the value is a non-negative long
        // below 2^32; the uploader sends it as a decimal string.
        return Sum2 << 16 | Sum1;
    }

    /**
     * Returns the cached picture file for a user, inside the app's private files folder under <app
     * name>/media, plus a subfolder for the logged-in user when UserSession has one. A null
     * userName selects OwnPropic.jpg. Otherwise every non-digit is stripped, so "+12 34-56" maps
     * to 123456.jpg and a name with no digits maps to ".jpg". It creates the folder and a .nomedia
     * marker but not the file. It returns null for a null context or when the path is not a
     * folder.
     */
    public static File getProfilePictureFile(Context context, String userName) {
        if(context==null) {return null;}

        final String rootDirName;
        String tempAppName = null;
        if(context!=null) {
            tempAppName = context.getResources().getString(R.string.app_name);
        }
        // The app_name resource names the root folder, and the literal fallback is used only when
        // that lookup gives null; the other path helpers below follow the same rule.
        rootDirName = tempAppName==null?"teleport":tempAppName;

        String userDirName = rootDirName + File.separator + "media";
        if (!TextUtils.isEmpty(UserSession.getUserName())) {
            userDirName += File.separator + UserSession.getUserName();
        }

        File dir = new File(context.getFilesDir(), userDirName);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        File propicFile = null;
        if (dir.isDirectory()) {
            String tmpUserName;
            if (userName == null) {
                tmpUserName = "OwnPropic.jpg";
            } else {
                tmpUserName = userName.replaceAll("\\D", "") + ".jpg";
            }

            propicFile = new File(dir, tmpUserName);
            try {
                // The .nomedia marker is created once per folder. If creating it fails, the error
                // is printed and the picture File is still returned.
                File noMediaFile = new File(dir, ".nomedia");
                if (!noMediaFile.exists()) {
                    noMediaFile.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return propicFile;
    }

    /**
     * Returns the absolute path of a temp folder on shared external storage, nested under a folder
     * named .nomedia inside the app-name root, and creates it when missing. It returns null for a
     * null context, and it still returns the path if mkdirs fails.
     */
    public static String getTempDirectoryPath(Context context){
        if(context==null) {return null;}

        final String rootDirName;
        String tempAppName = null;
        if(context!=null) {
            tempAppName = context.getResources().getString(R.string.app_name);
        }
        rootDirName = tempAppName==null?"teleport":tempAppName;

        File tempDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + rootDirName + File.separator +".nomedia" + File.separator + "temp");

        if (!tempDirectory.exists()) {
            tempDirectory.mkdirs();
        }

        return tempDirectory.getAbsolutePath();
    }
    /**
     * Returns the media folder under <app name>/files on external storage, creating it when
     * missing. Unlike getProfilePictureFile, it accepts a null context and then uses the literal
     * fallback root.
     */
    public static File getMediaDirectory(Context context){
        final String rootDirName;
        String tempAppName = null;
        if(context!=null) {
            tempAppName = context.getResources().getString(R.string.app_name);
        }
        rootDirName = tempAppName==null?"teleport":tempAppName;
        String pathstr=rootDirName + File.separator + FILES_DIR_NAME + File.separator + "teleport media";

        File mediaDirectory = new File(Environment.getExternalStorageDirectory(), pathstr);

        if (!mediaDirectory.exists()) {
            mediaDirectory.mkdirs();
        }

        return mediaDirectory;
    }
    /**
     * Uses the same layout as getMediaDirectory but with a fixed root name instead of the app_name
     * resource, so it needs no context. The folder is created when missing and is returned even if
     * creation fails.
     */
    public static File getReceivedMediaDirectory(){
       final  String rootDirName="teleport";
        String pathstr=rootDirName + File.separator + FILES_DIR_NAME + File.separator + "teleport Messenger Received Media";

        File mediaDirectory = new File(Environment.getExternalStorageDirectory(), pathstr);

        if (!mediaDirectory.exists()) {
            mediaDirectory.mkdirs();
        }

        return mediaDirectory;
    }

    /**
     * Returns an avatar for a user with its longer side at 96 pixels. It uses the cached picture
     * file when that decodes; otherwise it uses whatever ContactUtils.getContactBitmap supplies
     * for the user. Any exception is printed and turned into null, including the one thrown for
     * the null file a null context produces.
     */
    public static Bitmap loadProfileBitmap(Context context, String userName) {
        Bitmap profileBitmap = null;

        try {
            File file = ProfileImageHelper.getProfilePictureFile(context, userName);
            if(file.exists()) {
                int desiredSize = 96;

                Bitmap bitmap = ProfileImageHelper.decodeSampledFile(file.getAbsolutePath(), desiredSize, desiredSize);
                if(bitmap==null) {
                    bitmap = ContactUtils.getContactBitmap(context, userName);
                } else {
                    bitmap = ProfileImageHelper.scaleBitmap(bitmap, desiredSize, desiredSize);
                }

                profileBitmap = bitmap;

            } else {
                Bitmap bitmap = ContactUtils.getContactBitmap(context, userName);
                profileBitmap = bitmap;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return profileBitmap;
    }


    /**
     * Performs the same lookup as loadProfileBitmap but without the catch, so exceptions reach the
     * caller instead of becoming null. With a null context, getProfilePictureFile returns null and
     * the exists call throws.
     */
    public static Bitmap loadCachedProfileBitmap(Context context, String userName) {
        Bitmap profileBitmap = null;

        File file = ProfileImageHelper.getProfilePictureFile(context, userName);
        if(file.exists()) {
            int desiredSize = 96;
            Bitmap bitmap = ProfileImageHelper.decodeSampledFile(file.getAbsolutePath(), desiredSize, desiredSize);

            if(bitmap==null) {
                bitmap = ContactUtils.getContactBitmap(context, userName);
            } else {
                bitmap = ProfileImageHelper.scaleBitmap(bitmap, desiredSize, desiredSize);
            }

            profileBitmap = bitmap;
        } else {
            Bitmap bitmap = ContactUtils.getContactBitmap(context, userName);
            profileBitmap = bitmap;
        }

        return profileBitmap;
    }

    /**
     * Checks that the cached picture exists and can be decoded by reading only its header.
     * BitmapFactory leaves outWidth and outHeight at -1 when the header cannot be read, and no
     * pixel memory is allocated.
     */
    public static boolean hasProfilePicture(Context context, String userName) {
        File propicFile = getProfilePictureFile(context, userName);
        if(propicFile!=null && propicFile.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(propicFile.getAbsolutePath(), options);
            if(options.outWidth != -1 && options.outHeight != -1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs the same header-only check as hasProfilePicture on any file; a null argument is not
     * guarded here and throws.
     */
    public static boolean isValidImageFile(File propicFile) {
        if(propicFile.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(propicFile.getAbsolutePath(), options);
            if(options.outWidth != -1 && options.outHeight != -1) {
                return true;
            }
        }

        return false;
    }


    /**
     * Builds the user's own avatar to fit desiredWidth by desiredHeight. If the cached own picture
     * exists, it is decoded, scaled and turned by its EXIF rotation. Otherwise, on Ice Cream
     * Sandwich and later, the photo URI of the device owner's contact profile is read and decoded.
     * It returns null for non-positive sizes, when neither source has a picture, or on any
     * exception.
     */
    @SuppressWarnings("deprecation")
    public static Bitmap getOwnThumbnail(Context context, int desiredWidth, int desiredHeight){
        Bitmap finalBitmap = null;
        File pictureFile = getProfilePictureFile(context, null);

        if (desiredWidth > 0 && desiredHeight > 0) {
            try {

                if (pictureFile != null && pictureFile.exists()) {
                    Bitmap bitmap = decodeSampledFile(pictureFile.getAbsolutePath(), desiredWidth, desiredHeight);
                    if (bitmap != null) {
                        bitmap = scaleBitmap(bitmap, desiredWidth, desiredHeight);

                        try {
                            // A non-zero rotation builds a rotated copy and recycles the unrotated
                            // bitmap, so only the returned bitmap stays usable. A rotation of 0
                            // returns the scaled bitmap at once. If reading EXIF or rotating
                            // throws, the last assigned bitmap is returned.
                            int rotate = readExifRotation(pictureFile.getAbsolutePath());
                            Log.i("ProfileLog", "The detected Rotation " + rotate);
                            if (rotate != 0) {
                                Matrix matrix = new Matrix();
                                matrix.postRotate(rotate);
                                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                                Bitmap sourceBitmap = bitmap;
                                bitmap = rotatedBitmap;
                                sourceBitmap.recycle();
                            } else {
                                return bitmap;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("ProfileLog", "Exception in getOwnThumbnailImage -" + e);
                        }

                        finalBitmap = bitmap;
                    }
                } else {
                    Uri photoUri = null;
                    // ContactsContract.Profile exists only from API level 14, so older devices get
                    // a null photoUri and return null below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        String[] projection = new String[]{
                                ContactsContract.Profile.PHOTO_URI
                        };
                        ContentResolver cr = context.getContentResolver();
                        Uri contactUri = ContactsContract.Profile.CONTENT_URI;
                        Uri meProfileUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                        Cursor cursor = cr.query(meProfileUri, projection, null, null, null);
                        // Only the first row is read, and the cursor is closed on both branches.
                        // The column is looked up by the literal name photo_uri, the same column
                        // PHOTO_URI names in the projection.
                        if ((cursor != null) && cursor.moveToFirst()) {
                            String userPropicPath = cursor.getString(cursor.getColumnIndex("photo_uri"));
                            if (userPropicPath != null)
                                photoUri = Uri.parse(userPropicPath);
                            cursor.close();
                        } else {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }

                    if (photoUri == null) {
                        return null;
                    }

                    // decodeFromUri already scales its result, and this call fits it to the same
                    // box again. If the URI cannot be decoded, the resulting NullPointerException
                    // is caught by the outer catch and the method returns null.
                    Bitmap bitmap = decodeFromUri(context, photoUri, desiredWidth, desiredHeight);
                    bitmap = scaleBitmap(bitmap, desiredWidth, desiredHeight);

                    finalBitmap = bitmap;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return finalBitmap;
    }

    /**
     * Decodes the full image from a content URI without subsampling, then scales it with
     * scaleBitmap. The stream is always closed. A missing target is printed and leaves the bitmap
     * null, so the scaleBitmap call throws a NullPointerException to the caller.
     */
    private static Bitmap decodeFromUri(Context context, Uri imageUri, int desiredWidth, int desiredHeight) {
        Bitmap bitmap=null;
        try {
            InputStream stream = context.getContentResolver().openInputStream(imageUri);
            try {
                bitmap = BitmapFactory.decodeStream(stream);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return scaleBitmap(bitmap, desiredWidth, desiredHeight);
    }

    /**
     * Resizes so the longer side equals the larger desired size, keeping the aspect ratio through
     * integer division. For 400x300 into 96x96, the width is longer, so height = 300*96/400 = 72
     * and width = 96. Square and portrait images take the else branch, so 300x300 becomes 96x96.
     * Smaller images are enlarged in the same way, and scaling uses no filtering.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, int desiredWidth, int desiredHeight) {
        int maxDimension = desiredWidth > desiredHeight ? desiredWidth : desiredHeight;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (width > height) {
            height = (height * maxDimension)/width;
            width = maxDimension;
        } else {
            width = (width * maxDimension)/height;
            height = maxDimension;
        }

        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

        return bitmap;
    }

    /**
     * Maps the EXIF orientation tag to degrees for Matrix.postRotate. Only the three pure rotation
     * values give non-zero angles; mirrored orientations and unreadable files give 0.
     */
    private static int readExifRotation(String filePath) {
        try {
            ExifInterface exif = new ExifInterface(filePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    return 0;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("ProfileLog", "Exception in reading exif");
        }

        return 0;
    }

    /**
     * Accepts an optional leading minus followed by one or more ASCII digits. The range test
     * rejects '/' and ':', the characters just below '0' and just above '9'. So "-12" and "007"
     * pass, while null, "", "-", "+1", "1.5" and " 1" fail. No length limit applies, so true does
     * not mean Integer.parseInt will succeed.
     */
    public static boolean isNumeric(String str) {
        if (str == null) {
            return false;
        }

        int length = str.length();

        if (length == 0) {
            return false;
        }

        int i = 0;
        if (str.charAt(0) == '-') {
            if (length == 1) {
                return false;
            }
            i = 1;
        }

        for (; i < length; i++) {
            char c = str.charAt(i);
            if (c <= '/' || c >= ':') {
                return false;
            }
        }

        return true;
    }

    /**
     * Sends a local broadcast on the dialpad action whose status extra is info_update_success or
     * info_update_failed; only receivers registered with LocalBroadcastManager in this process get
     * it.
     */
    final void broadcastInfoUpdate(boolean updateWasSuccessful) {
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        if (updateWasSuccessful) {
            intent.putExtra("com.elvalio.itelmobiledialer.message.update_info_status",
                    "info_update_success");
        } else {
            intent.putExtra("com.elvalio.itelmobiledialer.message.update_info_status",
                    "info_update_failed");
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Prepares and starts a profile picture upload. The picked image is first resampled into
     * temp.jpg on external storage. The original is then deleted through the content resolver, and
     * a failure there is only logged. The upload itself runs later in ImageUploadTask. If
     * saveScaledImage throws its FileNotFoundException, nothing is deleted or uploaded.
     */
    public final void uploadProfilePicture(String serverUri, ImageView imageView, String user, String password,
                                           Context context, Uri imageUri, UploadCallback callback)
            throws FileNotFoundException {
        tempFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        saveScaledImage(context, imageUri, tempFile.getAbsolutePath());

        try {
            if (context.getContentResolver().delete(imageUri, null, null) > 0) {
                Log.i("ProfileLog", "original image file deleted");
            } else {
                Log.i("ProfileLog", "original image file not deleted");
            }
        } catch (Exception e) {
            Log.e("ProfileLog", "exception during original source image file deletion -" + e);
            e.printStackTrace();
        }

        // From Honeycomb on, plain execute runs tasks one at a time, so executeOnExecutor on the
        // thread pool lets the upload run beside other tasks. The four parameters must stay in the
        // order doInBackground reads them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new ImageUploadTask(imageView, callback)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serverUri, user, password, tempFile.getAbsolutePath());
            return;
        }
        new ImageUploadTask(imageView, callback).execute(serverUri, user, password, tempFile.getAbsolutePath());
    }

    /**
     * Starts an info update only when server, user and password are all non-null; otherwise it
     * returns without any callback. The two trailing nulls fill the nationality and date-of-birth
     * slots, so doInBackground always finds seven parameters. It calls executeOnExecutor without a
     * version check.
     */
    public final void updateProfileInfo(String serverUri, String user, String password, String fullName,
                                        String emailAddress, ProfileInfoListener listener, boolean showProgress) {
        if (serverUri != null && user != null && password != null) {
            new ProfileInfoTask(listener, showProgress)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serverUri, user, password, fullName, emailAddress, null, null);
        }
    }

    /**
     * Starts a fetch of the stored profile fields. With a null listener, the task writes a
     * successful result to shared preferences; otherwise it hands the result to the listener. A
     * missing server, user or password skips the request silently.
     */
    public final void fetchProfileInfo(String serverUri, String user, String password, ProfileInfoListener listener) {
        if (serverUri != null && user != null && password != null) {
            new ProfileInfoTask(listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serverUri, user, password);
        }
    }

    /**
     * Tells the rest of the app that a user's picture changed: it sends a local broadcast carrying
     * the user name, refreshes chats, and notifies the people selection screen. A null name stands
     * for the own picture and also sends the info update success broadcast.
     * ProfileImageDownloadTask repeats these steps after a download.
     */
    public final void notifyImageUpdated(String userName) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("image_updated", userName);
        broadcastManager.sendBroadcast(intent);

        ChatRefresher.refresh();
        IMSPeopleSelectionActivity.onProfileImageUpdated(userName);

        if (userName == null) {
            broadcastInfoUpdate(true);
        }
    }

    /**
     * Callback fired when a file download finishes.
     */
    public interface ImageUpdateCallback {
        /**
         * @param userName the source name the download was started for
         * @param successful true if the download succeeded, false otherwise
         * @param assignedToBroadcast the broadcast flag the download was started with
         */
        void onImageUpdated(String userName, Boolean successful, boolean assignedToBroadcast);
    }

    /**
     * Callback fired when a profile image download finishes.
     */
    public interface ImageLoadCallback {
        /**
         * the image was downloaded and the saved file is a valid image
         */
        void onSuccess();

        /**
         * the download failed or the saved file is not a valid image
         */
        void onFailure();
    }

    /**
     * Callback for a completed profile information update.
     */
    public interface ProfileUpdateCallback {
        void onProfileUpdated(String serverUri, String username, String password, String nonce, String fullName, String emailAddress, boolean hasDataChanged, int statusCode, MessageInfo messageInfo);
    }

    /**
     * ProfileInfoTask calls this on the main thread whatever the status code, so the receiver must
     * check statusCode. A fetch passes the ProfileInfo it built, while an info update passes null.
     */
    public interface ProfileInfoListener {
        void onProfileInfoFetched(ProfileInfo info);
    }

    /**
     * ImageUploadTask calls this only after a status 0 reply, once the new picture has been copied
     * into place and set on the view.
     */
    public interface UploadCallback {
        void onComplete();
    }

    /**
     * Callback receiving a pair of strings.
     */
    public interface StringPairCallback {
        /**
         * FileDownloadTask passes this unchanged to FileDownloader.download together with the file
         * details.
         */
        void onPair(String first, String second);
    }

    /**
     * Callback reporting an error as a pair of strings.
     */
    public interface ErrorPairCallback {
        void onError(String errorDescription, String errorId);
    }

    /**
     * Holds the parsed reply of the nonce and info update requests. statusCode stays -1 when no
     * reply was parsed, and nonce stays null when the reply carried only a status.
     */
    static final class NonceResponse {
        public int statusCode = -1;
        public String nonce = null;
    }

    /**
     * Runs either a profile fetch or an info update in the background. The constructor chosen
     * fixes requestType, and that sets both the parameters execute must receive and what
     * doInBackground returns: ProfileInfo for a fetch, NonceResponse for an update. The public
     * no-argument constructor gives a fetch with no listener. As an inner class, the task uses the
     * outer context and fullName.
     */
    public final class ProfileInfoTask extends AsyncTask<String, Void, Object> {
        private ProfileInfoListener listener;
        public ProgressDialog progressDialog;

        private boolean showProgress = false;

        private static final int REQUEST_TYPE_UPDATE = 1001;
        private static final int REQUEST_TYPE_FETCH = 1002;

        private int requestType = REQUEST_TYPE_FETCH;

        public ProfileInfoTask() {}

        ProfileInfoTask(ProfileInfoListener listener) {
            this();
            this.listener = listener;
            this.showProgress = false;
        }

        /**
         * This constructor marks the task as an update and builds its progress dialog up front so
         * that onPreExecute can show it. The dialog can be cancelled, but nothing here ties
         * cancelling it to stopping the task.
         */
        ProfileInfoTask(ProfileInfoListener listener, boolean showProgress) {
            this();
            requestType = REQUEST_TYPE_UPDATE;

            this.listener = listener;

            try {
                this.showProgress = showProgress;
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(context.getString(R.string.uploading));
                progressDialog.setCancelable(true);
                progressDialog.setIndeterminate(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Fetches leave showProgress false, so the dialog appears only for updates created with
         * showProgress set. A failure to show it is printed.
         */
        @Override
        protected void onPreExecute() {
            try {
                if(showProgress) {
                    progressDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the main thread. The status code comes from the NonceResponse for updates or
         * from ProfileInfo for fetches. -1, the value for unparsed or failed requests, shares the
         * FILE_UPLOAD_FAILED branch and shows the generic failure. Codes with no case, such as
         * 111, 112 and 115, pass silently. After the switch, an update always sends the info
         * broadcast and saves fullName only on success; the listener is called for both request
         * types.
         */
        @Override
        protected void onPostExecute(Object result) {
            String message = "";
            // only a new nonce response counts as a successful update
            boolean updateSuccessful = false;
            try {
                if(showProgress) {
                    progressDialog.dismiss();
                }

                ProfileInfo profileInfo = null;
                int statusCode = -1;
                if(requestType == REQUEST_TYPE_UPDATE && result != null) {
                    statusCode = ((NonceResponse) result).statusCode;
                } else if(requestType == REQUEST_TYPE_FETCH && result != null) {
                    profileInfo = (ProfileInfo) result;
                    statusCode = profileInfo.statusCode;
                }

                switch(statusCode) {
                    case RESPONSE_TYPE_SUCCESSFULL:
                        if (requestType == REQUEST_TYPE_UPDATE) {
                            Toast.makeText(context, "profile updated successfully", Toast.LENGTH_LONG).show();
                        }
                        Log.i("ProfileLog", "Profile Info Fetched successfully");
                        // Fetched fields go to preferences only when there is no listener; with a
                        // listener, the caller gets them and preferences stay unchanged. commit
                        // writes synchronously on the main thread.
                        if (requestType == REQUEST_TYPE_FETCH && listener == null && profileInfo != null) {
                            SharedPreferences preferences = context.getSharedPreferences(
                                    "SalamDialer", Context.MODE_PRIVATE);
                            preferences.edit()
                                    .putString("fullname", profileInfo.name)
                                    .putString("emailaddress", profileInfo.email)
                                    .putString("dateofbirth", profileInfo.dateOfBirth)
                                    .putString("nationality", profileInfo.nationality)
                                    .commit();
                        }
                        break;
                    case RESPONSE_TYPE_INTERNAL_SERVER_ERROR:
                        updateSuccessful = false;
                        Toast.makeText(context, "Failed, Internal server error", Toast.LENGTH_LONG).show();
                        // Each failure case shows a fixed English toast and then an alert whose
                        // text comes from string resources, so the user sees both.
                        message = context!=null? context.getString(R.string.error_profile_internal_server_error) : "";
                        showAlert(message);
                        break;
                    case RESPONSE_TYPE_INVALID_NONCE:
                        updateSuccessful = false;
                        Toast.makeText(context, "Failed, Invalid Nonce", Toast.LENGTH_LONG).show();
                        message = context!=null? context.getString(R.string.error_profile_invalid_nonce) : "";
                        showAlert(message);
                        break;
                    case RESPONSE_TYPE_INVALID_PASSWORD:
                        updateSuccessful = false;
                        Toast.makeText(context, "Failed, Invalid password", Toast.LENGTH_LONG).show();
                        message = context!=null? context.getString(R.string.error_profile_invalid_password) : "";
                        showAlert(message);
                        break;
                    case RESPONSE_TYPE_INVALID_USER:
                        updateSuccessful = false;
                        Toast.makeText(context, "Failed, Invalid user", Toast.LENGTH_LONG).show();
                        message = context!=null? context.getString(R.string.error_profile_invalid_user) : "";
                        showAlert(message);
                        break;
                    // This case shows no toast or alert; success is reported by the broadcast and
                    // the preference write after the switch.
                    case RESPONSE_TYPE_NEW_NONCE_CREATED:
                        updateSuccessful = true;
                        break;
                    case RESPONSE_TYPE_INSUFFICIENT_PARAM:
                        updateSuccessful = false;
                        Toast.makeText(context, "Failed, Insufficient Parameters", Toast.LENGTH_LONG).show();
                        message = context!=null? context.getString(R.string.error_profile_insufficient_param) : "";
                        showAlert(message);
                        break;
                    case RESPONSE_TYPE_INVALID_PARAM:
                        updateSuccessful = false;
                        Toast.makeText(context, "Failed, Invalid TaskParam", Toast.LENGTH_LONG).show();
                        message = context!=null? context.getString(R.string.error_profile_invalid_param) : "";
                        showAlert(message);
                        break;
                    case FILE_UPLOAD_FAILED:
                        updateSuccessful = false;
                        Toast.makeText(context, "Operation failed", Toast.LENGTH_LONG).show();
                        message = context!=null? context.getString(R.string.error_profile_operation_failed) : "";
                        showAlert(message);
                        break;

                }

                // fullName was set by doInBackground of this task before it returned, so the
                // stored name is the one the update sent.
                if(requestType == REQUEST_TYPE_UPDATE) {
                    broadcastInfoUpdate(updateSuccessful);

                    if (updateSuccessful) {
                        SharedPreferences preferences = context.getSharedPreferences(
                                "SalamDialer", Context.MODE_PRIVATE);
                        preferences.edit()
                                .putString("fullname", fullName)
                                .commit();
                    }
                }

                if(listener != null) {
                    Log.d("ProfileLog", "onPostExecute: sending call back to onProfileInfoFetched");
                    listener.onProfileInfoFetched(profileInfo);
                } else {
                    Log.d("ProfileLog", "onPostExecute: mFetchListener is null");
                }
            } catch (Exception ex) {
                Log.e("ProfileLog","onPostExecute: "+ ex.getLocalizedMessage());
                ex.printStackTrace();
            }
        }

        /**
         * Reads its parameters by position: server URI, user and password, then, for updates,
         * name, email, nationality and date of birth at indexes 3 to 6. Both request types first
         * ask for a plain nonce with no hash. If no nonce arrives, an update returns that nonce
         * reply with any server status it carried, and a fetch returns a ProfileInfo with status
         * -1.
         */
        @Override
        protected Object doInBackground(String... params) {
            int  i=0;
            String serverUri = params[i++];
            String user = params[i++];
            String password = params[i++];

            final NonceResponse UNKNOWN_NONCE_RESPONSE = new NonceResponse();
            ProfileInfo profileInfo = new ProfileInfo();

            profileInfo.statusCode = -1;
            UNKNOWN_NONCE_RESPONSE.statusCode = -1;

            Log.i("ProfileLog", "User :"+user);
            Log.i("ProfileLog", "serveruri :"+serverUri);

            NonceResponse nonceResponse = requestNonce(serverUri, user, null);

            if(nonceResponse != null && nonceResponse.nonce != null)
            {
                // The password itself is never sent. The request carries the MD5 of nonce, user
                // and password together with the nonce, so the hash changes whenever the nonce
                // does.
                String md5Password = md5Credentials(nonceResponse.nonce, user, password);
                if(requestType==REQUEST_TYPE_UPDATE) {
                    // Stored on the outer object so that onPostExecute can save the same name to
                    // preferences after a 110 reply.
                    ProfileImageHelper.this.fullName = params[i];

                    nonceResponse = requestInfoUpdate(serverUri, user, md5Password, nonceResponse.nonce,
                            params[i], params[i + 1], params[i + 2], params[i + 3]);
                } else {
                    profileInfo = requestProfileInfo(serverUri, user, md5Password, nonceResponse.nonce);
                }
            }

            if(requestType==REQUEST_TYPE_FETCH) {
                return profileInfo;
            }

            return nonceResponse;
        }

        /**
         * Posts the update as multipart form data with requesttype getNonce, the user, the nonce,
         * the hashed password and updateData=1. Each profile field is added as UTF-8 text only
         * when non-null. A 200 reply with one or two key=value pairs fills statusCode and, if
         * present, the new nonce. Any other reply, a non-numeric code or an exception leaves
         * statusCode at -1.
         */
        private NonceResponse requestInfoUpdate(String serverUri, String user,
                                            String password, String nonce, String fullName, String emailAddress, String nationality,
                                            String dateOfBirth) {
            Log.i("ProfileLog", "**********Inside infoUpdateRequest http url connection  ************");

            HttpURLConnection connection = null;
            NonceResponse info = new NonceResponse();

            ProfileImageHelper.applyHttpSettings();

            try {

                URL url = new URL(serverUri);
                connection = (HttpURLConnection) url.openConnection();

                connection.setConnectTimeout(15 * 1000);
                connection.setReadTimeout(20 * 1000);

                MultipartEntity multipartEntity = new MultipartEntity();

                StringBody requestTypeBody = new StringBody("getNonce");
                StringBody requestUserNameBody = new StringBody(user);
                StringBody requestNonceBody = new StringBody(nonce);
                StringBody requestPasswordBody = new StringBody(password);

                multipartEntity.addPart("requesttype", requestTypeBody);
                multipartEntity.addPart("username", requestUserNameBody);
                multipartEntity.addPart("nonce", requestNonceBody);
                multipartEntity.addPart("password", requestPasswordBody);

                multipartEntity.addPart("updateData", new StringBody("1"));

                if (fullName != null) {
                    StringBody requestFullNameBody = new StringBody(fullName, Charset.forName("UTF-8"));
                    multipartEntity.addPart("name", requestFullNameBody);

                    Log.i("ProfileLog", "Optional info name : "+fullName);
                }
                if (emailAddress != null) {
                    StringBody requestEmailAddressBody = new StringBody(emailAddress, Charset.forName("UTF-8"));
                    multipartEntity.addPart("emailID", requestEmailAddressBody);

                    Log.i("ProfileLog", "Optional info emailID : "+emailAddress);
                }
                if (nationality != null) {
                    StringBody requestNationalityIdBody = new StringBody(nationality, Charset.forName("UTF-8"));
                    multipartEntity.addPart("nationality", requestNationalityIdBody);

                    Log.i("ProfileLog", "Optional info nationality : "+nationality);
                }
                if (dateOfBirth != null) {
                    StringBody requestDateOfBirthBody = new StringBody(dateOfBirth, Charset.forName("UTF-8"));
                    multipartEntity.addPart("dateOfBirth", requestDateOfBirthBody);

                    Log.i("ProfileLog", "Optional info dateOfBirth : "+dateOfBirth);
                }

                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                // Fixed-length streaming needs the exact body size before writing, and
                // getContentLength can supply it because every part has a known length.
                connection.setFixedLengthStreamingMode((int) multipartEntity.getContentLength());
                connection.setRequestProperty("Connection", "close");

                // The Content-Type header is taken from the entity so it carries the same
                // multipart boundary the body is written with.
                connection.setRequestProperty(multipartEntity.getContentType().getName(),
                        multipartEntity.getContentType().getValue());

                OutputStream out = connection.getOutputStream();
                multipartEntity.writeTo(out);
                out.close();

                int responsCode = connection.getResponseCode();
                Log.i("ProfileLog", "HTTP status code "+responsCode);

                if(responsCode==HttpURLConnection.HTTP_OK) {

                    BufferedReader in;
                    in = new BufferedReader(
                            new InputStreamReader(
                                    connection.getInputStream()));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so a reply spread over several lines is joined
                    // into one string before parsing.
                    while ((line = in.readLine()) != null) {
                        builder.append(line);
                    }
                    in.close();
                    Log.i("ProfileLog", "Response before parsing "+ builder.toString().trim());

                    String params[] = parseResponseParams(builder.toString().trim());

                    if (params != null) {
                        if(params.length == 1)
                        {
                            info.statusCode = Integer.parseInt(params[0]);
                            info.nonce = null;
                        }

                        else if(params.length == 2)
                        {
                            info.statusCode = Integer.parseInt(params[0]);
                            info.nonce = params[1];
                        }

                    }
                    else {
                        info.statusCode = -1;
                        info.nonce=null;
                        Log.i("ProfileLog", "Response can not be parsed properly");
                    }

                } else {
                    Log.e("ProfileLog", "HTTP status code is not http ok!!!. status code : "+responsCode);
                    info.statusCode = -1;
                    info.nonce=null;
                }

            } catch (MalformedURLException e) {
                Log.e("ProfileLog", "MalformedURLException in infoUpdateRequestHttpPost - "+e.getMessage());
                e.printStackTrace();
            } catch(SocketTimeoutException e) {
                Log.e("ProfileLog", "SocketTimeoutException in infoUpdateRequestHttpPost - "+e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("ProfileLog", "IOException in infoUpdateRequestHttpPost - "+e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("ProfileLog", "Exception in infoUpdateRequestHttpPost - "+e.getMessage());
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return info;

        }

        /**
         * Posts a getProfileInfo request authenticated by the nonce and the hashed password, then
         * reads a 200 reply with parseProfileInfo. A non-200 reply sets statusCode to -1 and
         * leaves every field null.
         */
        private ProfileInfo requestProfileInfo(String serverUri, String user, String password, String nonce) {
            Log.i("ProfileLog", "**********Inside getProfileInfo http url connection ************");

            HttpURLConnection connection = null;
            ProfileInfo info = new ProfileInfo();

            ProfileImageHelper.applyHttpSettings();

            try {

                URL url = new URL(serverUri);
                connection = (HttpURLConnection) url.openConnection();

                connection.setConnectTimeout(15 * 1000);
                connection.setReadTimeout(20 * 1000);

                MultipartEntity multipartEntity = new MultipartEntity();

                StringBody requestTypeBody = new StringBody("getProfileInfo");
                StringBody requestUserNameBody = new StringBody(user);
                StringBody requestNonceBody = new StringBody(nonce);
                StringBody requestPasswordBody = new StringBody(password);

                multipartEntity.addPart("requesttype", requestTypeBody);
                multipartEntity.addPart("username", requestUserNameBody);
                multipartEntity.addPart("nonce", requestNonceBody);
                multipartEntity.addPart("password", requestPasswordBody);

                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setFixedLengthStreamingMode((int) multipartEntity.getContentLength());
                connection.setRequestProperty("Connection", "close");

                connection.setRequestProperty(multipartEntity.getContentType().getName(),
                        multipartEntity.getContentType().getValue());

                OutputStream out = connection.getOutputStream();
                multipartEntity.writeTo(out);
                out.close();

                int responsCode = connection.getResponseCode();
                Log.i("ProfileLog", "HTTP status code "+responsCode);

                if(responsCode==HttpURLConnection.HTTP_OK) {

                    BufferedReader in;
                    in = new BufferedReader(
                            new InputStreamReader(
                                    connection.getInputStream()));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        builder.append(line);
                    }
                    in.close();
                    Log.i("ProfileLog", "Response before parsing "+ builder.toString().trim());

                    info = parseProfileInfo(builder.toString().trim());

                    if (info.statusCode!=-1) {
                        Log.i("ProfileLog", "Profile Info parsed");
                        Log.i("ProfileLog", "Name :"+info.name+"\nEmail :"+info.email+"\nCountryId :"+info.nationality+"\nDate Of Birth :"+info.dateOfBirth);
                        Log.i("ProfileLog", "Status code :"+info.statusCode+" Description :"+getResponseDescription(info.statusCode));
                    }
                    else {
                        Log.i("ProfileLog", "Response can not be parsed properly");
                    }

                } else {
                    Log.e("ProfileLog", "HTTP status code is not http ok!!!. status code : "+responsCode);
                    info.statusCode = -1;
                }

            } catch (MalformedURLException e) {
                Log.e("ProfileLog", "MalformedURLException in getProfileInfo - "+e.getMessage());
                e.printStackTrace();
            } catch(SocketTimeoutException e) {
                Log.e("ProfileLog", "SocketTimeoutException in getProfileInfo - "+e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("ProfileLog", "IOException in getProfileInfo - "+e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("ProfileLog", "Exception in getProfileInfo - "+e.getMessage());
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return info;

        }

        /**
         * Reads a reply of the form status=<code>,<fields>, where the fields are key=value pairs
         * separated by <br>. For "status=0,name=X<br>emailID=y" it yields status 0, name X and
         * email y. Only name, emailID, nationality and dateOfBirth are kept, values are trimmed,
         * and a field whose value contains '=' is dropped. A reply with more than one comma, or a
         * status part without exactly one '=', leaves statusCode at -1; a non-numeric code throws
         * NumberFormatException.
         */
        private ProfileInfo parseProfileInfo(
                String response) {
            ProfileInfo info = new ProfileInfo();
            info.statusCode=-1;

            String[] params = response.split(",");

            if(params.length==1) {
                String[] keyValuePair = params[0].split("=");
                if(keyValuePair.length==2) {
                    info.statusCode = Integer.parseInt(keyValuePair[1]);
                }
            }else if(params.length==2) {
                String[] keyValuePair = params[0].split("=");
                if(keyValuePair.length==2) {
                    info.statusCode = Integer.parseInt(keyValuePair[1]);
                }

                String userInfoStr = params[1];

                String[] userInfoFields = userInfoStr.split("<br>");
                for(String field : userInfoFields) {
                    String[] fieldKeyVal = field.split("=");
                    if(fieldKeyVal.length == 2) {
                        if(fieldKeyVal[0].trim().equals("name")) {
                            info.name = fieldKeyVal[1].trim();
                        } else if(fieldKeyVal[0].trim().equals("emailID")) {
                            info.email = fieldKeyVal[1].trim();
                        } else if(fieldKeyVal[0].trim().equals("nationality")) {
                            info.nationality = fieldKeyVal[1].trim();
                        }else if(fieldKeyVal[0].trim().equals("dateOfBirth")) {
                            info.dateOfBirth = fieldKeyVal[1].trim();
                        }
                    }
                }
            }
            return info;
        }
    }

    /**
     * Splits a reply like "status=110,nonce=N" into its values in order, here {"110", "N"}; keys
     * are dropped and values are not trimmed. If any comma-separated part does not split into
     * exactly two pieces on '=', the whole result is null; that covers a part with no '=', several
     * '=' or an empty value. An empty reply gives one empty part, so it also returns null.
     */
    private static String[] parseResponseParams(String mString) {
        Log.i("ProfileLog", "Trying to parse server response");
        String[] params = mString.split(",");
        String[] parsedParams = new String[params.length];

        for(int i=0; i<params.length; i++) {
            String[] keyValuePair = params[i].split("=");

            if(keyValuePair.length==2) {
                Log.i("ProfileLog", params[i].trim());
                parsedParams[i]=keyValuePair[1];
            }
            else {
                parsedParams=null;
                break;
            }
        }
        return parsedParams;
    }

    /**
     * Returns the 32-character lowercase hex MD5 of nonce, user and password joined and encoded as
     * UTF-8. Adding 256 before Integer.toString and dropping the first digit keeps leading zeros:
     * byte 0x0a becomes 266, then "10a", then "0a".
     */
    private static String md5Credentials(String nonce, String user, String password) {
        String loggedInUser = user;
        String encryptText;

        encryptText = nonce+loggedInUser+password;
        Log.i("ProfileLog", "String to be md5 prepared");
        StringBuilder hexString = null;
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(encryptText.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        byte byteData[] = md.digest();

        hexString = new StringBuilder();
        for (int i = 0; i < byteData.length; i++) {
            String hex = Integer.toString((0xff & byteData[i]) + 256, 16);
            hexString.append(hex.substring(1));
        }

        return hexString.toString();
    }

    /**
     * Asks the server for a nonce with requesttype getNonce and the user name, adding the image
     * hash when mString is non-null; the upload path reads the status of that reply as 111 or 112.
     * A 200 reply parsed into one value gives only a status, and two values give a status and a
     * nonce. Any failure leaves statusCode at -1 and nonce null. It never returns null, and
     * ImageUploadTask reads the nonce without a null check.
     */
    private static NonceResponse requestNonce(String serverUri,
                                              String user, String mString) {
        Log.i("ProfileLog", "**********Inside get nonce new************");
        HttpURLConnection connection = null;
        NonceResponse info = new NonceResponse();

        ProfileImageHelper.applyHttpSettings();

        try {

            Log.i("ProfileLog", "getNonceHttpPost: server uri ="+serverUri);
            URL url = new URL(serverUri);
            connection = (HttpURLConnection) url.openConnection();

            connection.setConnectTimeout(15 * 1000);
            connection.setReadTimeout(20 * 1000);

            MultipartEntity multipartEntity = new MultipartEntity();

            StringBody requestTypeBody = new StringBody("getNonce");
            StringBody requestUserNameBody = new StringBody(user);

            multipartEntity.addPart("requesttype", requestTypeBody);
            multipartEntity.addPart("username", requestUserNameBody);

            if (mString != null) {
                StringBody requestHashBody = new StringBody(mString);
                multipartEntity.addPart("hash", requestHashBody);
            }

            Log.i("ProfileLog", "serverUri: "+serverUri);
            Log.i("ProfileLog", "requesttype: getNonce");
            Log.i("ProfileLog", "username: "+user);
            Log.i("ProfileLog", "hash: "+mString);

            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setFixedLengthStreamingMode((int) multipartEntity.getContentLength());
            connection.setRequestProperty("Connection", "close");

            connection.setRequestProperty(multipartEntity.getContentType().getName(),
                    multipartEntity.getContentType().getValue());

            OutputStream out = connection.getOutputStream();
            multipartEntity.writeTo(out);
            out.close();

            int responsCode = connection.getResponseCode();
            Log.i("ProfileLog", "HTTP status code "+responsCode);

            if(responsCode==HttpURLConnection.HTTP_OK) {

                BufferedReader in;
                in = new BufferedReader(
                        new InputStreamReader(
                                connection.getInputStream()));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    builder.append(line);
                }
                in.close();
                Log.i("ProfileLog", "Response before parsing "+ builder.toString().trim());

                String params[] = parseResponseParams(builder.toString().trim());

                if (params != null) {
                    if(params.length == 1)
                    {
                        info.statusCode = Integer.parseInt(params[0]);
                        info.nonce = null;
                    }

                    else if(params.length == 2)
                    {
                        info.statusCode = Integer.parseInt(params[0]);
                        info.nonce = params[1];
                    }

                }
                else {
                    info.statusCode = -1;
                    info.nonce=null;
                    Log.i("ProfileLog", "Response can not be parsed properly");
                }

            } else {
                Log.e("ProfileLog", "HTTP status code is not http ok!!!. status code : "+responsCode);
                info.statusCode = -1;
                info.nonce=null;
            }

        } catch (MalformedURLException e) {
            Log.e("ProfileLog", "MalformedURLException in getNonceHttpPost - "+e.getMessage());
            e.printStackTrace();
        } catch(SocketTimeoutException e) {
            Log.e("ProfileLog", "SocketTimeoutException in getNonceHttpPost - "+e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("ProfileLog", "IOException in getNonceHttpPost - "+e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e("ProfileLog", "Exception in getNonceHttpPost - "+e.getMessage());
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return info;
    }

    /**
     * Uploads the temp image. It reads the file and computes its checksum as the hash, asks for a
     * nonce with that hash, hashes the password with the nonce, and then posts the request. On
     * success it stores the hash, moves the temp file onto the own profile picture and shows it.
     * The parameters to execute are server URI, user, password and file path.
     */
    final class ImageUploadTask extends AsyncTask<String, Void, Integer> {
        private UploadCallback listener;

        private String[] optionalInfo;

        private boolean updateData = false;

        public ImageView imageView;
        public ProgressDialog progressDialog;

        private String filePath;
        private String imageHash;

        /**
         * The progress dialog is built on the calling thread so that onPreExecute can show it; if
         * building it fails, the error is printed.
         */
        private ImageUploadTask(ImageView imageView, UploadCallback callback) {
            this.imageView = imageView;
            try {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(context.getString(R.string.uploading));
                progressDialog.setCancelable(true);
                progressDialog.setIndeterminate(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            nonce = null;

            listener = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Runs on the main thread with the server status, or -1 on any failure. Status 0 saves the
         * hash under mypichash, copies the temp file over the own picture and deletes the temp
         * file. It then decodes the picture at the ImageView's current size, calls the upload
         * callback and shows a success toast. Each known error code shows its own string-resource
         * toast, unknown codes fail silently, and the info update broadcast then reports the
         * outcome.
         */
        @Override
        protected void onPostExecute(Integer result) {
            try {
                progressDialog.dismiss();
                boolean uploadSuccessful = true;
                switch (result) {
                    case RESPONSE_TYPE_SUCCESSFULL: {

                        context.getSharedPreferences("SalamDialer", Context.MODE_PRIVATE).edit()
                                .putString("mypichash", imageHash)
                                .commit();

                        File propicFile = getProfilePictureFile(context, null);

                        try {
                            File tmpFile = new File(filePath);
                            NumberFormatter.copyFile(tmpFile, propicFile);
                            tmpFile.delete();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (propicFile.exists() && imageView != null) {
                            Bitmap bitmap = decodeSampledFile(propicFile.getAbsolutePath(),
                                    imageView.getWidth(), imageView.getHeight());


                            imageView.setImageBitmap(bitmap);
                        }

                        if (listener != null) {
                            listener.onComplete();
                        }

                        Toast.makeText(context, R.string.uploading_successfull, Toast.LENGTH_LONG).show();

                    }

                    break;
                    case RESPONSE_TYPE_INTERNAL_SERVER_ERROR: {
                        Toast.makeText(context, R.string.error_profile_internal_server_error, Toast.LENGTH_LONG).show();
                        uploadSuccessful = false;
                    }

                    break;
                    case RESPONSE_TYPE_INVALID_NONCE: {
                        Toast.makeText(context, R.string.error_profile_invalid_nonce, Toast.LENGTH_LONG).show();
                        uploadSuccessful = false;
                    }
                    break;
                    case RESPONSE_TYPE_INVALID_PASSWORD: {
                        Toast.makeText(context, R.string.error_profile_invalid_password, Toast.LENGTH_LONG).show();
                        uploadSuccessful = false;
                    }

                    break;
                    case RESPONSE_TYPE_INVALID_USER: {
                        Toast.makeText(context, R.string.error_profile_invalid_user, Toast.LENGTH_LONG).show();
                        uploadSuccessful = false;
                    }

                    break;


                    case RESPONSE_TYPE_INSUFFICIENT_PARAM: {
                        Toast.makeText(context, R.string.error_profile_insufficient_param, Toast.LENGTH_LONG).show();
                        uploadSuccessful = false;
                    }

                    break;
                    case RESPONSE_TYPE_INVALID_PARAM: {
                        Toast.makeText(context, R.string.error_profile_invalid_param, Toast.LENGTH_LONG).show();
                        uploadSuccessful = false;
                    }

                    break;
                    case FILE_UPLOAD_FAILED: {
                        Toast.makeText(context, R.string.error_profile_operation_failed, Toast.LENGTH_LONG).show();
                        uploadSuccessful = false;
                    }
                    break;
                    default:
                        uploadSuccessful = false;
                }

                broadcastInfoUpdate(uploadSuccessful);

                if (uploadSuccessful && updateData) {
                    context.getSharedPreferences("SalamDialer", Context.MODE_PRIVATE).edit()
                            .putString("fullname", fullName)
                            .commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Returns the status from postUploadRequest. It returns FILE_UPLOAD_FAILED instead when a
         * parameter is null, the nonce is missing, the nonce reply is neither 111 nor 112, or
         * anything throws. filePath is kept in the field so that onPostExecute can move the
         * uploaded file afterwards.
         */
        @Override
        protected Integer doInBackground(String... params) {

            int returnResult = FILE_UPLOAD_FAILED;

            try {
                int i = 0;
                String uploadFileServerUri = params[i++];
                String user = params[i++];
                String password = params[i++];
                String filePathStr = params[i++];

                filePath = filePathStr;

                if (uploadFileServerUri == null || user == null || password == null || filePathStr == null) {
                    Log.i("ProfileLog", "ImageUploader params not properly set");
                } else {

                    byte[] imageData = readFileBytes(filePathStr);
                    long checkSum = ProfileImageHelper.computeChecksum(imageData);
                    imageHash = String.valueOf(checkSum);
                    Log.i("ProfileLog", "Image Hash " + imageHash);

                    NonceResponse nonceResponse = requestNonce(uploadFileServerUri, user, imageHash);

                    if (nonceResponse.nonce == null) {
                        Log.i("ProfileLog", "Nonce was not properly received");
                    } else {
                        String encryptedPassword = md5Credentials(nonceResponse.nonce, user, password);

                        // On 112, no hash match, the image file is attached. On 111, a hash match,
                        // the request carries the hash without the image.
                        if (nonceResponse.statusCode == RESPONSE_TYPE_HASH_MATCH_NOT_FOUND) {

                            returnResult = uploadWithFile(uploadFileServerUri, user,
                                    encryptedPassword, nonceResponse.nonce, imageHash, filePath);
                        } else if (nonceResponse.statusCode == RESPONSE_TYPE_HASH_MATCH_FOUND) {
                            //no file change, only update fullName and other stuff
                            returnResult = uploadWithFile(uploadFileServerUri, user,
                                    encryptedPassword, nonceResponse.nonce, imageHash, null);
                        }
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.i("ProfileLog", "Exception inside do in background");
                returnResult = FILE_UPLOAD_FAILED;
            }

            return returnResult;
        }

        /**
         * Checks the path before posting. A path that is not a regular file dismisses the progress
         * dialog and returns FILE_UPLOAD_FAILED without contacting the server. A null path posts
         * the request without an image part.
         */
        private int uploadWithFile(String serverUri, String user, String password, String nonce, String hash, String fileStr) {
            int result = FILE_UPLOAD_FAILED;

            try {

                if (fileStr != null) {
                    Log.i("ProfileLog", "File path " + fileStr);

                    File sourceFile = new File(fileStr);
                    if (!sourceFile.isFile()) {
                        progressDialog.dismiss();
                        Log.e("ProfileLog", "Source File not exist :" + fileStr);
                    } else {
                        String filePath = sourceFile.getAbsolutePath();

                        if (sourceFile.exists()) {
                            result = postUploadRequest(serverUri, user,
                                    password, nonce, hash, filePath);
                        }

                    }
                } else {
                    result = postUploadRequest(serverUri, user,
                            password, nonce, hash, null);
                }

            } catch (Exception e) {

                e.printStackTrace();
            }

            return result;
        }

        /**
         * Posts requesttype uploadImage with the user, the hashed password, the nonce and the
         * hash, plus the JPEG as the imageFile part when filePath is set. When a 200 reply parses
         * into one or two pairs, it returns the first value as the status. Every other outcome
         * returns -1, including non-200 replies, exceptions and non-numeric codes.
         */
        private int postUploadRequest(String serverUri, String user,
                                      String password, String nonce, String hash, String filePath) {
            Log.i("ProfileLog", "*******Inside upload file HttpURLConnection *******");

            HttpURLConnection connection = null;

            ProfileImageHelper.applyHttpSettings();

            try {
                URL url = new URL(serverUri);
                connection = (HttpURLConnection) url.openConnection();

                connection.setConnectTimeout(15 * 1000);
                connection.setReadTimeout(20 * 1000);

                MultipartEntity multipartEntity = new MultipartEntity();

                StringBody requestTypeBody = new StringBody("uploadImage");
                StringBody requestUserNameBody = new StringBody(user);
                StringBody requestPasswordBody = new StringBody(password);
                StringBody requestNonceBody = new StringBody(nonce);
                StringBody requestImageHash = new StringBody(hash);

                multipartEntity.addPart("requesttype", requestTypeBody);
                multipartEntity.addPart("username", requestUserNameBody);
                multipartEntity.addPart("password", requestPasswordBody);
                multipartEntity.addPart("nonce", requestNonceBody);
                multipartEntity.addPart("hash", requestImageHash);

                if (updateData) {

                    multipartEntity.addPart("updateData", new StringBody("1"));

                    String fullName = optionalInfo[0];
                    String emailId = optionalInfo[1];
                    String mNationality = optionalInfo[2];
                    String dateOfBirth = optionalInfo[3];

                    if (fullName != null) {
                        StringBody sbFullName = new StringBody(fullName, Charset.forName("UTF-8"));
                        multipartEntity.addPart("name", sbFullName);
                        Log.i("ProfileLog", "Optional info name : " + fullName);
                    }

                    if (emailId != null) {
                        StringBody sbEmailId = new StringBody(emailId, Charset.forName("UTF-8"));
                        multipartEntity.addPart("emailID", sbEmailId);
                        Log.i("ProfileLog", "Optional info emailID : " + emailId);
                    }
                    if (mNationality != null) {
                        StringBody sbCountryID = new StringBody(mNationality, Charset.forName("UTF-8"));
                        multipartEntity.addPart("nationality", sbCountryID);
                        Log.i("ProfileLog", "Optional info nationality : " + mNationality);
                    }
                    if (dateOfBirth != null) {
                        StringBody sbDateOfBirth = new StringBody(dateOfBirth, Charset.forName("UTF-8"));
                        multipartEntity.addPart("dateOfBirth", sbDateOfBirth);
                        Log.i("ProfileLog", "Optional info dateOfBirth : " + dateOfBirth);
                    }
                }

                // FileBody streams the file while the entity is written, so the image is read from
                // disk again here rather than reused from the bytes hashed earlier.
                if (filePath != null) {
                    File sourceFile = new File(filePath);
                    FileBody imageFileBody = new FileBody(sourceFile, "image/jpeg");
                    multipartEntity.addPart("imageFile", imageFileBody);
                }

                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);

                connection.setFixedLengthStreamingMode((int) multipartEntity.getContentLength());
                connection.setRequestProperty("Connection", "close");

                connection.setRequestProperty(multipartEntity.getContentType().getName(),
                        multipartEntity.getContentType().getValue());

                OutputStream outputStream = connection.getOutputStream();
                multipartEntity.writeTo(outputStream);
                outputStream.close();

                int responsCode = connection.getResponseCode();

                Log.i("ProfileLog", "HTTP status code " + responsCode);

                if (responsCode == HttpURLConnection.HTTP_OK) {

                    BufferedReader in;
                    in = new BufferedReader(
                            new InputStreamReader(
                                    connection.getInputStream()));
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        builder.append(line);
                    }
                    in.close();
                    Log.i("ProfileLog", "Response before parsing " + builder.toString().trim());


                    String params[] = parseResponseParams(builder.toString().trim());
                    if (params != null) {
                        if (params.length == 1) {
                            return Integer.parseInt(params[0]);
                        } else if (params.length == 2) {
                            return Integer.parseInt(params[0]);
                        }

                    } else {
                        Log.i("ProfileLog", "Response can not be parsed properly");

                    }

                } else {
                    Log.e("ProfileLog", "HTTP status code is not http ok!!!. status code : " + responsCode);

                }

            } catch (MalformedURLException e) {
                Log.e("ProfileLog", "MalformedURLException in fileUploadRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                Log.e("ProfileLog", "SocketTimeoutException in fileUploadRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("ProfileLog", "IOException in fileUploadRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("ProfileLog", "Exception in fileUploadRequestHttpPost - " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return -1;
        }
    }

    /**
     * Downloads a named file into targetFile through FileDownloader. A nonce is fetched first with
     * a GET carrying the file name, the user and a password hash, and the download then runs with
     * that nonce. The parameters to execute are server URI, user, password and file name. The
     * constructor creates the target file at once, before any network work, and only prints a
     * failure to create it.
     */
    public final class FileDownloadTask extends AsyncTask<String, Void, Integer> {
        private ImageUpdateCallback callback;
        private File targetFile;
        private StringPairCallback listener;
        /**
         * sourceName and reportToBroadcast are handed back unchanged in onImageUpdated so the
         * callback can tell which download finished.
         */
        String sourceName = "";

        boolean reportToBroadcast = false;

        public FileDownloadTask(ImageUpdateCallback callback, File file, String sourceName, boolean reportToBroadcast, StringPairCallback listener) {
            this.targetFile = file;
            this.callback = callback;

            this.listener = listener;
            this.reportToBroadcast = reportToBroadcast;
            this.sourceName = sourceName;

            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * A result of 0 reports success to the callback, sends a plain message broadcast and
         * passes the file to NumberFormatter.scanFile. A result of -1 reports failure. Any other
         * value calls neither branch, so the callback is not invoked.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (result == 0) {
                Log.i("FileDownloadBI", "File download complete");

                callback.onImageUpdated(sourceName, true, reportToBroadcast);

                Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
                broadcastManager.sendBroadcast(intent);

                NumberFormatter.scanFile(context, targetFile.getAbsolutePath());
            } else if (result == -1) {
                Log.i("FileDownloadBI", "Image download failed");

                callback.onImageUpdated(sourceName, false, reportToBroadcast);
            }
        }

        /**
         * Returns -1 when a parameter is null, the nonce is empty or anything throws; otherwise it
         * returns what FileDownloader.download gives. The file name is not checked here: a null
         * name makes URLEncoder throw, and that exception becomes -1.
         */
        @Override
        protected Integer doInBackground(String... params) {
            int result = -1;
            try {
                int i = 0;
                String serverUri = params[i++];
                String user = params[i++];
                String password = params[i++];
                String fileName = params[i++];

                if (serverUri != null && user != null && password != null) {
                    String nonce = getNonceForFileDownload(serverUri, user, password, fileName);
                    Log.i("FileDownloadBI", "Got nonce from server: " + nonce);

                    if (!TextUtils.isEmpty(nonce)) {
                        FileDownloader fileDownloader = new FileDownloader();
                        result = fileDownloader.download(serverUri, user, password, nonce, fileName, targetFile, listener, sourceName);
                    } else {
                        Log.i("FileDownloadBI", "Nonce was not properly received");
                    }
                } else {
                    Log.i("FileDownloadBI", "Image downloader params not properly set\n" +
                            "Sever uri " + serverUri + "\nUser " + user + "\nPass " + (password == null ? "null" : "***"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("FileDownloadBI", "Exception inside do in background");
                return -1;
            }

            return result;
        }

        /**
         * Builds a GET URL from the URL-encoded fileName and user and a password hash made by
         * md5Credentials with an empty nonce. The reply is split on '=' and must give exactly
         * three pieces, the last being the nonce: "status=0,nonce=N" gives "status", "0,nonce" and
         * "N". Any other reply, a non-200 status or an I/O error returns an empty string, which
         * doInBackground treats as no nonce.
         */
        private String getNonceForFileDownload(String uploadFileServerUri, String userName, String password, String fileName) {
            HttpURLConnection con = null;
            try {
                String downloadUrl = uploadFileServerUri +"?" + "fileName="+ URLEncoder.encode(fileName, "UTF-8") + "&user="+URLEncoder.encode(userName, "UTF-8")+"&password="+md5Credentials("", userName, password);
                Log.e("FileDownloadBI", "request uri: "+uploadFileServerUri);
                URL url = new URL(downloadUrl);
                con = (HttpURLConnection) url.openConnection();
                int responseCode = con.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String responseString = readStreamToString(con.getInputStream());
                    Log.e("FileDownloadBI", "response received: "+responseString);
                    String[] result = responseString.split("=");
                    if (result.length == 3) {
                        Log.e("FileDownloadBI", "nonce : "+result[2]);
                        return result[2];
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }

            return "";
        }

        /**
         * Joins the reply lines without separators and always closes the reader; a read error is
         * printed and the text read so far is returned.
         */
        private String readStreamToString(InputStream responseStream) {
            StringBuffer output = new StringBuffer();
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(responseStream));
                String line = null;
                while ((line = in.readLine()) != null) {
                    output.append(line);
                }
            } catch (IOException e) {e.printStackTrace();}
            finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return output.toString();
        }
    }

    /**
     * Downloads a user's profile picture into targetFile, then announces the change in the same
     * steps as notifyImageUpdated. The parameters to execute are server URI, user, password and
     * target user name. The target name is kept in userName for onPostExecute; when it is null,
     * targetUsername is left out of the request and the own-picture broadcast is sent. The
     * constructor creates the file if missing.
     */
    public final class ProfileImageDownloadTask extends AsyncTask<String, Void, Integer> {
        private ImageLoadCallback callback = null;

        private File targetFile;
        private String userName;

        private ImageView imageView;

        public ProfileImageDownloadTask(File file, ImageView imageView, ImageLoadCallback callback) {
            this.imageView = imageView;

            this.targetFile = file;
            this.callback = callback;

            if(!file.exists()) {
                try {
                    this.targetFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * A result of 0 means image bytes were written, or that the server replied with status 0.
         * The file is then shown in the view if one was given, and isImageFile decides between
         * onSuccess and onFailure before the change broadcasts are sent. Any non-zero result, such
         * as a server status or -1, only logs and calls onFailure.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (result == 0) {
                if (targetFile.exists() && imageView != null) {
                    Bitmap bitmap = decodeSampledFile(targetFile.getAbsolutePath(),
                            imageView.getWidth(), imageView.getHeight());

                    imageView.setImageBitmap(bitmap);
                }

                if (targetFile.exists() && isImageFile(targetFile.getAbsolutePath())) {
                    if(callback != null) {
                        callback.onSuccess();
                    }
                } else if(callback != null) {
                    callback.onFailure();
                }

                Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
                intent.putExtra("image_updated", userName);
                broadcastManager.sendBroadcast(intent);

                ChatRefresher.refresh();
                IMSPeopleSelectionActivity.onProfileImageUpdated(userName);

                if(userName == null) {
                    broadcastInfoUpdate(true);
                }
            } else {
                Log.i("ProfileLog", "Image download failed");

                callback.onFailure();
            }
        }

        /**
         * Returns -1 for null parameters, a missing nonce or any exception, and otherwise the
         * result of performDownload. Unlike the upload, the nonce request here carries no hash.
         */
        @Override
        protected Integer doInBackground(String... params) {
            int result = -1;
            try {
                int i = 0;
                String serverUri = params[i++];
                String user = params[i++];
                String password = params[i++];
                userName = params[i++];

                if(serverUri==null || user==null || password==null) {
                    Log.i("ProfileLog","Image downloader params not properly set\n" +
                            "Sever uri "+serverUri+"\nUser "+user+"\nPass "+(password == null ? "null" : "***"));
                } else {
                    NonceResponse nonceResponse = requestNonce(serverUri, user,null);
                    if(nonceResponse.nonce==null){
                        Log.i("ProfileLog","Nonce was not properly received");
                    } else {
                        Log.i("ProfileLog", "Nonce : "+nonceResponse.nonce +" User: "+user);
                        String encryptedPassword = md5Credentials(nonceResponse.nonce, user, password);
                        Log.i("ProfileLog", "MD5 Password computed");

                        result = performDownload(serverUri, user, encryptedPassword, userName,
                                nonceResponse.nonce, targetFile);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ProfileLog","Exception inside do in background");
                return -1;
            }

            return result;
        }

        /**
         * Posts requesttype downloadImage, adding targetUsername only for a non-null target, and
         * reads the whole 200 reply into memory. A reply that parses as key=value pairs with a
         * numeric first value is returned as a server status, and the file is not touched. Any
         * other body is written to the file as image data, and 0 is returned. Exceptions, non-200
         * replies and connection errors return -1.
         */
        private int performDownload(String serverUri,
                                    String user, String password, String targetUser, String nonce, File file) {

            Log.i("ProfileLog", "*******Inside download file HttpURLConnection*******");
            Log.i("ProfileLog", "Target user "+targetUser);

            HttpURLConnection connection = null;

            applyHttpSettings();

            try {

                URL url = new URL(serverUri);
                connection = (HttpURLConnection) url.openConnection();

                connection.setConnectTimeout(15 * 1000);
                connection.setReadTimeout(20 * 1000);

                MultipartEntity multipartEntity = new MultipartEntity();

                StringBody requestTypeBody = new StringBody("downloadImage");
                StringBody requestUserNameBody = new StringBody(user);
                StringBody requestNonceBody = new StringBody(nonce);
                StringBody requestPasswordBody = new StringBody(password);

                multipartEntity.addPart("requesttype", requestTypeBody);
                multipartEntity.addPart("username", requestUserNameBody);
                multipartEntity.addPart("nonce", requestNonceBody);
                multipartEntity.addPart("password", requestPasswordBody);

                if(targetUser != null) {
                    StringBody requestTargetUserBody = new StringBody(targetUser);
                    multipartEntity.addPart("targetUsername", requestTargetUserBody);
                }

                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setFixedLengthStreamingMode((int) multipartEntity.getContentLength());
                connection.setRequestProperty("Connection", "close");

                connection.setRequestProperty(multipartEntity.getContentType().getName(),
                        multipartEntity.getContentType().getValue());

                OutputStream out = connection.getOutputStream();
                multipartEntity.writeTo(out);
                out.close();

                int responsCode = connection.getResponseCode();
                Log.i("ProfileLog", "HTTP status code "+responsCode);

                if(responsCode==HttpURLConnection.HTTP_OK) {

                    int statusCode = -1;
                    try {
                        byte[] fileBytes = readAllBytes(connection.getInputStream());
                        // The text form built with the platform charset is used only for the
                        // status check; when the body is an image, the raw bytes are what get
                        // written to the file.
                        String responseParam = new String(fileBytes);
                        String fields[] = parseResponseParams(responseParam.trim());

                        // a numeric status response means the server sent no image
                        if (fields != null && isNumeric(fields[0])) {
                            statusCode = Integer.parseInt(fields[0]);
                            Log.i("ProfileLog", "statusCode: "+statusCode);
                            return statusCode;
                        }

                        Log.i("ProfileLog", "Write image data");
                        FileOutputStream outputStream = new FileOutputStream(file);
                        outputStream.write(fileBytes);
                        outputStream.close();

                        return 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return statusCode;

                } else {
                    Log.e("ProfileLog", "HTTP status code is not http ok!!!. status code : "+responsCode);
                    return -1;
                }

            } catch (MalformedURLException e) {
                Log.e("ProfileLog", "MalformedURLException in fileDownloadRequestHttpPost - "+e.getMessage());
                e.printStackTrace();
            } catch(SocketTimeoutException e) {
                Log.e("ProfileLog", "SocketTimeoutException in fileDownloadRequestHttpPost - "+e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("ProfileLog", "IOException in fileDownloadRequestHttpPost - "+e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("ProfileLog", "Exception in fileDownloadRequestHttpPost - "+e.getMessage());
                e.printStackTrace();
            } finally {
                if(connection != null) {
                    connection.disconnect();
                }
            }


            return -1;

        }

        /**
         * Reads to the end of the stream in chunks of up to 65535 bytes and returns everything as
         * one array, so the whole reply is held in memory.
         */
        private byte[] readAllBytes(InputStream inputStream) throws IOException {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[65535];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, bytesRead);
            }
            byteArrayOutputStream.flush();

            return byteArrayOutputStream.toByteArray();
        }
    }

    /**
     * Runs the same header-only check as isValidImageFile but takes a path; a missing file also
     * leaves the sizes at -1 and gives false.
     */
    public static boolean isImageFile(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(filePath, options);
        return (options.outWidth != -1 && options.outHeight != -1);
    }

    /**
     * Returns <app name>/files on external storage, which is the parent of the folder
     * getMediaDirectory uses, and creates it when missing. A null context falls back to the
     * literal root name.
     */
    public static File getFilesDirectory(Context context) {
        String rootDirName = "";

        String tempAppName = null;
        if(context!=null) {

            tempAppName = context.getResources().getString(R.string.app_name);
        }
        rootDirName = tempAppName==null?"teleport":tempAppName;

        String pathstr=rootDirName + File.separator + FILES_DIR_NAME;

        File storageDir = new File(Environment.getExternalStorageDirectory(), pathstr);

        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        return storageDir;
    }

    /**
     * Returns a File for fileName in the same folder as getFilesDirectory, after deleting any
     * existing file of that name; the new file itself is not created. It returns null when the
     * folder is not a directory, for example after mkdirs failed. A fileName containing separators
     * points into subfolders, and those are not created.
     */
    public static File getNamedFile(Context context, String fileName) {
        String rootDirName = "";

        String tempAppName = null;
        if(context!=null) {

            tempAppName = context.getResources().getString(R.string.app_name);
        }
        rootDirName = tempAppName==null?"teleport":tempAppName;

        String pathstr=rootDirName + File.separator + FILES_DIR_NAME;

        File storageDir = new File(Environment.getExternalStorageDirectory(), pathstr);

        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        File file = null;
        if(storageDir.isDirectory()) {
            file = new File(storageDir, fileName);
            if(file.exists()){
                file.delete();
                file = new File(storageDir, fileName);
            }
            Log.i("FileLog", "File Created  in " +pathstr+"file name "+fileName);
        }

        return file;
    }

    /**
     * Result holder that parseProfileInfo fills. statusCode is an int that defaults to 0, the
     * success code, so doInBackground and parseProfileInfo set it to -1 explicitly before any
     * reply is parsed. Fields missing from the reply stay null.
     */
    public static final class ProfileInfo {
        public int statusCode;
        public String name;
        public String email;
        public String nationality;
        public String dateOfBirth;
    }

    /**
     * Shows a modal alert whose only button, OK, just closes it. The context must be able to host
     * a dialog; any failure to show it is printed and swallowed.
     */
    private void showAlert(String message) {
        try {
            if(context!=null) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setMessage(message);
                alertDialog.setNeutralButton(R.string.ok,null);
                Log.i("RateFragment","Showing alert dialog: "+message);
                AlertDialog ad = alertDialog.create();
                ad.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Maps a status code to its constant name for log messages. Codes with no name, including -1,
     * return null, which string concatenation prints as "null".
     */
    static String getResponseDescription(int statusCode) {
        switch (statusCode) {
            case RESPONSE_TYPE_INTERNAL_SERVER_ERROR:
                return "RESPONSE_TYPE_INTERNAL_SERVER_ERROR";
            case RESPONSE_TYPE_INSUFFICIENT_PARAM:
                return "RESPONSE_TYPE_INSUFFICIENT_PARAM";
            case RESPONSE_TYPE_INVALID_NONCE:
                return "RESPONSE_TYPE_INVALID_NONCE";
            case RESPONSE_TYPE_INVALID_PARAM:
                return "RESPONSE_TYPE_INVALID_PARAM";
            case RESPONSE_TYPE_INVALID_PASSWORD:
                return "RESPONSE_TYPE_INVALID_PASSWORD";
            case RESPONSE_TYPE_INVALID_USER:
                return "RESPONSE_TYPE_INVALID_USER";
            case RESPONSE_TYPE_SUCCESSFULL:
                return "RESPONSE_TYPE_SUCCESSFULL";
            case RESPONSE_TYPE_HASH_MATCH_NOT_FOUND:
                return "RESPONSE_TYPE_HASH_MATCH_NOT_FOUND";
            case RESPONSE_TYPE_HASH_MATCH_FOUND:
                return "RESPONSE_TYPE_HASH_MATCH_FOUND";
            case RESPONSE_TYPE_NEW_NONCE_CREATED:
                return "RESPONSE_TYPE_NEW_NONCE_CREATED";
            case RESPONSE_TYPE_PRO_PIC_NOT_YET_SET:
                return "RESPONSE_TYPE_PRO_PIC_NOT_YET_SET";
            default:
                return null;
        }
    }
}
