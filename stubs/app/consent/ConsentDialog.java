/*
 * STAND-IN for Google's User Messaging Platform ConsentForm (the app's renamed
 * app.consent.ConsentDialog); com.google.android.ump is not available to this build. No form
 * exists: the stand-in never shows one.
 */
package app.consent;

public class ConsentDialog {
    private ConsentDialog() {
    }

    /** Called once the form is gone; error is null when it closed normally or was not needed. */
    public interface DismissListener {
        void onDismissed(ConsentError error);
    }
}
