package com.elvalio.api.fileApi;

/**
 * A failed transfer as the file API reports it to callers: the message of the cause.
 */
public class FileApiError {

    private final String message;

    public FileApiError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "FileApiError{" + message + "}";
    }
}
