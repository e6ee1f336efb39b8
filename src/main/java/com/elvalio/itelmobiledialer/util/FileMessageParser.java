package com.elvalio.itelmobiledialer.util;

/**
 * Reads the parts of a file message. A file travels as text:
 * "sendFILE:{{{" + name + ":::::caption{{" + caption + "}},fileType{{" + mime + "}},zipped{{true}}}}}"
 * and a pushed file notice as "file:{{" + content + "}}". The service and the push handler take
 * the file name and caption from it to store and show the message.
 */
public final class FileMessageParser {

    private FileMessageParser() {
    }

    /** The file name (or path) of a "sendFILE:{{{" message; the text itself when it has no marker. */
    public static String parse(String content) {
        if (content == null) {
            return "";
        }
        String rest = content;
        int start = rest.indexOf("sendFILE:{{{");
        if (start >= 0) {
            rest = rest.substring(start + "sendFILE:{{{".length());
        }
        int end = rest.indexOf(":::::");
        return end >= 0 ? rest.substring(0, end) : rest;
    }

    /** The caption of a file message, empty when it has none. */
    public static String parseCaption(String content) {
        if (content == null) {
            return "";
        }
        int start = content.indexOf("caption{{");
        if (start < 0) {
            return "";
        }
        start += "caption{{".length();
        int end = content.indexOf("}}", start);
        return end >= 0 ? content.substring(start, end) : content.substring(start);
    }

    /** The content inside "file:{{...}}". */
    public static String extractFileContent(String message) {
        int start = message.indexOf("file:{{");
        if (start < 0) {
            return message;
        }
        start += "file:{{".length();
        int end = message.lastIndexOf("}}");
        return end >= start ? message.substring(start, end) : message.substring(start);
    }
}
