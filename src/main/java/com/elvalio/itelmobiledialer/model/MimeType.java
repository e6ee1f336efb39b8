/*
 * Lists the content kinds that Message.mimeType can hold after MimeTypeResolver runs.
 */
package com.elvalio.itelmobiledialer.model;

public enum MimeType {
    Audio, Video, Image, Document, Contact, Link, Text, Location, LocationRequest, Call, Dummy
}
