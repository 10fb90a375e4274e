/*
 * Wraps another cursor and forwards reads, moves, closing and requery to it. Requests for the
 * BaseColumns._ID column are answered with the wrapped cursor's "playlist_id" column, so code that
 * expects _ID can work with a playlist cursor. Observers registered on this wrapper live in its
 * own DataSetObservable: they get notifyChanged after a successful requery and notifyInvalidated
 * on close. The wrapped cursor's data changes reset this cursor's position to -1. Its content
 * changes are relayed through AbstractCursor.onChange to content observers on the wrapper.
 */
package cn.dradaria.music.util;

import android.database.AbstractCursor;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.provider.BaseColumns;

public class PlaylistCursor extends AbstractCursor {

    private static final String TAG = "PlaylistCursor";

    private Cursor mCursor;

    /**
     * Observable for this wrapper's data-set observers; registerDataSetObserver and
     * unregisterDataSetObserver are overridden to use it.
     */
    private final DataSetObservable mSortCursorDataSetObservable = new DataSetObservable();

    /**
     * A null cursor throws at once. Field initialisers run before this body, so mObserver and
     * mContentOberver are already set when they are registered here.
     */
    public PlaylistCursor(Cursor cursor) {
        if (cursor == null) {
            throw new RuntimeException("Construct mCursor can not be null");
        }
        mCursor = cursor;
        mCursor.registerDataSetObserver(mObserver);
        mCursor.registerContentObserver(mContentOberver);
    }

    /**
     * Resetting mPos to -1 puts the wrapper before the first row after the wrapped data changes,
     * so the next move goes through onMove again.
     */
    private DataSetObserver mObserver = new DataSetObserver() {

        @Override
        public final void onChanged() {
            mPos = -1;
        }

        @Override
        public final void onInvalidated() {
            mPos = -1;
        }
    };

    private CursorContentObserver mContentOberver = new CursorContentObserver();

    /**
     * Built with a null Handler, so onChange runs on whichever thread delivers the notification;
     * self-notifications are declined.
     */
    private final class CursorContentObserver extends ContentObserver {

        public CursorContentObserver()
        {
            super(null);
        }

        @Override
        public final boolean deliverSelfNotifications()
        {
            return false;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onChange(boolean selfChange)
        {
            // Passes the change on through AbstractCursor.onChange, which notifies content
            // observers registered on this wrapper.
            PlaylistCursor.this.onChange(false);
        }
    }

    @Override
    public String[] getColumnNames() {
        return mCursor.getColumnNames();
    }

    @Override
    public int getCount() {
        return mCursor.getCount();
    }

    @Override
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        mCursor.copyStringToBuffer(columnIndex, buffer);
    }

    @Override
    public double getDouble(int columnIndex) {
        return mCursor.getDouble(columnIndex);
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return mCursor.getWantsAllOnMoveCalls();
    }

    @Override
    public float getFloat(int columnIndex) {
        return mCursor.getFloat(columnIndex);
    }

    @Override
    public int getInt(int columnIndex) {
        return mCursor.getInt(columnIndex);
    }

    @Override
    public long getLong(int columnIndex) {
        return mCursor.getLong(columnIndex);
    }

    @Override
    public short getShort(int columnIndex) {
        return mCursor.getShort(columnIndex);
    }

    @Override
    public String getString(int columnIndex) {
        return mCursor.getString(columnIndex);
    }

    @Override
    public boolean isNull(int columnIndex) {
        return mCursor.isNull(columnIndex);
    }

    /**
     * Closes the wrapped cursor first, then this cursor's own state, and only then tells the
     * wrapper's observers it is invalid.
     */
    @Override
    public void close() {
        mCursor.close();
        super.close();
        mSortCursorDataSetObservable.notifyInvalidated();
    }

    /**
     * Only the wrapped cursor is deactivated; observers of this wrapper are not notified.
     */
    @Override
    public void deactivate() {
        mCursor.deactivate();

    }

    @Override
    public byte[] getBlob(int columnIndex) {
        return mCursor.getBlob(columnIndex);
    }

    @Override
    public int getColumnCount() {
        return mCursor.getColumnCount();
    }

    /**
     * getColumnIndex("_id") returns the index of "playlist_id" in the wrapped cursor.
     * getColumnName at that index still returns "playlist_id", because names are not remapped.
     */
    @Override
    public int getColumnIndex(String columnName) {
        if (columnName != null && columnName.equals(BaseColumns._ID)) {
            return mCursor.getColumnIndex("playlist_id");
        }
        return mCursor.getColumnIndex(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        // Convert BaseColumns._ID to the playlist_id column
        if (columnName != null && columnName.equals(BaseColumns._ID)) {
            return mCursor.getColumnIndexOrThrow("playlist_id");
        }
        return mCursor.getColumnIndexOrThrow(columnName);
    }

    @Override
    public String getColumnName(int columnIndex) {
        return mCursor.getColumnName(columnIndex);
    }

    @Override
    public Bundle getExtras() {
        return mCursor.getExtras();
    }

    @Override
    public int getType(int columnIndex) {
        return mCursor.getType(columnIndex);
    }

    @Override
    public boolean isClosed() {
        return mCursor.isClosed();
    }

    /**
     * AbstractCursor calls this while moving, so a failed move in the wrapped cursor makes this
     * cursor's move fail as well.
     */
    @Override
    public boolean onMove(int oldPosition, int newPosition) {

        return mCursor.moveToPosition(newPosition);
    }

    /**
     * Observers of this wrapper are only told of a change when the wrapped requery succeeds.
     */
    @Override
    public boolean requery() {
        boolean result = mCursor.requery();
        if (true == result) {
            mSortCursorDataSetObservable.notifyChanged();
        }
        return result;
    }

    @Override
    public Bundle respond(Bundle extras) {
        return mCursor.respond(extras);
    }

    /**
     * Registration goes to this wrapper's own observable, not to the wrapped cursor's, so close
     * and requery notifications come from here.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mSortCursorDataSetObservable.registerObserver(observer);

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mSortCursorDataSetObservable.unregisterObserver(observer);

    }

}
