package com.galdenor.cdisplay.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.TestFiles;
import com.galdenor.cdisplay.TestHost;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Drives the reader as a person would: opens it from an intent, taps, swipes, presses keys and
 * looks at the screen (the window drawn into a bitmap). Pages are 200 x 280, so on Robolectric's
 * 320 x 470 screen a page fitted to the width fits the screen.
 */
final class ReaderDriver {
    static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, YELLOW = 0xffff00, CYAN = 0x00ffff;

    private static final InputDevice KEYBOARD = InputDeviceBuilder.newBuilder().setId(7)
            .setSources(InputDevice.SOURCE_KEYBOARD).build();
    private static final InputDevice TOUCHSCREEN = InputDeviceBuilder.newBuilder().setId(8)
            .setSources(InputDevice.SOURCE_TOUCHSCREEN).build();

    final ActivityController<ReaderActivity> controller;
    final ReaderActivity activity;

    private ReaderDriver(ActivityController<ReaderActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** A CBZ of 200 x 280 pages of the given colours. */
    static File cbz(File file, int... colors) throws Exception {
        return cbzSized(file, 200, 280, colors);
    }

    static File cbzSized(File file, int width, int height, int... colors) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < colors.length; i++) {
                zip.putNextEntry(new ZipEntry(String.format("page%02d.png", i + 1)));
                zip.write(TestFiles.png(width, height, colors[i]));
                zip.closeEntry();
            }
        }
        return file;
    }

    /** Starts the reader on uri (with the comic's id when above 0) and waits for its page. */
    static ReaderDriver open(Uri uri, long id) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (id > 0) {
            intent.putExtra("id", id);
        }
        ReaderDriver reader = new ReaderDriver(Robolectric.buildActivity(ReaderActivity.class, intent).setup());
        reader.waitForPage();
        return reader;
    }

    static ReaderDriver open(File file) {
        return open(Uri.fromFile(file), 0);
    }

    AbstractReaderActivity.PageItem page() {
        return activity.getCurrentPageItem();
    }

    /** Waits until the current page has its image and the pager is at rest. */
    void waitForPage() {
        TestHost.waitFor(() -> {
            AbstractReaderActivity.PageItem page = page();
            return page != null && page.imageView.isImageLoaded() && !activity.pager.isDragging();
        }, 10000);
        settle();
    }

    /** Waits until the reader has opened another comic and shows its page. */
    void waitForComic(Uri uri) {
        TestHost.waitFor(() -> uri.equals(activity.getIntent().getData()) && activity.readerState.hasPages(), 10000);
        waitForPage();
    }

    /**
     * Lets animations run to their end: the pager's run on the main looper's clock, the page
     * views' on the wall clock, so frames are drawn until the page has kept still a while.
     */
    void settle() {
        String last = null;
        int still = 0;
        for (int i = 0; i < 200 && (i < 12 || still < 3); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            screen();
            AbstractReaderActivity.PageItem page = page();
            String now = activity.pager.currentPosition + " " + activity.pager.isDragging() + (page == null ? ""
                    : " " + page.imageView.getScale() + " " + page.imageView.getCenterX() + " " + page.imageView.getCenterY());
            still = now.equals(last) ? still + 1 : 0;
            last = now;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    int currentPage() {
        return activity.readerState.getCurrentPage();
    }

    /** The window as drawn now. */
    Bitmap screen() {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colour (0xRRGGBB) drawn at a point given as fractions of the window size. */
    int colorAt(float fx, float fy) {
        Bitmap bitmap = screen();
        return bitmap.getPixel((int) (fx * (bitmap.getWidth() - 1)), (int) (fy * (bitmap.getHeight() - 1))) & 0xffffff;
    }

    void assertShows(int color) {
        assertEquals(Integer.toHexString(color), Integer.toHexString(colorAt(0.5f, 0.5f)));
    }

    float x(float fx) {
        return fx * activity.getWindow().getDecorView().getWidth();
    }

    float y(float fy) {
        return fy * activity.getWindow().getDecorView().getHeight();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A single tap, confirmed once the double tap time has passed. */
    void tap(float fx, float fy) {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x(fx), y(fy), 0));
        idle(50);
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x(fx), y(fy), 0));
        idle(400);
        settle();
    }

    void doubleTap(float fx, float fy) {
        for (int i = 0; i < 2; i++) {
            long down = SystemClock.uptimeMillis();
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x(fx), y(fy), 0));
            idle(40);
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, x(fx), y(fy), 0));
            idle(60);
        }
        settle();
    }

    private long touchDown;
    private float touchX, touchY;

    /** A finger put down at a point. */
    void press(float fx, float fy) {
        touchDown = SystemClock.uptimeMillis();
        touchX = fx;
        touchY = fy;
        activity.dispatchTouchEvent(MotionEvent.obtain(touchDown, touchDown, MotionEvent.ACTION_DOWN, x(fx), y(fy), 0));
    }

    /** The finger moved on to a point in ten steps. */
    void moveTo(float fx, float fy) {
        for (int i = 1; i <= 10; i++) {
            idle(15);
            activity.dispatchTouchEvent(MotionEvent.obtain(touchDown, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x(touchX + (fx - touchX) * i / 10), y(touchY + (fy - touchY) * i / 10), 0));
        }
        touchX = fx;
        touchY = fy;
    }

    /** The finger lifted where it is. */
    void release() {
        activity.dispatchTouchEvent(MotionEvent.obtain(touchDown, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x(touchX), y(touchY), 0));
        settle();
    }

    /** A horizontal swipe across the middle of the screen. */
    void swipe(float fx0, float fx1) {
        press(fx0, 0.5f);
        moveTo(fx1, 0.5f);
        release();
    }

    /** Two fingers moving apart (factor above 1) or together around the window centre. */
    void pinch(float factor) {
        float cx = x(0.5f), cy = y(0.5f), start = 40;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, cx - start, cy, 0));
        activity.dispatchTouchEvent(pointers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                properties, cx, cy, start));
        for (int i = 1; i <= 10; i++) {
            idle(15);
            activity.dispatchTouchEvent(pointers(down, MotionEvent.ACTION_MOVE, properties, cx, cy,
                    start * (1 + (factor - 1) * i / 10)));
        }
        float end = start * factor;
        activity.dispatchTouchEvent(pointers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                properties, cx, cy, end));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, cx - end, cy, 0));
        settle();
    }

    private static MotionEvent pointers(long down, int action, MotionEvent.PointerProperties[] properties,
                                        float cx, float cy, float half) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? cx - half : cx + half;
            coords[i].y = cy;
        }
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, properties, coords,
                0, 0, 1, 1, 8, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        shadowOf(event).setDevice(TOUCHSCREEN);
        return event;
    }

    /** One notch of a mouse wheel (up when notches is positive) at a point of the window. */
    void wheel(float fx, float fy, float notches) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = x(fx);
        coords[0].y = y(fy);
        coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, notches);
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchGenericMotionEvent(MotionEvent.obtain(now, now,
                MotionEvent.ACTION_SCROLL, 1, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0));
        settle();
    }

    /** A key pressed and let go on a keyboard. */
    void key(int code) {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, code);
        shadowOf(down).setDevice(KEYBOARD);
        shadowOf(up).setDevice(KEYBOARD);
        activity.dispatchKeyEvent(down);
        activity.dispatchKeyEvent(up);
        settle();
    }

    /** Clicks the view of the given id, as a tap on it would. */
    void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    void longClick(int id) {
        activity.findViewById(id).performLongClick();
        settle();
    }

    /** The drawable resource an image view shows. */
    int iconOf(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Opens the reader's menu (the tools are shown) and picks the item with the given title. */
    void chooseFromMenu(int title) {
        click(R.id.button_menu);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView list = views(windows.get(windows.size() - 1), ListView.class).get(0);
        ListAdapter items = list.getAdapter();
        String text = activity.getString(title);
        for (int i = 0; i < items.getCount(); i++) {
            if (text.equals(items.getItem(i).toString())) {
                list.performItemClick(list.getChildAt(i), i, items.getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    /** Every view of the type in the tree under view, in drawing order. */
    static <T> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Leaves the reader: pause, stop and destroy. */
    void leave() {
        controller.pause().stop().destroy();
        TestHost.idle();
    }
}
