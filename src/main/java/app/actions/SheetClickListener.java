/*
 * Click listener bound to one SettingsFragment; each click forwards the fragment and the clicked
 * view to the static SettingsFragment.onOpenFolderClick.
 */
package app.actions;

import android.view.View;

import com.galdenor.cdisplay.settings.SettingsFragment;

public final class SheetClickListener implements View.OnClickListener {
    public final SettingsFragment sheet;

    public SheetClickListener(SettingsFragment sheet) {
        this.sheet = sheet;
    }

    @Override
    public final void onClick(View view) {
        SettingsFragment.onOpenFolderClick(sheet, view);
    }
}
