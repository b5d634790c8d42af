/*
 * Bottom sheet for choosing the action tied to one control. showPicker puts the control id and a
 * view id in the arguments, and onCreateView reads them along with the current action. onResume
 * checks the row holding that action. A click saves the chosen row's value and updates the image
 * in the target fragment's view. Rows are matched by value, not position, because the list order
 * differs from the action codes.
 */
package app.actions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.content.CDisplayApp;
import com.galdenor.cdisplay.settings.AppSettings;

public class ResourcePickerSheet extends OptionListSheet {

    private static String resIdArgKey = "RES_ID";

    private static String controlIdArgKey = "CONTROL_ID";

    /**
     * Filled from the arguments in onCreateView; the sheet must be created through showPicker, or
     * getArguments returns null.
     */
    private int controlId, imageViewId, selectedValue;

    public static void showPicker(Fragment settingsFragment, int controlId, int defaultResource) {
        Bundle args = new Bundle();
        args.putInt(controlIdArgKey, controlId);
        // The value given as defaultResource is read back as imageViewId and used as a view id in
        // onItemClick.
        args.putInt(resIdArgKey, defaultResource);
        ResourcePickerSheet dialog = new ResourcePickerSheet();
        dialog.setTargetFragment(settingsFragment, 0);
        dialog.setArguments(args);
        dialog.show(settingsFragment.getActivity().getSupportFragmentManager(), "");
    }


    private void addOption(int control) {
        adapter.add(new OptionItem(control, AppSettings.getIconRes(control), AppSettings.getTitleRes(control)));
    }

    @Override
    public void populateOptions() {
        // List order differs from the codes: code 7 sits at position 8, and code 0 comes last at
        // position 10.
        addOption(1);
        addOption(2);
        addOption(3);
        addOption(4);
        addOption(5);
        addOption(6);
        addOption(8);
        addOption(9);
        addOption(7);
        addOption(10);
        addOption(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        controlId = args.getInt(controlIdArgKey);
        imageViewId = args.getInt(resIdArgKey);
        selectedValue = AppSettings.getControlAction(CDisplayApp.getInstance(), controlId);
        // Arguments are read before the list exists so that onResume can compare rows against
        // selectedValue.
        return (super.onCreateView(inflater, container, savedInstanceState));
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        OptionItem item = (OptionItem) adapter.getItem(position);
        if (item != null) {
            AppSettings.setControlAction(CDisplayApp.getInstance(), controlId, item.value);
            // The target must be a SettingsPageFragment and the view with imageViewId must be an
            // ImageButton, or the casts throw.
            View v = ((SettingsPageFragment) getTargetFragment()).getView();
            if (v != null) {
                ImageView panel = (ImageButton) v.findViewById(imageViewId);
                if (panel != null) panel.setImageResource(AppSettings.getIconRes(item.value));
            }
        }
        dismiss();
    }

    @Override
    public void onResume() {
        // super.onResume builds the adapter on the first resume, so the loop sees the filled list.
        super.onResume();
        for (int i = 0; i < adapter.getCount(); i++) {
            OptionItem item = (OptionItem) adapter.getItem(i);
            if (item != null) {
                // Stops at the first match, and nothing is checked if no row holds the saved code;
                // a saved action of 7 checks position 8.
                if (item.value == selectedValue) {
                    listView.setItemChecked(i, true);
                    break;
                }
            }
        }
    }
}
