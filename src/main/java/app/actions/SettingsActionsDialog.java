/*
 * Subclass of ItemActions that adds nothing of its own.
 */
package app.actions;

import com.galdenor.cdisplay.settings.ItemActions;

public class SettingsActionsDialog extends ItemActions {

}
