package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;

/**
 * A group's name and members as stored in group_table, for the places that need them while a
 * message of the group is handled.
 */
public final class GroupLookup {
    public final String groupId;
    public final String name;
    /** Members other than this user, who each have to see a message before it counts as seen. */
    public final int memberCountButMe;

    private GroupLookup(String groupId, String name, int memberCountButMe) {
        this.groupId = groupId;
        this.name = name;
        this.memberCountButMe = memberCountButMe;
    }

    /** The stored group, or null when group_table has no row for it. */
    public static GroupLookup lookup(Context context, String groupId) {
        Cursor cursor = DataHelper.getInstance(context).getGroup(groupId);
        if (cursor == null) {
            return null;
        }
        try {
            String name = cursor.getString(cursor.getColumnIndex("groupname"));
            String members = cursor.getString(cursor.getColumnIndex("number"));
            int count = 0;
            String self = UserSession.getUserNumber();
            if (!TextUtils.isEmpty(members)) {
                for (String member : members.split(";")) {
                    if (!member.isEmpty() && !member.equals(self)) {
                        count++;
                    }
                }
            }
            return new GroupLookup(groupId, name == null ? "" : name, count);
        } finally {
            cursor.close();
        }
    }

    /** The stored group, or an empty one (no name, no members) when it is not stored. */
    public static GroupLookup find(Context context, String groupId) {
        GroupLookup group = lookup(context, groupId);
        return group != null ? group : new GroupLookup(groupId, "", 0);
    }
}
