/*
 * STAND-IN for Google's User Messaging Platform ConsentRequestParameters (the app's renamed
 * app.consent.ConsentRequest); com.google.android.ump is not available to this build.
 */
package app.consent;

public class ConsentRequest {
    private ConsentRequest() {
    }

    public static class Builder {
        public Builder() {
        }

        public ConsentRequest build() {
            return new ConsentRequest();
        }
    }
}
