/*
 * Dialog that lets the user pick the reader cache size from 5 to 50 with a NumberPicker whose
 * values are labelled "MP". selectedLimit is seeded from AppSettings when the picker is built and
 * follows each wheel change through onValueChange. It is saved only when OK is pressed, which also
 * rewrites the size label in the target fragment's view. Cancel closes the dialog without saving
 * anything.
 */
package app.actions;

import app.comics.UriUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.settings.AppSettings;

public class CacheLimitDialog extends DialogFragment implements DialogInterface.OnClickListener, NumberPicker.OnValueChangeListener {
    /**
     * Holds the value to save; buildPicker overwrites it from settings before the dialog shows.
     */
    private int selectedLimit = 0;

    public static void show(Fragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            CacheLimitDialog cacheLimitDialog = new CacheLimitDialog();
            cacheLimitDialog.setTargetFragment(fragment, 0);
            cacheLimitDialog.show(activity.getSupportFragmentManager(), "");
        }
    }

    private View buildPicker(FragmentActivity activity) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.pref_value_picker, (ViewGroup) getView());
        NumberPicker picker = v.findViewById(R.id.picker);
        // NumberPicker.setValue does not call the change listener, so selectedLimit keeps this
        // stored value until the user moves the wheel.
        selectedLimit = AppSettings.getReaderCacheSize(activity);
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // A picker value of 12 is shown as "12 MP".
                return String.format(Locale.US, "%d MP", value);
            }
        });
        // The range is set before setValue so the picker clamps the shown value into 5 to 50.
        picker.setMinValue(5);
        picker.setMaxValue(50);
        picker.setOnValueChangedListener(this);
        picker.setValue(selectedLimit);
        return v;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Cancel also reaches this listener but falls through without saving.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                AppSettings.setReaderCacheSize(activity, selectedLimit);
                // The target fragment must be a SettingsPageFragment, or this cast throws.
                View v = ((SettingsPageFragment) getTargetFragment()).getView();
                if (v != null) {
                    TextView cacheText = v.findViewById(R.id.cache_size_text);
                    // The label changes only if the target still has a view and that view contains
                    // the cache size text.
                    if (cacheText != null)
                        cacheText.setText(String.format(Locale.US, "%d MP", selectedLimit));
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        UriUtils.setup(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.cancel, this)
                .setView(buildPicker(getActivity()));
        return builder.create();
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        selectedLimit = newValue;
    }
}
