package cn.dradaria.music.picker;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog the picker shows while a cut is written.
 */
public class PickerProgressDialog extends ProgressDialog {

    public PickerProgressDialog(Context context) {
        super(context);
    }
}
