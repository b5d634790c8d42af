package app.base;

import android.app.Application;

/**
 * Base of the application class (CDisplayApp); it adds nothing to Application.
 */
public class BaseApplication extends Application {
}
