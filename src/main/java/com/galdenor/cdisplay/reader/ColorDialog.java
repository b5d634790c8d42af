/*
 * Builds a colour-correction dialog in code. onCreateDialog stacks check boxes and seek bars in a
 * vertical column, seeds each from AppSettings and keeps them in fields. Only the OK button calls
 * apply, which reads the widgets back, writes every value to AppSettings and may ask the reader
 * activity to reload its pages. Cancel saves nothing.
 */
package com.galdenor.cdisplay.reader;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.galdenor.cdisplay.free.R;
import com.galdenor.cdisplay.imaging.MediaUtils;
import com.galdenor.cdisplay.settings.AppSettings;

/**
 * Edits the colour correction applied to rendered pages: white balance and its sensitivity,
 * saturation and its level, and gamma per channel (20 is neutral). Confirming saves the settings
 * and, while the reader applies colour correction, renders the pages again.
 */
public class ColorDialog extends DialogFragment {

    /**
     * Set in onCreateDialog and read in apply, which the OK button only triggers after the dialog
     * has been built.
     */
    private CheckBox whiteBalance, saturation, gamma;
    private SeekBar sensitivity, saturationLevel, gammaR, gammaG, gammaB;

    /**
     * Empty public constructor so the framework can recreate the fragment.
     */
    public ColorDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding is 16 dp on the left, top and right, and none at the bottom.
        int padding = (int) MediaUtils.dpToPx(context, 16);
        layout.setPadding(padding, padding, padding, 0);
        whiteBalance = addCheckBox(layout, R.string.color_white_balance, AppSettings.isWhiteBalance(context));
        // Sensitivity and saturation level span 0..100; stored values outside that range are
        // clamped by addSeekBar.
        sensitivity = addSeekBar(layout, 0, 100, AppSettings.getWhiteBalanceSensitivity(context));
        saturation = addCheckBox(layout, R.string.color_saturation, AppSettings.isSaturation(context));
        saturationLevel = addSeekBar(layout, 0, 100, AppSettings.getSaturationLevel(context));
        gamma = addCheckBox(layout, R.string.color_gamma, AppSettings.isGamma(context));
        gammaR = addLabelledSeekBar(layout, R.string.color_red, AppSettings.getGammaR(context));
        gammaG = addLabelledSeekBar(layout, R.string.color_green, AppSettings.getGammaG(context));
        gammaB = addLabelledSeekBar(layout, R.string.color_blue, AppSettings.getGammaB(context));
        return new AlertDialog.Builder(context)
                .setTitle(R.string.color_dialog_title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> apply())
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * getActivity is null if the fragment has been detached by the time OK is pressed; nothing is
     * saved then.
     */
    private void apply() {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        AppSettings.setWhiteBalance(activity, whiteBalance.isChecked());
        AppSettings.setWhiteBalanceSensitivity(activity, sensitivity.getProgress());
        AppSettings.setSaturation(activity, saturation.isChecked());
        AppSettings.setSaturationLevel(activity, saturationLevel.getProgress());
        AppSettings.setGamma(activity, gamma.isChecked());
        AppSettings.setGammaR(activity, gammaR.getProgress());
        AppSettings.setGammaG(activity, gammaG.getProgress());
        AppSettings.setGammaB(activity, gammaB.getProgress());
        // Pages are re-rendered here only for an AbstractReaderActivity whose readerState exists
        // and has invertColors set.
        if (activity instanceof AbstractReaderActivity) {
            AbstractReaderActivity reader = (AbstractReaderActivity) activity;
            if (reader.readerState != null && reader.readerState.invertColors)
                reader.reloadPages(true, true);
        }
    }

    private static CheckBox addCheckBox(LinearLayout layout, int text, boolean checked) {
        CheckBox box = new CheckBox(layout.getContext());
        box.setText(text);
        box.setChecked(checked);
        layout.addView(box);
        return box;
    }

    /**
     * A SeekBar counts from 0, so min..max maps to progress 0..max-min after clamping. For
     * example, min 0, max 40 and value 55 gives progress 40. getProgress returns value minus min,
     * which equals the value only because every caller passes min 0.
     */
    private static SeekBar addSeekBar(LinearLayout layout, int min, int max, int value) {
        SeekBar bar = new SeekBar(layout.getContext());
        bar.setMax(max - min);
        bar.setProgress(Math.max(min, Math.min(max, value)) - min);
        layout.addView(bar);
        return bar;
    }

    /**
     * Gamma bars span 0..40, so the neutral 20 sits at the midpoint.
     */
    private static SeekBar addLabelledSeekBar(LinearLayout layout, int text, int value) {
        TextView label = new TextView(layout.getContext());
        label.setText(text);
        layout.addView(label);
        return addSeekBar(layout, 0, 40, value);
    }
}
