/*
 * Shows a one-field dialog for a folder name. OK trims the text and checks it with
 * isValidFileName; a name that passes is returned as the "name" extra. A failing name shows a
 * toast and leaves the dialog open. Cancel returns RESULT_CANCELED.
 */
package cn.dradaria.music;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.dradaria.music.preset.R;
import cn.dradaria.music.util.BeanLog;
import cn.dradaria.music.util.ToastUtil;

/**
 * Asks for the name of a new folder in extra "path" and returns it as extra "name". The caller
 * creates the folder.
 */
public class FileNameInputActivity extends Activity {
    private static final String TAG = "FileNameInputActivity";

    private EditText mNameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nubia_dialog_activity_layout);
        ((TextView) findViewById(R.id.nubia_dialog_activity_title)).setText(R.string.create_folder);
        mNameEdit = (EditText) findViewById(R.id.nubia_dialog_activity_content);
        findViewById(R.id.nubia_dialog_activity_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so " a " returns "a" and a name of spaces alone fails the length check.
                String name = mNameEdit.getText().toString().trim();
                if (!isValidFileName(name)) {
                    ToastUtil.showMessage(FileNameInputActivity.this, R.string.wrongfilenamemessage);
                    return;
                }
                // The path extra is only logged here.
                BeanLog.d(TAG, "folder " + name + " in " + getIntent().getStringExtra("path"));
                setResult(RESULT_OK, new Intent().putExtra("name", name));
                finish();
            }
        });
        findViewById(R.id.nubia_dialog_activity_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /** Not empty, not "." or "..", and none of the characters file systems refuse. */
    static boolean isValidFileName(String name) {
        // The pattern rejects a name containing a backslash, slash, colon, asterisk, question
        // mark, double quote, angle bracket, pipe or control character. For example, "my:mix"
        // fails and "my mix" passes. "..." passes, since only exactly "." and ".." are refused.
        return name.length() > 0 && !name.equals(".") && !name.equals("..")
                && !name.matches(".*[\\\\/:*?\"<>|\\p{Cntrl}].*");
    }
}
