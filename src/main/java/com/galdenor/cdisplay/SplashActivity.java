/*
 * Runs the first-launch intro in a ViewPager of three pages, keeps the page dots and the Next
 * button in step with the selected page, and asks for storage access. onCreate builds the pager,
 * the dots and the listeners, then goes straight to MainActivity when the onboarded flag is set.
 * onResume refreshes the permission text and schedules a one-time automatic step on a main-thread
 * handler, and onPause cancels it. The autoAdvanced flag is shared by that timer message and by
 * the dot and Next handlers, so a press on either stops the automatic step. Answers from the
 * permission dialog (API 23 to 29) or the all-files settings page (API 30 and later) both end in
 * onAccessAnswered, which updates the permission page's views only while the pager has that page
 * built.
 */
package com.galdenor.cdisplay;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.content.ExternalStorageAccess;
import app.content.PermissionChecker;
import app.content.SplashAllowListener;
import app.content.SplashClickListener;
import app.content.SplashContinueListener;
import app.content.SplashHandlerTask;
import app.content.SplashPagerClickListener;
import app.content.SplashQuitListener;
import app.content.SplashSettingsListener;

import com.galdenor.cdisplay.settings.AppSettings;

/**
 * The launcher screen: an intro in three pages (welcome, storage access, ready) with Quit, Next
 * and Continue. The storage page asks for storage access (Allow) or opens the app's system
 * settings (Settings). Continue goes on to the main screen. The welcome page moves on by itself
 * after a few seconds. Once the intro was gone through, the app starts on the main screen.
 */
public class SplashActivity extends AppCompatActivity implements Handler.Callback {
    /**
     * These indexes are the positions the adapter builds and the pager reports. PAGE_COUNT bounds
     * both the dots loop and Next's step.
     */
    public static final int PAGE_WELCOME = 0;
    public static final int PAGE_PERMISSION = 1;
    public static final int PAGE_READY = 2;
    private static final int PAGE_COUNT = 3;

    /** Request code of the runtime storage permission (API 29 and older). */
    public static final int REQUEST_STORAGE = 4101;
    /** Request code of the all-files access settings page (API 30 and later). */
    public static final int REQUEST_ALL_FILES = 12874;

    /**
     * MSG_NEXT is the only message handleMessage answers to. AUTO_NEXT_DELAY is in milliseconds,
     * as postDelayed takes it.
     */
    private static final int MSG_NEXT = 1;
    private static final long AUTO_NEXT_DELAY = 4000;

    /**
     * Bound to the main looper with this activity as callback, so MSG_NEXT runs handleMessage on
     * the UI thread, where the pager may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    private ViewPager pager;
    private LinearLayout dots;
    private Button nextButton;
    /** The permission page's views, set once the pager has built that page. */
    private TextView permissionState;
    private Button allowButton;
    /** The welcome page moves on by itself only once. */
    private boolean autoAdvanced = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        pager = findViewById(R.id.splash_pager);
        dots = findViewById(R.id.splash_dots);
        nextButton = findViewById(R.id.splash_next);
        pager.setAdapter(new PagesAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateControls();
            }
        });

        // One dot per page. Its tag holds the page index, which onViewClicked reads back.
        for (int i = 0; i < PAGE_COUNT; i++) {
            ImageView dot = new ImageView(this);
            // Twelve dp in pixels. For example, at density 2.0 a dot is 24 px with 12 px margins
            // on each side.
            int size = (int) (12 * getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(size / 2, 0, size / 2, 0);
            dot.setLayoutParams(lp);
            dot.setTag(i);
            dot.setContentDescription(getString(R.string.splash_page_dot, i + 1));
            dot.setOnClickListener(new SplashClickListener(this));
            dots.addView(dot);
        }

        nextButton.setOnClickListener(new SplashPagerClickListener(this, pager));
        findViewById(R.id.splash_continue).setOnClickListener(new SplashContinueListener(this));
        findViewById(R.id.splash_quit).setOnClickListener(new SplashQuitListener(this));
        // A recreated activity never advances by itself, so the page the user was on is not pulled
        // away after a rotation.
        if (savedInstanceState != null) {
            autoAdvanced = true;
        }
        // Sets the dots and Next for the first page, because onPageSelected fires only on later
        // changes.
        updateControls();
        // Whoever went through the intro once (or was marked so by a database upgrade) goes
        // straight on to the main screen.
        if (savedInstanceState == null && AppSettings.isOnboarded(this)) {
            // handleContinueClick finishes this activity inside onCreate, so onResume and its
            // timer never run.
            handleContinueClick(this, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every return, because access can change in the system settings while the
        // intro is in the background.
        updatePermissionState();
        // Posted again on each resume. onPause removes it, so leaving and coming back restarts the
        // full four-second wait.
        if (!autoAdvanced && pager.getCurrentItem() == PAGE_WELCOME) {
            handler.postDelayed(new SplashHandlerTask(handler), AUTO_NEXT_DELAY);
        }
    }

    @Override
    protected void onPause() {
        // A null token removes every pending callback and message, both the delayed task and a
        // queued MSG_NEXT, so nothing moves the pager while it is paused.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /** Delivers the deferred "next page" step on the handler's thread. */
    public static void postNext(Handler handler) {
        handler.sendEmptyMessage(MSG_NEXT);
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        if (msg.what == MSG_NEXT) {
            // Checked again on delivery because a dot or Next press may have come in between. The
            // flag is set either way, so the step happens at most once.
            if (!autoAdvanced && pager.getCurrentItem() == PAGE_WELCOME) {
                pager.setCurrentItem(PAGE_PERMISSION, true);
            }
            autoAdvanced = true;
            return true;
        }
        return false;
    }

    /** Allow: asks for storage access, through the system dialog or the all-files settings page. */
    public static void handleAllowClick(SplashActivity activity, View view) {
        activity.requestStorageAccess();
    }

    /** Continue: opens the main screen and closes the intro. */
    public static void handleContinueClick(SplashActivity activity, View view) {
        // Stored before leaving, so the next fresh launch takes the onboarded branch in onCreate.
        AppSettings.setOnboarded(activity, true);
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }

    /** Quit: closes the app. */
    public static void handleQuitClick(SplashActivity activity, View view) {
        // finishAffinity closes this activity and those below it in the same task.
        activity.finishAffinity();
    }

    /** Settings: opens the app's page in the system settings, where a refused access is granted. */
    public static void handleSettingsClick(SplashActivity activity, View view) {
        // The package URI points at this app's details page. When no activity handles it, the
        // general settings screen opens instead.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        }
    }

    /** A page dot: shows the page it stands for. */
    public static void onViewClicked(SplashActivity activity, View view) {
        Object tag = view.getTag();
        if (tag instanceof Integer) {
            // A manual choice cancels the pending automatic step.
            activity.autoAdvanced = true;
            activity.pager.setCurrentItem((Integer) tag, true);
        }
    }

    /** Next: the following page; on the last page it does what Continue does. */
    public static void onPagerButtonClick(SplashActivity activity, ViewPager pager, View view) {
        activity.autoAdvanced = true;
        int page = pager.getCurrentItem();
        // For example, from page 1 Next goes to page 2. On page 2, 2 + 1 is not below 3, so it
        // continues to the main screen, although updateControls hides Next there.
        if (page + 1 < PAGE_COUNT) {
            pager.setCurrentItem(page + 1, true);
        } else {
            handleContinueClick(activity, view);
        }
    }

    /** True when the app may read the device's files. */
    public boolean hasStorageAccess() {
        // From API 30 only the all-files grant decides. Before API 23 permissions come with the
        // install, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return ExternalStorageAccess.hasAllFilesAccess();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Only the write permission is checked, although requestStorageAccess asks for both read
        // and write.
        return PermissionChecker.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestStorageAccess() {
        // When access is already there, only the page's views are refreshed; no dialog or settings
        // page opens.
        if (hasStorageAccess()) {
            updatePermissionState();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Tries this app's own all-files page first. When no activity handles it, the general
            // all-files list opens with the same request code.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.fromParts("package", getPackageName(), null));
            try {
                startActivityForResult(intent, REQUEST_ALL_FILES);
            } catch (ActivityNotFoundException e) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), REQUEST_ALL_FILES);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below API 23 neither branch runs, but hasStorageAccess is then true and the method
            // has already returned.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE) {
            onAccessAnswered();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not read. Access is checked again through hasStorageAccess in
        // onAccessAnswered.
        if (requestCode == REQUEST_ALL_FILES) {
            onAccessAnswered();
        }
    }

    /** Once access is granted the intro moves on to its last page. */
    private void onAccessAnswered() {
        updatePermissionState();
        // Moves on only from the permission page, so an answer that arrives after the user swiped
        // elsewhere leaves the page alone.
        if (hasStorageAccess() && pager.getCurrentItem() == PAGE_PERMISSION) {
            pager.setCurrentItem(PAGE_READY, true);
        }
    }

    private void updatePermissionState() {
        // Null while the pager has not built the permission page. instantiateItem calls this again
        // once it has.
        if (permissionState != null) {
            boolean granted = hasStorageAccess();
            permissionState.setText(granted ? R.string.splash_permission_granted : R.string.splash_permission_missing);
            // Allow is disabled once access is granted, since requestStorageAccess would only
            // refresh these views.
            allowButton.setEnabled(!granted);
        }
    }

    private void updateControls() {
        int page = pager.getCurrentItem();
        for (int i = 0; i < dots.getChildCount(); i++) {
            ((ImageView) dots.getChildAt(i)).setImageResource(i == page ? R.drawable.splash_dot_active : R.drawable.splash_dot);
        }
        // Next is hidden on the last page, where Continue is the way on.
        nextButton.setVisibility(page + 1 < PAGE_COUNT ? View.VISIBLE : View.GONE);
    }

    /**
     * Every page is inflated from one layout. The permission page's extra views are made visible
     * only for its position.
     */
    private class PagesAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page's key object is its own root view, as instantiateItem returns it.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View page = LayoutInflater.from(container.getContext()).inflate(R.layout.splash_page, container, false);
            ImageView icon = page.findViewById(R.id.splash_page_icon);
            TextView title = page.findViewById(R.id.splash_page_title);
            TextView text = page.findViewById(R.id.splash_page_text);
            switch (position) {
                case PAGE_WELCOME:
                    icon.setImageResource(R.drawable.ic_splash_welcome);
                    title.setText(R.string.splash_welcome_title);
                    text.setText(R.string.splash_welcome_text);
                    break;
                case PAGE_PERMISSION: {
                    icon.setImageResource(R.drawable.ic_splash_storage);
                    title.setText(R.string.splash_permission_title);
                    text.setText(R.string.splash_permission_text);
                    // Kept on the activity so updatePermissionState can reach them. They are set
                    // again whenever the pager rebuilds this page.
                    permissionState = page.findViewById(R.id.splash_permission_state);
                    permissionState.setVisibility(View.VISIBLE);
                    allowButton = page.findViewById(R.id.splash_allow);
                    allowButton.setVisibility(View.VISIBLE);
                    allowButton.setOnClickListener(new SplashAllowListener(SplashActivity.this));
                    Button settings = page.findViewById(R.id.splash_settings);
                    settings.setVisibility(View.VISIBLE);
                    settings.setOnClickListener(new SplashSettingsListener(SplashActivity.this));
                    // Shows the current state at once, because onResume may have run before this
                    // page existed.
                    updatePermissionState();
                    break;
                }
                default:
                    icon.setImageResource(R.drawable.ic_splash_ready);
                    title.setText(R.string.splash_ready_title);
                    text.setText(R.string.splash_ready_text);
                    break;
            }
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
            // Clears the references when the pager drops the page, so updatePermissionState skips
            // views no longer shown.
            if (position == PAGE_PERMISSION) {
                permissionState = null;
                allowButton = null;
            }
        }
    }
}
