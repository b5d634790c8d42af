/*
 * Long-click listener bound to one SettingsFragment. It forwards to
 * SettingsFragment.onFolderAccessClick and returns that method's answer, which tells Android
 * whether the long click was consumed.
 */
package app.actions;

import android.view.View;

import com.galdenor.cdisplay.settings.SettingsFragment;

public final class SheetLongClickListener implements View.OnLongClickListener {
    public final SettingsFragment sheet;

    public SheetLongClickListener(SettingsFragment sheet) {
        this.sheet = sheet;
    }

    @Override
    public final boolean onLongClick(View view) {
        return SettingsFragment.onFolderAccessClick(sheet, view);
    }
}
