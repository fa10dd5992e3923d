/*
 * Shows a two-button alert dialog inviting the user to request new emoji. The fragment is its own
 * click listener: a positive tap opens the app's store listing through AppUtils, and a negative
 * tap only logs. The builder uses a custom dialog style on Lollipop and later, and the default
 * theme below that.
 */
package com.galrivia.ochatbasic.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;

import com.galrivia.ochatbasic.R;
import com.galrivia.ochatbasic.helper.AppUtils;
import com.galrivia.ochatbasic.helper.LogUtils;

public class EmojiRequestDialogFragment extends AppCompatDialogFragment implements DialogInterface.OnClickListener {

    private static final String TAG = LogUtils.truncateTag("RequestEmojiDialogFragment");

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LogUtils.logDebug(TAG, "onCreateDialog");

        // getActivity() is passed straight to the builder, so the fragment must be attached when
        // the dialog is built.
        AlertDialog.Builder builder = createAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.new_emoji_dialog_title).setMessage(R.string.new_emoji_dialog_text)
                .setPositiveButton(R.string.new_emoji_dialog_button_request_new_emoji, this)
                .setNegativeButton(android.R.string.cancel, this);
        Dialog dialog = builder.create();
        return dialog;
    }

    //call back
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which holds one of the DialogInterface button constants; any other value falls through
        // the switch with no effect.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                LogUtils.logDebug(TAG, "Positive button is tapped");
                AppUtils.openOchatBasicInPlayStore(getContext());
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                LogUtils.logDebug(TAG, "Negative button is tapped");
                break;
        }
    }

    private static AlertDialog.Builder createAlertDialogBuilder(Activity activity) {
        // The themed constructor is used only on API 21 and up; older devices get the platform
        // default dialog theme.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                new AlertDialog.Builder(activity, R.style.OchatCustomAppCompatDialogStyleTheme) :
                new AlertDialog.Builder(activity);
    }

}
