/*
 * Saves one incoming item as a message row and refreshes the notification. The entry is named
 * after name, or the app name when name is empty, is marked read or unread depending on whether
 * its conversation is open, and is stored through DataHelper. Then the shared notificationRunnable
 * is filled with its name, key, empty number and HH:mm time and posted on the service handler.
 */
package com.elvalio.itelmobiledialer.service;

import android.text.TextUtils;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.MessageEntry;
import com.elvalio.itelmobiledialer.ims.MessageFragment;
import com.elvalio.itelmobiledialer.ims.MessageFragmentGroup;

import java.text.SimpleDateFormat;

/**
 * Stores a message entry for a new query and posts the notification update.
 */
public final class SaveMessageRunnable implements Runnable {
    final DialerService service;
    final String query;
    final String name;

    public SaveMessageRunnable(DialerService service, String query, String name) {
        this.service = service;
        this.query = query;
        this.name = name;
    }

    @Override
    public final void run() {
        // Only back-to-back repeats are dropped, because searchQuery holds just the last query: A,
        // B, A stores three entries.
        if (service.searchQuery.equals(query)) {
            return;
        }
        service.searchQuery = query;
        MessageEntry messageEntry = new MessageEntry();
        messageEntry.lookupKey = query;
        if (TextUtils.isEmpty(name)) {
            messageEntry.name = service.getString(R.string.app_name);
        } else {
            messageEntry.name = name;
        }
        messageEntry.category = 3210;
        messageEntry.timeStamp = System.currentTimeMillis();
        messageEntry.flags = 1;
        // the message counts as read when its conversation is open
        if ((MessageFragment.isOpen && messageEntry.number.length() == 0 && messageEntry.name.equalsIgnoreCase(MessageFragment.currentNumber)) ||
                (MessageFragmentGroup.isOpen && messageEntry.number.equalsIgnoreCase(MessageFragmentGroup.currentGroupId))) {
            messageEntry.mode = 0;
        } else {
            messageEntry.mode = 1;
        }
        // The group id is the name's hashCode plus DialerService.idOffset(), so entries with the
        // same name get the same id whenever idOffset() returns the same value.
        messageEntry.groupId = messageEntry.name.hashCode() + DialerService.idOffset();
        messageEntry.number = "";
        DataHelper.getInstance(DialerService.instance).insertMessage(messageEntry);
        // The time uses the default time zone and a 24-hour clock, so 2:05 pm shows as 14:05.
        String dateFormat = new SimpleDateFormat("HH:mm").format(messageEntry.timeStamp).toString();
        service.notificationRunnable.setMessage(messageEntry.name, messageEntry.lookupKey, messageEntry.number, dateFormat, null);
        service.handler.post(service.notificationRunnable);
    }
}
