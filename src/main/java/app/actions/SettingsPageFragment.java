/*
 * Empty SettingsFragment subclass; dialogs in this package cast their target fragment to it.
 */
package app.actions;

public class SettingsPageFragment extends com.galdenor.cdisplay.settings.SettingsFragment {
}
