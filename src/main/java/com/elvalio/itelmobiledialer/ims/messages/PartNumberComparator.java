/*
 * Ranks ContactInfo parts by their type field, which MultipartDecryptor fills from
 * multipart_number.
 */
package com.elvalio.itelmobiledialer.ims.messages;

import com.elvalio.itelmobiledialer.databaseentry.ContactInfo;

import java.util.Comparator;

// Orders message parts by descending part number.
public final class PartNumberComparator implements Comparator {
    /**
     * Equal numbers return 0; a non-ContactInfo argument throws ClassCastException.
     */
    @Override
    public final int compare(Object obj, Object obj2) {
        ContactInfo first = (ContactInfo) obj;
        ContactInfo second = (ContactInfo) obj2;
        if (first.type == second.type) {
            return 0;
        }
        if (first.type > second.type) {
            return -1;
        }
        return 1;
    }
}
