package app.comics;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.actions.StorageSourceSheet;

import com.galdenor.cdisplay.MainActivity;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.TestHost;
import com.galdenor.cdisplay.reader.ReaderActivity;
import com.galdenor.cdisplay.settings.ItemActions;

import org.robolectric.Robolectric;

/**
 * The screen steps the network source tests take as a user does: add a location in the settings
 * screen's editor, open it from the home list, look at the thumbnails and open a comic.
 */
final class RemoteScreens {
    static final long WAIT = 30000;

    private RemoteScreens() {
    }

    /**
     * Settings, the add button, the source option (1 network share, 2 remote folder), then the
     * editor with the address and credentials, pinned to the home screen, saved; back on the home
     * list once the location shows there.
     */
    static void addLocation(MainActivity main, int option, String name, String address, String user, String password) {
        Toolbar toolbar = main.findViewById(R.id.browser_toolbar);
        toolbar.getMenu().performIdentifierAction(6, 0);
        TestHost.idle();
        Fragment settings = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        settings.getView().findViewById(R.id.upload_button).performClick();
        TestHost.idle();
        ListView options = dialog(main, StorageSourceSheet.class).getView().findViewById(android.R.id.list);
        options.performItemClick(options.getChildAt(option), option, option);
        TestHost.idle();
        AlertDialog editor = (AlertDialog) dialog(main, ItemActions.class).getDialog();
        ((EditText) editor.findViewById(R.id.location_name)).setText(name);
        ((EditText) editor.findViewById(R.id.location_address)).setText(address);
        ((EditText) editor.findViewById(R.id.location_user)).setText(user);
        ((EditText) editor.findViewById(R.id.location_password)).setText(password);
        editor.findViewById(R.id.location_pinned).performClick();
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.idle();
        main.onBackPressed();
        TestHost.waitFor(() -> find(main, name) != null, WAIT);
    }

    private static DialogFragment dialog(MainActivity main, Class<?> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (DialogFragment) fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** Clicks the row or card that shows text, then waits until every one of names is listed. */
    static void open(MainActivity main, String text, String... names) {
        TestHost.waitFor(() -> item(main, text) != null, WAIT);
        item(main, text).performClick();
        TestHost.idle();
        for (String name : names) {
            TestHost.waitFor(() -> find(main, name) != null, WAIT);
        }
    }

    /** The first view on screen whose text is text. */
    static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text, false);
    }

    /** The clickable row or card holding a text view whose text is text, or null. */
    static View item(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text, true);
    }

    private static View find(View view, String text, boolean inClickable) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (inClickable && view.isClickable() && find(view, text, false) != null) {
            return view;
        }
        if (!inClickable && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, inClickable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the card showing name shows a thumbnail whose centre has the colour rgb. */
    static void waitForThumbnail(MainActivity main, String name, int rgb) {
        TestHost.waitFor(() -> {
            View card = item(main, name);
            return card != null && near(centre((ImageView) card.findViewById(R.id.cell_thumbnail)), rgb);
        }, WAIT);
    }

    /** Whether argb is opaque and each channel within 8 of rgb's (covers are stored lossy). */
    private static boolean near(int argb, int rgb) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((argb >> shift & 0xff) - (rgb >> shift & 0xff)) > 8) {
                return false;
            }
        }
        return (argb >>> 24) == 0xff;
    }

    private static int centre(ImageView view) {
        Drawable drawable = view.getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return 0;
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Clicks the card showing name and starts the reader it asks for. */
    static ReaderActivity openReader(MainActivity main, String name) {
        item(main, name).performClick();
        TestHost.idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        return Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
    }

    /** Waits until the reader's screen shows the colour rgb at its centre. */
    static void waitForPage(ReaderActivity reader, int rgb) {
        TestHost.waitFor(() -> near(centre(reader), rgb), WAIT);
    }

    private static int centre(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}
