package com.galdenor.cdisplay;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import ads.InterstitialController;
import app.content.BrowserActivity;
import app.content.ConsentManager;

/**
 * The main screen: the browser host with a bottom sheet that names the folder shown, and the
 * free version's ads. Consent is asked for when the screen starts; every action counts down the
 * interstitial countdown (19 steps), and when it runs out an interstitial is asked for, with the
 * house ad (AdPlaceHolder) shown when there is none.
 */
public class MainActivity extends BrowserActivity {
    private View bottomSheet;
    private TextView bottomText;
    private BottomSheetBehavior bottomSheetBehavior;
    private InterstitialController interstitials;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Consent first: the ad provider reads it when it is built.
        ConsentManager.requestConsentInfo(this);
        interstitials = new InterstitialController(this);
        super.onCreate(savedInstanceState);
        // Attached for the screen's whole life: opening a book pauses it, and attach tops a
        // nearly spent countdown back up, so a per-resume attach would never let it run out.
        interstitials.attach(this, getString(R.string.ad_unit_interstitial));
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        bottomSheet = findViewById(R.id.bottom_sheet);
        bottomText = findViewById(R.id.bottom_text);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    @Override
    protected void onDestroy() {
        interstitials.detach();
        super.onDestroy();
    }

    /** Shows the bottom sheet with this text (the name of the folder shown). */
    public void setBottomText(String text) {
        bottomText.setText(text);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public void hideBottomSheet() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    @Override
    protected void onUserAction(int steps) {
        interstitials.onAction(this, steps);
        // Once an ad was due and shown, the countdown starts over.
        if (interstitials.isAdDue()) {
            interstitials.resetCount();
        }
    }
}
