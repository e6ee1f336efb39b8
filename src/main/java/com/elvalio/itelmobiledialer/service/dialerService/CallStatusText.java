/*
 * Turns a numeric status code into a localized line of user-facing text by looking up string
 * resources through the shared AppContext.context, which must already hold a Context before any
 * call.
 */
package com.elvalio.itelmobiledialer.service.dialerService;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.util.AppContext;

public final class CallStatusText {
    /**
     * Codes 1 to 36 each map to one resource. From 1 to 19 they cover registration, login and call
     * outcomes, 20 and 21 are the opcode and balance labels, 22 to 35 are group chat events, and
     * 36 is a held call. The lookup happens on every call, so nothing is cached here.
     */
    public static String getStatusText(int status) {
        switch (status) {
            case 1:
                return AppContext.context.getString(R.string.call_disconnected);
            case 2:
                return AppContext.context.getString(R.string.registering);
            case 3:
                return AppContext.context.getString(R.string.unregistered);
            case 4:
                return AppContext.context.getString(R.string.registered);
            case 5:
                return AppContext.context.getString(R.string.connected);
            case 6:
                return AppContext.context.getString(R.string.invalid_code);
            case 7:
                return AppContext.context.getString(R.string.incoming_call);
            case 8:
                return AppContext.context.getString(R.string.call_disconnected_from_other_side);
            case 9:
                return AppContext.context.getString(R.string.call_cancelled);
            case 10:
                return AppContext.context.getString(R.string.invalid_login);
            case 11:
                return AppContext.context.getString(R.string.call_was_not_answered);
            case 12:
                return AppContext.context.getString(R.string.call_rejected_by_server);
            case 13:
                return AppContext.context.getString(R.string.dialed_no_could_not_be_found);
            case 14:
                return AppContext.context.getString(R.string.request_timed_out_by_server);
            case 15:
                return AppContext.context.getString(R.string.requested_no_is_not_available);
            case 16:
                return AppContext.context.getString(R.string.callee_unavailable);
            case 17:
                return AppContext.context.getString(R.string.dialed_number_busy);
            case 18:
                return AppContext.context.getString(R.string.server_unable_to_process_call);
            case 19:
                return AppContext.context.getString(R.string.call_progressing);
            case 20:
                return AppContext.context.getString(R.string.opcode);
            case 21:
                return AppContext.context.getString(R.string.balance_colon);
            // From here to 35 the codes describe group events and mostly pair a form for your own
            // action with a form for someone else's. For example, 26 is your own group rename and
            // 27 is another member's.
            case 22:
                return AppContext.context.getString(R.string.group_has_been_created);
            case 23:
                return AppContext.context.getString(R.string.someone_has_added_you_to_this_group);
            case 24:
                return AppContext.context.getString(R.string.you_have_left_the_group);
            case 25:
                return AppContext.context.getString(R.string.someone_has_added_someone_to_group);
            case 26:
                return AppContext.context.getString(R.string.you_have_changed_group_name);
            case 27:
                return AppContext.context.getString(R.string.someone_has_changed_group_name);
            case 28:
                return AppContext.context.getString(R.string.you_have_added_someone_to_this_group);
            case 29:
                return AppContext.context.getString(R.string.someone_has_removed_you_from_the_group);
            case 30:
                return AppContext.context.getString(R.string.you_left_the_group);
            case 31:
                return AppContext.context.getString(R.string.someone_left_group);
            case 32:
                return AppContext.context.getString(R.string.you_have_removed_someone_from_group);
            case 33:
                return AppContext.context.getString(R.string.someone_has_removed_someone_from_the_group);
            case 34:
                return AppContext.context.getString(R.string.you_have_changed_group_image);
            case 35:
                return AppContext.context.getString(R.string.someone_has_changed_group_image);
            // 36 is the only code after the group events, and it refers to a call again.
            case 36:
                return AppContext.context.getString(R.string.call_on_hold);
            // Codes 0, negative values and anything above 36 yield an empty string rather than
            // null. Callers can show or concatenate the result without a null check, and an empty
            // result is the only sign that the code was unknown.
            default:
                return "";
        }
    }
}
