/*
 * Opens content in other apps from an activity: an Instagram link, preferring the Instagram app,
 * and a prefilled email, falling back to a share chooser. Each method tries the narrowest intent
 * first and catches exceptions from startActivity to try a broader one, logging when nothing can
 * be started.
 */
package com.renrerio.skills.misc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class ExternalIntents {

    public static final String TAG = ExternalIntents.class.getSimpleName();

    public static void openInstagram(Activity activity, String instagramUrl) {
        Intent intent =  new Intent(Intent.ACTION_VIEW, Uri.parse(instagramUrl));
        try {
            // A copy restricted to the Instagram package; if that app is absent, startActivity
            // throws and the unrestricted intent below lets any handler open the URL.
            Intent instagramIntent = new Intent(intent);
            instagramIntent.setPackage("com.instagram.android");
            activity.startActivity(instagramIntent);
        } catch (Exception e){
            try {
                activity.startActivity(intent);
            } catch (Exception ee){
                Log.e(TAG, "Can't open link", e);
            }
        }
    }

    public static void openEmailClient(Activity activity, String email , String subject, String text){
        Uri emailParams = new Uri.Builder()
                .appendQueryParameter("subject", subject)
                .appendQueryParameter("body", text)
                .build();
        Uri emailAddress = Uri.parse("mailto:" + Uri.encode(email) + emailParams.toString());

        Intent emailIntent = new Intent(Intent.ACTION_VIEW).setData(emailAddress);
        try {
            activity.startActivity(emailIntent);
        } catch (Exception e){
            Log.w(TAG, "No email clients installed", e);
            // Used when nothing handles the mailto URI: a plain-text SEND with the same address,
            // subject and body, shown through a chooser.
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_EMAIL, new String[]{ email })
                    .putExtra(Intent.EXTRA_SUBJECT, subject)
                    .putExtra(Intent.EXTRA_TEXT, text);
            try {
                activity.startActivity(Intent.createChooser(intent, "Share via.."));
            } catch (Exception ee){
                Log.e(TAG, "Can't launch any application for this message", ee);
            }
        }
    }

}
