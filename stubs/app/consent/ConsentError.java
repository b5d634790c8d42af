/*
 * STAND-IN for Google's User Messaging Platform FormError (the app's renamed
 * app.consent.ConsentError); com.google.android.ump is not available to this build.
 */
package app.consent;

public class ConsentError {
    private final int code;
    private final String message;

    public ConsentError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
