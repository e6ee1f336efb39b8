/*
 * Describes a file offered for transfer. It is built either from a local path, filling in name,
 * type, byte size, modification date and MD5 hex digest, or by parsing the "a=" attribute lines of
 * a file-transfer SDP body like the sample below. FileReceiver reads fileName and fileSize from
 * it.
 */
package com.elvalio.itelmobiledialer.filesender;

import android.util.Log;
import android.webkit.MimeTypeMap;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/*
 * Sample body-part for synchronous file-transfer: 
 * 
 * a=file-selector:name:"1364303587197.jpg" type:image/pjpeg size:655666
 * hash:md5:FE7514BEB2C13D78F44E8DB015DE002C 
 * a=fileid:1364303587197.jpg:FE7514BEB2C13D78F44E8DB015DE002C
 * a=file-disposition:render 
 * a=file-transfer-id:3C23EAE6EF154EA99CEF12DF19688BD4 
 * a=chunk-size:1024 
 * a=zipped:true
 * a=file-date:creation:"Thu, 07 Feb 2013 08:55:11 GMT" modification:"Thu, 07 Nov 2013 10:26:27 GMT" read:"Thu, 07 Feb 2013 08:55:11 GMT"
 * 
 */
public final class SdpFileDescriptor {

    /**
     * Only modified is ever set, and only by the path constructor; the SDP constructor leaves
     * dates null.
     */
    public final class FileTimes {
        public Date created, modified, lastRead;
    }

    /**
     * Set only by the path constructor when the file exists; otherwise it stays null.
     */
    private String filePath;
    public String fileName;
    public String mimeType;
    /**
     * Kept as a decimal string, which FileReceiver parses with Long.parseLong.
     */
    public String fileSize;
    public String hashKey;
    private String disposition;
    private int chunkSize;
    public boolean zipped;
    public SdpFileDescriptor.FileTimes dates;

    /**
     * Creates a file descriptor from a local file
     * 
     * @param path the path of the local file
     */
    public SdpFileDescriptor(final String path) {
        // For a null path or a missing file, every field keeps its default, so fileName and
        // fileSize stay null.
        if (path != null) {
            final File file = new File(path);
            if (file.exists()) {
                filePath = path;
                fileName = file.getName();
                mimeType = getMimeType(file);
                fileSize = String.valueOf(file.length());
                dates = new FileTimes();
                // Creation and last-read times stay null because only the modification time is
                // read from the file.
                dates.created = null;
                dates.lastRead = null;
                dates.modified = new Date(file.lastModified());
                hashKey = computeMd5(path);
            }
        }
    }

    /**
     * Returns the path of the local file described by this object
     * 
     * @return the path of the local file
     */
    public final String getPath() {
        return filePath;
    }

    /**
     * Streams the file through MD5 in 1024-byte blocks and returns lower-case hex. If the
     * algorithm, the file or a read fails, the error is logged and an empty string is returned.
     */
    private static String computeMd5(final String fileName) {
        final StringBuffer md5 = new StringBuffer("");
        try {
            final MessageDigest digester = MessageDigest.getInstance("MD5");
            final FileInputStream fis = new FileInputStream(fileName);
            try {
                final byte[] bytes = new byte[1024];
                int byteCount;
                while ((byteCount = fis.read(bytes)) != -1) {
                    digester.update(bytes, 0, byteCount);
                }
            } finally {
                // The finally block closes the stream even when a read throws.
                fis.close();
            }
            byte[] digest = digester.digest();
            for (int i = 0; i < digest.length; i++) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded
                // two-digit byte: 0x0a becomes "10a", then "0a".
                md5.append(Integer.toString((digest[i] & 0xff) + 0x100, 16)
                        .substring(1));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return md5.toString();
    }

    /**
     * Creates a file descriptor by parsing FT(File Transfer)-SDP data.
     * 
     * @param sdpData FT-SDP data
     */
    public SdpFileDescriptor(final ByteArray sdpData) {
        // Each attribute is located in sdpData by its prefix, and its value is copied into a
        // ByteArray through getStrValueUptoSlashR with 150 as the limit passed.
        final ByteArray mFileSelectorB = new ByteArray();
        final int mFileSelectorMaxLen = 150;
        final int mDispositionMaxLen = 150;
        final int mChunkSizeMaxLen = 150;
        final int mZippedMaxLen = 150;
        final ByteArray mHashKeyB = new ByteArray();
        final ByteArray mTmpByteArray = new ByteArray();
        int length;
        String strFileSelector, mFileName, mFileType;
        final int mHashKeyMaxLen = 150;

        sdpData.getStrValueUptoSlashR("a=file-selector:", mFileSelectorB,
                mFileSelectorMaxLen);
        strFileSelector = mFileSelectorB.toString();
        length = strFileSelector.indexOf("name:");
        // Example: for name:"a.jpg" type:image/png size:10 hash:md5:AB, the name starts 6 past
        // "name:" to skip the quote and ends 2 before "type:", dropping the closing quote and
        // space, which gives a.jpg. Type and size end 1 before the next key, giving image/png and
        // "10". If type:, size: or hash: is missing, indexOf returns -1 and substring throws.
        mFileName = strFileSelector.substring(length + 6,
                strFileSelector.indexOf("type:") - 2);
        fileName = mFileName;
        mFileType = strFileSelector.substring(strFileSelector.indexOf("type:")
                + 5, strFileSelector.indexOf("size:") - 1);
        mimeType = mFileType;
        fileSize = strFileSelector.substring(strFileSelector.indexOf("size:")
                + 5, strFileSelector.indexOf("hash:") - 1);

        // Hash Key
        mFileSelectorB.getStrValueUptoSlashR("hash:md5:", mHashKeyB,
                mHashKeyMaxLen);
        hashKey = mHashKeyB.toString();

        mTmpByteArray.reset();
        sdpData.getStrValueUptoSlashR("a=file-disposition:", mTmpByteArray,
                mDispositionMaxLen);
        disposition = mTmpByteArray.toString();

        // chunckSize
        mTmpByteArray.reset();
        sdpData.getStrValueUptoSlashR("a=chunk-size:", mTmpByteArray,
                mChunkSizeMaxLen);
        // Non-digits are stripped, so "1024 " gives 1024; if no digits remain, chunkSize stays 0.
        String ret = mTmpByteArray.toString().replaceAll("\\D", "");
        if (ret.length() > 0) {
            chunkSize = Integer.parseInt(ret);
        }

        // zipped info
        mTmpByteArray.reset();
        sdpData.getStrValueUptoSlashR("a=zipped:", mTmpByteArray, mZippedMaxLen);
        // Only the exact text "true" sets zipped; anything else, such as "TRUE", leaves it false.
        zipped = mTmpByteArray.toString().equals("true");
    }

    /**
     * String representation of the object, listing the fields of this
     * descriptor line by line.
     * 
     * @return readable representation of this descriptor
     */
    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder(500);
        // File Name and Size //
        sb.append("File Name : " + this.fileName + "\n");
        sb.append("File Type : " + this.mimeType + "\n");
        sb.append("File Size : " + this.fileSize + "\n");

        // Hash Key //
        sb.append("File hashKey : " + this.hashKey + "\n");

        // Disposition //
        sb.append("File Disposition : " + this.disposition + "\n");

        // Chunk Size //
        sb.append("File Chunk Size : " + this.chunkSize + "\n");

        // zipped or not //
        sb.append("File is zipped : " + this.zipped + "\n");

        // FT-SDP Time //
        if (this.dates != null) {
            // dates is null for descriptors parsed from SDP, so these lines appear only for
            // existing local files.
            sb.append("File date Creation : " + this.dates.created + "\n");
            sb.append("File date Modified : " + this.dates.modified + "\n");
            sb.append("File date last Read : " + this.dates.lastRead + "\n");
        }

        return sb.toString();
    }

    /**
     * Looks up the type from the file URL's extension through Android's MimeTypeMap. An exception,
     * a null result or an empty string all fall back to application/octet-stream.
     */
    private static String getMimeType(final File file) {
        String mimeType = "application/octet-stream";

	      try
	      {
	         String fileURL = file.toURI().toURL().toString();
	         Log.i("FileSDPDescriptor", "fileURL: " + fileURL);
	         String fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileURL);
	         Log.i("FileSDPDescriptor", "fileExtension: " + fileExtension);
	         mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
	      }
	      catch (Exception ex)
	      {
	         ex.printStackTrace();
	      }
	      
	      Log.i("FileSDPDescriptor", "mimeType: " + mimeType);
	      
        if ((mimeType == null) || (mimeType.length() == 0)) {
            mimeType = "application/octet-stream";
        }
        Log.i("FileSDPDescriptor", "mimeType: " + mimeType);
        return mimeType;
    }

}
