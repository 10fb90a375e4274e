package cn.dradaria.music;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Queries the app's provider for the letter lists. Unlike CursorLoader it keeps no hold on a
 * cursor it delivered: the listener decodes it on its own thread and closes it, so a later load
 * must not close it first.
 */
public class DataBrowseLoader extends AsyncTaskLoader<Cursor> {
    private final Uri mUri;
    private final String[] mProjection;
    private final String mSelection;
    private String mSortOrder;

    public DataBrowseLoader(Context context, Uri uri, String[] projection, String selection, String sortOrder) {
        super(context);
        mUri = uri;
        mProjection = projection;
        mSelection = selection;
        mSortOrder = sortOrder;
    }

    public DataBrowseLoader(Context context, Uri uri, String[] projection, String sortOrder) {
        this(context, uri, projection, null, sortOrder);
    }

    /**
     * Applies from the next load on.
     */
    public void setSort(String sortOrder) {
        mSortOrder = sortOrder;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = getContext().getContentResolver().query(mUri, mProjection, mSelection, null, mSortOrder);
        if (cursor != null) {
            // Fills the cursor's window here rather than on the main thread.
            cursor.getCount();
        }
        return cursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        super.deliverResult(cursor);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * A cancelled load's cursor never reached the listener.
     */
    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        onStopLoading();
    }
}
