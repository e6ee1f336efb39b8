package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

/**
 * A loader that runs its subclass's query off the main thread and hands the cursor to the screen,
 * like the platform CursorLoader but for queries on the app's own database rather than a content
 * provider. The subclass supplies loadInBackground and calls registerContentObserver on the cursor
 * it returns, so a change notified on that uri reloads the list.
 */
public abstract class AsyncCursorLoader extends AsyncTaskLoader<Cursor> {

    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private Cursor cursor;

    public AsyncCursorLoader(Context context) {
        super(context);
    }

    /**
     * Watches the cursor for changes notified on uri. The count is read here, on the loader's
     * thread, so the cursor window is filled before the cursor reaches the main thread.
     */
    public void registerContentObserver(Cursor cursor, Uri uri) {
        cursor.getCount();
        cursor.registerContentObserver(observer);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
    }

    @Override
    public void deliverResult(Cursor data) {
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        Cursor old = cursor;
        cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The screen holds the new cursor now; the old one is closed only if it was replaced.
        if (old != null && old != data && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data) {
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
