/*
 * Shows a name field with OK and Cancel buttons, and the OK button is enabled only while the
 * trimmed name is non-empty. onCreate fills the field with getProposedName's suggestion. OK passes
 * the trimmed name to save, which checks idForPlaylist again before inserting into the playlists
 * table. Both checks use the same exact-match query on playlist_name, so a name counts as taken
 * whenever any playlist row has it.
 */
package cn.dradaria.music;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.dradaria.music.adapter.util.MusicUtils;
import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.ToastUtil;

/**
 * Asks for the name of a new playlist, proposing the first free "playlist_name_template" name.
 * The playlist is stored with playlist_type 1, and the result's data is the provider's URI of
 * the new row, whose last path segment is the new playlist id.
 */
public class CreatePlaylistActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "CreatePlaylistActivity";

    protected static final Uri PLAYLISTS_URI = Uri.parse("content://nubia.music.preset/playlists");

    protected EditText mPlaylistName;

    private Button mSaveButton;

    private TextWatcher mTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // An empty name can't be saved.
            mSaveButton.setEnabled(s.toString().trim().length() > 0);
        }

        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crateplaylist_view);
        mPlaylistName = (EditText) findViewById(R.id.playlistname);
        mSaveButton = (Button) findViewById(R.id.ok);
        mSaveButton.setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        mPlaylistName.addTextChangedListener(mTextWatcher);

        String name = getProposedName();
        if (name == null) {
            finish();
            return;
        }
        mPlaylistName.setText(name);
        // Puts the cursor after the suggested name, so typing appends to it.
        mPlaylistName.setSelection(name.length());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.ok:
            // Trimmed again here: a name of spaces only does nothing, the same rule that disables
            // the button.
            String name = mPlaylistName.getText().toString().trim();
            if (name.length() > 0) {
                save(name);
            }
            break;
        case R.id.cancel:
            finish();
            break;
        default:
            break;
        }
    }

    /** The first of "playlist_name_template" 1, 2, ... that no playlist has. */
    protected String getProposedName() {
        String template = getString(R.string.playlist_name_template);
        // Counts up from 1 until the formatted name is free. For example, if the names for 1 and 2
        // already exist, the loop formats 3 and returns it. Each step is one provider query.
        int num = 1;
        String name = String.format(template, num);
        while (idForPlaylist(this, name) >= 0) {
            name = String.format(template, ++num);
        }
        return name;
    }

    protected void save(String name) {
        // The typed name may already exist; then the insert is skipped and the screen stays open.
        if (idForPlaylist(this, name) >= 0) {
            ToastUtil.showMessage(this, R.string.fail_to_create_exists);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("playlist_name", name);
        values.put("playlist_type", 1);
        Uri uri = getContentResolver().insert(PLAYLISTS_URI, values);
        BeanLog.d(TAG, "save() name=" + name + ", uri=" + uri);
        // insert returns null when the provider added no row; the screen stays open so the user
        // can try again.
        if (uri == null) {
            ToastUtil.showMessage(this, R.string.fail_to_create);
            return;
        }
        ToastUtil.showMessage(this, R.string.create_playlist_success);
        setResult(RESULT_OK, new Intent().setData(uri));
        finish();
    }

    /** The id of the playlist with this name, or -1 when there is none. */
    protected static long idForPlaylist(Context context, String name) {
        // The id stays -1 when the cursor is null or empty. With duplicate names, only the first
        // row's id is returned.
        long id = -1;
        Cursor c = MusicUtils.query(context, PLAYLISTS_URI, new String[] { "playlist_id" },
                "playlist_name = ?", new String[] { name }, null);
        if (c != null) {
            if (c.moveToFirst()) {
                id = c.getLong(0);
            }
            c.close();
        }
        return id;
    }
}
