package com.elvalio.itelmobiledialer.xdatabase;

import android.database.DatabaseUtils;

import java.util.List;

/**
 * Builds the "IN (...)" tail that the message stores append after "callerid ". Their queries
 * pass no selection args, so each value is written into the clause as an SQL string literal,
 * quoted and escaped by the framework, so that a quote inside a caller id cannot end the literal.
 */
public final class SqlInListBuilder {

    private SqlInListBuilder() {
    }

    /**
     * ["a", "b'c"] gives "IN ('a','b''c')". An empty list gives "IN ()", which matches no row.
     */
    public static String build(List<String> values) {
        StringBuilder sb = new StringBuilder("IN (");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(values.get(i))));
        }
        return sb.append(')').toString();
    }
}
