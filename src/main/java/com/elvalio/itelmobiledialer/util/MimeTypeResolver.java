package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.model.MimeType;

import java.util.Locale;

/**
 * The kind of a message. Two jobs: {@link #getMimeType} reads it off the message text when a
 * message is stored (file, call, location markers), and {@link #resolve} reads back the name
 * stored in messages.mime_type.
 */
public final class MimeTypeResolver {
    private MimeTypeResolver() {
    }

    /**
     * Kind of a message from its content: "<<<{{<<<...>>>}}>>>" call events, "location:{{...}}"
     * and "askLocation:{{{...}}}" locations, "sendFILE:{{{path:::::...fileType{{mime}}...}}}" and
     * "senderSendFILESender:{{{path:::::}}}" files (by their mime type, else the file's
     * extension), web addresses as links; anything else is text.
     */
    public static MimeType getMimeType(String content) {
        if (content == null) {
            return MimeType.Text;
        }
        String c = content.trim();
        if (c.startsWith("<<<{{<<<") && c.endsWith(">>>}}>>>")) {
            return MimeType.Call;
        }
        if (c.startsWith("askLocation:{{{")) {
            return MimeType.LocationRequest;
        }
        if (c.startsWith("location:{{")) {
            return MimeType.Location;
        }
        int file = c.startsWith("sendFILE:{{{") ? 12 : c.startsWith("senderSendFILESender:{{{") ? 24 : -1;
        if (file >= 0) {
            String body = c.substring(file);
            int typeAt = body.indexOf("fileType{{");
            if (typeAt >= 0) {
                int end = body.indexOf("}}", typeAt + 10);
                String mime = end > 0 ? body.substring(typeAt + 10, end) : "";
                if (mime.length() > 0) {
                    return fromMime(mime);
                }
            }
            int pathEnd = body.indexOf(":::::");
            String path = pathEnd >= 0 ? body.substring(0, pathEnd) : body.replace("}}}", "");
            return fromExtension(path);
        }
        String lower = c.toLowerCase(Locale.ROOT);
        if (!lower.contains(" ") && (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("www."))) {
            return MimeType.Link;
        }
        return MimeType.Text;
    }

    /** Same as {@link #getMimeType}; the name the service's receive path calls. */
    public static MimeType resolveMimeType(String content) {
        return getMimeType(content);
    }

    static MimeType fromMime(String mime) {
        String m = mime.toLowerCase(Locale.ROOT);
        if (m.startsWith("image/")) return MimeType.Image;
        if (m.startsWith("video/")) return MimeType.Video;
        if (m.startsWith("audio/")) return MimeType.Audio;
        if (m.contains("vcard") || m.contains("x-vcard")) return MimeType.Contact;
        return MimeType.Document;
    }

    static MimeType fromExtension(String path) {
        int dot = path.lastIndexOf('.');
        String ext = dot >= 0 ? path.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        switch (ext) {
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp":
                return MimeType.Image;
            case "mp4": case "3gp": case "mkv": case "webm": case "mov":
                return MimeType.Video;
            case "mp3": case "m4a": case "aac": case "amr": case "ogg": case "wav": case "opus":
                return MimeType.Audio;
            case "vcf":
                return MimeType.Contact;
            default:
                return MimeType.Document;
        }
    }

    /** The kind named in messages.mime_type; a name it doesn't know (the column's 'Unknown') is text. */
    public static MimeType resolve(String name) {
        if (name != null) {
            for (MimeType t : MimeType.values()) {
                if (t.name().equalsIgnoreCase(name.trim())) {
                    return t;
                }
            }
        }
        return MimeType.Text;
    }

    public static MimeType parse(String name) {
        return resolve(name);
    }

    public static MimeType fromString(String name) {
        return resolve(name);
    }

    /** The name stored for a kind (the inverse of {@link #resolve}); "" for none. */
    public static String toName(MimeType type) {
        return type == null ? "" : type.name();
    }
}
