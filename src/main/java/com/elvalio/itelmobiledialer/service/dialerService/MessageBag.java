/*
 * Carries one chat or call message between Android components as a Parcelable value. Instances
 * come either from a Parcel, through CREATOR and the protected constructor, or from MessageBuilder
 * through builder() and build(), and both paths fill the same fields. writeToParcel and the Parcel
 * constructor must handle the fields in the same order and with the same types, because a Parcel
 * holds no field names and any mismatch shifts every later value.
 */
package com.elvalio.itelmobiledialer.service.dialerService;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class MessageBag implements Parcelable {

    /**
     * Lets the platform rebuild a MessageBag, or an array of them, when a Parcel is unmarshalled.
     */
    public static final Creator<MessageBag> CREATOR = new Creator() {
        @Override
        public MessageBag createFromParcel(Parcel src) {
            return new MessageBag(src);
        }

        @Override
        public MessageBag[] newArray(int size) {
            return new MessageBag[size];
        }
    };
    public String callId;
    public long expiresAt;
    public String fileName;
    public String filePath;
    public String groupName;
    public boolean incoming;
    public String messageText;
    public String mimeType;
    public String phoneNumber;
    public boolean read;
    public String senderName;
    public int size;
    public int status;
    public long timestamp;
    public String type;
    /**
     * version and encrypted are private and have no getters here, so they travel only through the
     * Parcel and the builder.
     */
    private String version;
    private boolean encrypted;


    /**
     * Reads the fields in exactly the order writeToParcel writes them. Every default set in the
     * first three lines is overwritten by the reads below.
     */
    protected MessageBag(Parcel in) {
        this.version = "1";
        this.read = false;
        this.expiresAt = -1L;
        this.senderName = in.readString();
        this.groupName = in.readString();
        this.phoneNumber = in.readString();
        this.messageText = in.readString();
        this.callId = in.readString();
        boolean flagSet = true;
        this.incoming = in.readByte() != 0;
        this.encrypted = in.readByte() != 0;
        this.status = in.readInt();
        this.type = in.readString();
        this.fileName = in.readString();
        this.filePath = in.readString();
        this.mimeType = in.readString();
        this.timestamp = in.readLong();
        this.size = in.readInt();
        this.version = in.readString();
        // flagSet is always true, so read ends up true exactly when the stored byte is nonzero,
        // the same rule used for incoming and encrypted.
        this.read = in.readByte() == 0 ? false : flagSet;
        this.expiresAt = in.readLong();
    }

    /**
     * The builder's values replace the defaults set first. A builder whose version, read and
     * expiresAt were never set therefore produces version null, read false and expiresAt 0, rather
     * than "1" and -1.
     */
    private MessageBag(MessageBuilder builder) {
        this.version = "1";
        this.read = false;
        this.expiresAt = -1L;
        this.senderName = builder.senderName;
        this.groupName = builder.groupName;
        this.phoneNumber = builder.phoneNumber;
        this.messageText = builder.messageText;
        this.callId = builder.callId;
        this.incoming = builder.incoming;
        this.encrypted = builder.encrypted;
        this.status = builder.status;
        this.type = builder.type;
        this.fileName = builder.fileName;
        this.filePath = builder.filePath;
        this.mimeType = builder.mimeType;
        this.timestamp = builder.timestamp;
        this.size = builder.size;
        this.version = builder.version;
        this.read = builder.read;
        this.expiresAt = builder.expiresAt;
    }

    public static MessageBuilder builder() {
        return new MessageBuilder();
    }

    /**
     * True when at least one of senderName or groupName is non-null and non-empty. A phoneNumber
     * on its own does not count.
     */
    public final boolean hasIdentity() {
        return !TextUtils.isEmpty(this.senderName) || !TextUtils.isEmpty(this.groupName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.senderName);
        dest.writeString(this.groupName);
        dest.writeString(this.phoneNumber);
        dest.writeString(this.messageText);
        dest.writeString(this.callId);
        dest.writeByte((byte) (this.incoming ? 1 : 0));
        dest.writeByte((byte) (this.encrypted ? 1 : 0));
        dest.writeInt(this.status);
        dest.writeString(this.type);
        dest.writeString(this.fileName);
        dest.writeString(this.filePath);
        dest.writeString(this.mimeType);
        dest.writeLong(this.timestamp);
        dest.writeInt(this.size);
        dest.writeString(this.version);
        dest.writeByte((byte) (this.read ? 1 : 0));
        dest.writeLong(this.expiresAt);
    }

    /**
     * Callers set the public fields directly. version, read, encrypted and status are
     * package-private, and of these only status and read can be set through a method.
     */
    public static final class MessageBuilder {
        public boolean incoming;
        public long timestamp;
        public int size;
        public long expiresAt;
        String version;
        boolean read;
        public String senderName;
        public String groupName;
        public String phoneNumber;
        public String messageText;
        public String callId;
        public String type;
        public String fileName;
        public String filePath;
        public String mimeType;
        boolean encrypted;
        int status;

        private MessageBuilder() {
        }

        /**
         * Despite its name, this stores the argument in status, not type, and also marks the
         * message read. For example, setType(5) gives status 5 and read true, while type is left
         * untouched.
         */
        public final MessageBuilder setType(int type) {
            this.status = type;
            this.read = true;
            return this;
        }

        public final MessageBag build() {
            return new MessageBag(this);
        }
    }
}
