package com.galdenor.cdisplay.ad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.galdenor.cdisplay.MainActivity;
import com.galdenor.cdisplay.R;

/**
 * The app's own house ad, shown where no interstitial could be had: it opens the store page of
 * the ad-free app. It only shows the page; nothing is bought, unlocked or counted here.
 */
public abstract class AdPlaceHolder {
    /** Store id of the ad-free app that the house ad points at. */
    public static final String PAID_APP_ID = "com.galdenor.cdisplay";

    private static Intent storeIntent(Uri page) {
        Intent intent = new Intent(Intent.ACTION_VIEW, page);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        return intent;
    }

    /**
     * Opens the store app on the ad-free app's page.
     *
     * @throws ActivityNotFoundException when no store app is installed
     */
    public static void show(Activity activity) {
        activity.startActivity(storeIntent(Uri.parse("market://details?id=" + PAID_APP_ID)));
    }

    /**
     * The home list's "buy" row: the store page, else the same page on the web, else a message.
     */
    public static void showAd(MainActivity activity) {
        try {
            show(activity);
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(storeIntent(Uri.parse(
                        "https://play.google.com/store/apps/details?id=" + PAID_APP_ID)));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(activity, R.string.ad_no_store, Toast.LENGTH_LONG).show();
            }
        }
    }
}
