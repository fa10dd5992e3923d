package com.galrivia.ochatbasic.helper;

import android.content.Context;
import android.content.Intent;

import com.galrivia.ochatbasic.OchatBasicApplication;
import com.galrivia.ochatbasic.R;

/**
 * Builds the chooser that sends an invitation text with the app's store link.
 */
public class InviteFriendsHelper {

    /**
     * An ACTION_SEND text/plain intent with the invitation text, wrapped in a chooser.
     */
    public Intent createInviteIntent() {
        Context context = OchatBasicApplication.getInstance();
        String storeLink = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        String text = context.getString(R.string.invite_text, context.getString(R.string.app_name), storeLink);

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        return Intent.createChooser(send, context.getString(R.string.invite_chooser_title));
    }
}
