/*
 * Gathers the helpers behind comic page display: natural name ordering, in-place colour balance
 * and gamma/saturation, border detection and cropping, page background colour, and a handle-based
 * front over NativeBook for opening books and streaming their entries. It also holds grid layout
 * sizing, file-type checks by extension, matching for "app" scheme URIs, file and folder helpers,
 * stream copying with progress, and a confirmation dialog. Most public methods forward to a
 * private short-named worker. Scaling runs cropBorders, then createScaledBitmap, then
 * applyPostEffects, which reads AppSettings to choose the effects. A book is opened first; an
 * entry is then opened, read and stopped, and freeNative closes the book.
 */
package com.galdenor.cdisplay.imaging;

import app.comics.SafFile;
import app.comics.UriUtils;

import app.content.CDisplayApp;

import app.data.CacheInputStream;

import app.media.UriFiles;

import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.database.NetBufferAccess;
import com.galdenor.cdisplay.settings.AppSettings;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.system.Os;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/**
 * Every member is static; the only mutable state is appContext.
 */
public class MediaUtils {

    /**
     * computeGridLayout hands its results over in a single call, in the order cols, textHeight,
     * item height, scaled height, item width, scaled width.
     */
    public interface GridLayoutListener {
        void onLayout(int cols, int textHeight,
                      int itemHeight, int scaledHeight,
                      int itemWidth, int scaledItemWidth);
    }

    /**
     * Natural order: digit runs compare by numeric value (leading zeros only break ties), other
     * characters compare case-insensitively, and equal-looking names fall back to plain order so
     * the result is a total order.
     */
    private static int mu5a(String first, String second) {
        int i = 0;
        int j = 0;
        int n1 = first.length();
        int n2 = second.length();
        // Holds the first leading-zero tie seen: (zeros skipped in second) minus (zeros skipped in
        // first). For "a01" against "a1" it is 0 - 1 = -1, so "a01" sorts first, but only when
        // nothing else tells the names apart.
        int zeros = 0;
        while (i < n1 && j < n2) {
            char c1 = first.charAt(i);
            char c2 = second.charAt(j);
            if (isDigit(c1) && isDigit(c2)) {
                int s1 = i;
                int s2 = j;
                while (s1 < n1 - 1 && first.charAt(s1) == '0' && isDigit(first.charAt(s1 + 1))) s1++;
                while (s2 < n2 - 1 && second.charAt(s2) == '0' && isDigit(second.charAt(s2 + 1))) s2++;
                int e1 = s1;
                int e2 = s2;
                while (e1 < n1 && isDigit(first.charAt(e1))) e1++;
                while (e2 < n2 && isDigit(second.charAt(e2))) e2++;
                // With the zeros gone, a longer run is a larger number: "9" against "10" gives 1 -
                // 2 = -1. No run is parsed, so digit runs of any length work without overflow.
                if (e1 - s1 != e2 - s2) {
                    return (e1 - s1) - (e2 - s2);
                }
                // For runs of equal length, the first differing digit decides, and that matches
                // numeric order.
                for (int k = 0; k < e1 - s1; k++) {
                    int d = first.charAt(s1 + k) - second.charAt(s2 + k);
                    if (d != 0) {
                        return d;
                    }
                }
                if (zeros == 0) {
                    zeros = (s2 - j) - (s1 - i);
                }
                i = e1;
                j = e2;
            } else {
                if (c1 != c2) {
                    // Folding through upper case and then lower case makes letters that differ
                    // only in case compare equal.
                    int d = Character.toLowerCase(Character.toUpperCase(c1))
                            - Character.toLowerCase(Character.toUpperCase(c2));
                    if (d != 0) {
                        return d;
                    }
                }
                i++;
                j++;
            }
        }
        // When one name runs out first, the one with characters left sorts after: "page" against
        // "page2" gives 0 - 1 = -1.
        if (i < n1 || j < n2) {
            return (n1 - i) - (n2 - j);
        }
        // Names that compared equal, such as "A" and "a", are still told apart here, so the
        // comparator only returns 0 for identical strings.
        return zeros != 0 ? zeros : first.compareTo(second);
    }

    /**
     * Only ASCII '0' to '9' count as digits; other Unicode digits are compared as ordinary
     * characters.
     */
    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * Simplest colour balance: per channel, the darkest and the brightest {@code adjustment}
     * fraction of the pixels are clipped to 0 and 255 and the values between are stretched. Works
     * in place, so the bitmap must be mutable; an immutable one is left as it is.
     */
    private static void oh6r(Bitmap bitmap, double adjustment) {
        if (!bitmap.isMutable()) {
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // One row buffer is reused for every scanline, so memory stays at one row however tall the
        // bitmap is.
        int[] row = new int[w];
        int[][] histogram = new int[3][256];
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                int c = row[x];
                // Only the red, green and blue bytes of each ARGB pixel are counted; alpha takes
                // no part.
                histogram[0][(c >> 16) & 0xff]++;
                histogram[1][(c >> 8) & 0xff]++;
                histogram[2][c & 0xff]++;
            }
        }
        // The clip limit is a pixel count. A 1000x1000 page with adjustment 0.006 gets 6000 pixels
        // at each end of each channel.
        long clip = (long) (adjustment * w * h);
        int[][] lut = new int[3][256];
        boolean changed = false;
        for (int ch = 0; ch < 3; ch++) {
            int low = 0;
            long count = histogram[ch][0];
            // low moves up while the pixels at or below it stay within the clip. It ends on the
            // first level where the count goes past the clip, so that level itself is kept.
            while (low < 255 && count <= clip) {
                count += histogram[ch][++low];
            }
            int high = 255;
            count = histogram[ch][255];
            while (high > 0 && count <= clip) {
                count += histogram[ch][--high];
            }
            for (int v = 0; v < 256; v++) {
                // A channel with no range left (high at or below low) keeps the identity map,
                // which also avoids dividing by zero.
                if (high <= low) {
                    lut[ch][v] = v;
                } else {
                    // low maps to 0 and high maps to 255. With low 10 and high 200, v = 105
                    // becomes 95 * 255 / 190 = 127.
                    lut[ch][v] = Math.max(0, Math.min(255, (v - low) * 255 / (high - low)));
                }
            }
            // The second pass runs only when at least one channel is really stretched, so a page
            // that already spans 0 to 255 is never rewritten.
            changed |= high > low && (low > 0 || high < 255);
        }
        if (changed) {
            for (int y = 0; y < h; y++) {
                bitmap.getPixels(row, 0, w, 0, y, w, 1);
                for (int x = 0; x < w; x++) {
                    int c = row[x];
                    // The alpha byte is carried over unchanged.
                    row[x] = (c & 0xff000000) | (lut[0][(c >> 16) & 0xff] << 16)
                            | (lut[1][(c >> 8) & 0xff] << 8) | lut[2][c & 0xff];
                }
                bitmap.setPixels(row, 0, w, 0, y, w, 1);
            }
        }
    }

    /**
     * Finds the content inside uniform borders. Each side's outermost line gives the border colour
     * when it is uniform; lines are then taken off while they stay within a small tolerance of it.
     * On success insets holds the inclusive bounds of the content (left, top, right, bottom);
     * false when no side has a border or the whole bitmap is one colour.
     */
    private static boolean iNi5(Bitmap bitmap, Rect insets) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Bitmaps under 3 pixels on either side are never cropped.
        if (w < 3 || h < 3) {
            return false;
        }
        // A single buffer sized for the longer side serves both row and column reads.
        int[] line = new int[Math.max(w, h)];
        int top = 0;
        // borderColor always sets alpha to 0xff, so a real border colour is never 0, and 0 can
        // safely mean "not uniform"; a side whose outer line is not uniform keeps its edge.
        int reference = borderColor(bitmap, line, 0, true);
        while (top < h && reference != 0 && isBorderLine(bitmap, line, top, true, reference)) top++;
        // Every row matched the top colour, so the bitmap is one colour and there is nothing to
        // crop to.
        if (top >= h) {
            return false;
        }
        int bottom = h - 1;
        reference = borderColor(bitmap, line, h - 1, true);
        while (bottom > top && reference != 0 && isBorderLine(bitmap, line, bottom, true, reference)) bottom--;
        int left = 0;
        reference = borderColor(bitmap, line, 0, false);
        while (left < w && reference != 0 && isBorderLine(bitmap, line, left, false, reference)) left++;
        if (left >= w) {
            return false;
        }
        int right = w - 1;
        reference = borderColor(bitmap, line, w - 1, false);
        while (right > left && reference != 0 && isBorderLine(bitmap, line, right, false, reference)) right--;
        // If no side moved, insets are left untouched and false is returned.
        if (top == 0 && left == 0 && bottom == h - 1 && right == w - 1) {
            return false;
        }
        // The bounds are inclusive, which is why cropBorders adds 1 to get the width and height.
        insets.set(left, top, right, bottom);
        return true;
    }

    /** Largest per-channel difference that still counts as the border colour. */
    private static final int BORDER_TOLERANCE = 24;

    /**
     * The mean colour (made opaque) of a row or column when that line is a border line of its own
     * mean, or 0 when it is not uniform.
     */
    private static int borderColor(Bitmap bitmap, int[] line, int index, boolean row) {
        // n is never 0 here, because iNi5 rejects bitmaps under 3 pixels before calling this.
        int n = readLine(bitmap, line, index, row);
        long r = 0;
        long g = 0;
        long b = 0;
        for (int i = 0; i < n; i++) {
            r += (line[i] >> 16) & 0xff;
            g += (line[i] >> 8) & 0xff;
            b += line[i] & 0xff;
        }
        // Each channel mean is an integer (truncated) average. Alpha is forced to 0xff, so a
        // uniform line never returns 0.
        int mean = 0xff000000 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
        // The line is tested against its own mean, so one with a few outlier specks can still
        // count as a border.
        return isUniform(line, n, mean) ? mean : 0;
    }

    private static boolean isBorderLine(Bitmap bitmap, int[] line, int index, boolean row, int reference) {
        return isUniform(line, readLine(bitmap, line, index, row), reference);
    }

    /** At most one pixel in a hundred may differ from the reference (specks, scan noise). */
    private static boolean isUniform(int[] line, int n, int reference) {
        // The outlier allowance is n / 100, rounded down. A 250-pixel line may have 2 outliers; a
        // line under 100 pixels may have none.
        int allowed = n / 100;
        int rr = (reference >> 16) & 0xff;
        int rg = (reference >> 8) & 0xff;
        int rb = reference & 0xff;
        for (int i = 0; i < n; i++) {
            int c = line[i];
            if (Math.abs(((c >> 16) & 0xff) - rr) > BORDER_TOLERANCE
                    || Math.abs(((c >> 8) & 0xff) - rg) > BORDER_TOLERANCE
                    || Math.abs((c & 0xff) - rb) > BORDER_TOLERANCE) {
                if (--allowed < 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * For a column, stride 1 with a width of 1 packs one pixel per row into consecutive entries.
     * The return value is the number of entries filled.
     */
    private static int readLine(Bitmap bitmap, int[] line, int index, boolean row) {
        if (row) {
            bitmap.getPixels(line, 0, bitmap.getWidth(), 0, index, bitmap.getWidth(), 1);
            return bitmap.getWidth();
        }
        bitmap.getPixels(line, 0, 1, index, 0, 1, bitmap.getHeight());
        return bitmap.getHeight();
    }

    /**
     * The page's background colour: the mean colour of its outermost rows and columns, opaque.
     */
    private static int hai8(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // An empty bitmap gives black, which avoids dividing by a zero count.
        if (w == 0 || h == 0) {
            return Color.BLACK;
        }
        int[] line = new int[Math.max(w, h)];
        long r = 0;
        long g = 0;
        long b = 0;
        long count = 0;
        for (int side = 0; side < 4; side++) {
            boolean row = side < 2;
            // Sides 0 and 1 are the top and bottom rows; sides 2 and 3 are the left and right
            // columns. Corner pixels are therefore counted twice.
            int n = readLine(bitmap, line, side == 0 || side == 2 ? 0 : (row ? h : w) - 1, row);
            for (int i = 0; i < n; i++) {
                r += (line[i] >> 16) & 0xff;
                g += (line[i] >> 8) & 0xff;
                b += line[i] & 0xff;
            }
            count += n;
        }
        // Alpha is ignored and Color.rgb makes the result opaque.
        return Color.rgb((int) (r / count), (int) (g / count), (int) (b / count));
    }

    /**
     * Plain start-up: the Java decoders need no native state. Only the application context is
     * kept, for the cache folder that non-seekable descriptors are spooled to.
     */
    private static void Ohl8(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Set by initNative through Ohl8; null until then.
     */
    static Context appContext;

    /**
     * The path behind a file descriptor, read from /proc/self/fd. The descriptor is handed over
     * (detached by the caller) and closed here. Null when it has no file path (pipe, socket).
     */
    private static String Aki0(int id) {
        String link = "/proc/self/fd/" + id;
        String path = null;
        try {
            // readlink returns the target of the descriptor's /proc link, such as the file path.
            path = Os.readlink(link);
        } catch (Throwable e) {
            // Falls back to the file system when readlink is not there.
        }
        if (path == null) {
            try {
                // The fallback resolves the same symbolic link through the file system.
                path = new File(link).getCanonicalPath();
            } catch (IOException e) {
                path = null;
            }
        }
        // The descriptor is closed only after its link has been read, since the /proc entry
        // disappears once it is closed.
        NativeBook.closeDescriptor(id);
        // Non-file targets such as "pipe:[…]" or "socket:[…]" do not start with "/", and a result
        // still under /proc means the link was not resolved; both give null.
        return path != null && path.startsWith("/") && !path.startsWith("/proc/") ? path : null;
    }

    /**
     * Gamma per channel (1 leaves a channel as it is; above 1 brightens) and a saturation change
     * in percent (0 none, -100 grey, 100 doubled). Works in place on a mutable bitmap.
     */
    private static void Luug(Bitmap image, float r, float g, float b, int sat) {
        if (!image.isMutable()) {
            return;
        }
        int[][] lut = new int[3][256];
        float[] gamma = {r, g, b};
        for (int ch = 0; ch < 3; ch++) {
            for (int v = 0; v < 256; v++) {
                // A gamma of 1, or one that is not positive, keeps the identity. Otherwise v
                // becomes 255 * (v/255)^(1/gamma); with gamma 2, v = 64 becomes 128.
                lut[ch][v] = gamma[ch] == 1.0f || gamma[ch] <= 0 ? v
                        : Math.round(255 * (float) Math.pow(v / 255.0, 1.0 / gamma[ch]));
            }
        }
        // factor scales each channel's distance from grey: sat 50 gives 1.5, and -100 gives 0,
        // which is fully grey.
        float factor = 1 + sat / 100.0f;
        int w = image.getWidth();
        int h = image.getHeight();
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            image.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                int c = row[x];
                int cr = lut[0][(c >> 16) & 0xff];
                int cg = lut[1][(c >> 8) & 0xff];
                int cb = lut[2][c & 0xff];
                if (sat != 0) {
                    // The grey level uses luma weights on the gamma-corrected values, so
                    // saturation works on the already-tinted colour.
                    float grey = 0.299f * cr + 0.587f * cg + 0.114f * cb;
                    cr = clamp(grey + (cr - grey) * factor);
                    cg = clamp(grey + (cg - grey) * factor);
                    cb = clamp(grey + (cb - grey) * factor);
                }
                // The alpha byte is kept; only the colour channels are replaced.
                row[x] = (c & 0xff000000) | (cr << 16) | (cg << 8) | cb;
            }
            image.setPixels(row, 0, w, 0, y, w, 1);
        }
    }

    /**
     * Rounds, then clamps to 0..255, because saturation can push a channel past either end.
     */
    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * Opens the book behind a detached file descriptor (code; -1 for none) or a NetBufferAccess
     * (first), gives the CacheInputStream (second) its handle and reports each image entry to it
     * when it is an EntryListener. Returns 1 when the book opened, 0 otherwise.
     */
    public static int ij6T(int code, Object first, Object second) {
        // first must be a NetBufferAccess and second a CacheInputStream (or null), otherwise the
        // casts throw ClassCastException.
        return NativeBook.open(code, (NetBufferAccess) first, (CacheInputStream) second);
    }

    /** 1 while the handle holds an open book, 0 otherwise. */
    public static int jie4(long handle) {
        // A handle for which get finds no book reports 0.
        NativeBook book = NativeBook.get(handle);
        return book != null ? 1 : 0;
    }

    /** Opens the book at path without a listener; create and append do not apply to reading. */
    private static long Cai2(String path, boolean create, boolean append) {
        return NativeBook.openPath(path);
    }

    /**
     * Starts streaming the entry named path (arc: the size it was reported with). flags, the
     * caller's test-data hint, does not change how an entry is read.
     */
    public static boolean pu1u(long handle, long arc, String path, boolean flags) {
        NativeBook book = NativeBook.get(handle);
        // Gives false when the handle has no book; otherwise it gives the result of openEntry.
        return book != null && book.openEntry(arc, path);
    }

    /** CacheInputStream.STATUS_DONE, STATUS_PENDING (read over the network) or STATUS_FAILED. */
    public static int koh1(long handle) {
        NativeBook book = NativeBook.get(handle);
        // A missing book reports failed rather than pending, so a caller polling the status stops.
        return book != null ? book.status : CacheInputStream.STATUS_FAILED;
    }

    /** Stops the entry being streamed; the book stays open. */
    public static void fahB(long handle) {
        // A handle with no book is ignored.
        NativeBook book = NativeBook.get(handle);
        if (book != null) {
            book.closeEntry();
        }
    }

    /** Closes the book and frees the handle. */
    public static void ioR9(long handle) {
        // When remove yields no book, nothing is closed.
        NativeBook book = NativeBook.remove(handle);
        if (book != null) {
            book.close();
        }
    }

    /** One byte of the current entry, or -1 at its end. */
    public static int ahSh(long handle) {
        NativeBook book = NativeBook.get(handle);
        return book != null ? book.read() : -1;
    }

    /**
     * Returns the count that book.read reports; with no book it returns -1, the same as end of
     * entry, so read loops stop.
     */
    public static int Aelo(long handle, byte[] buffer, int offset, int length) {
        NativeBook book = NativeBook.get(handle);
        return book != null ? book.read(buffer, offset, length) : -1;
    }

    /**
     * The public name for ij6T: fd is a detached descriptor, or -1 when access supplies the data.
     * It returns 1 or 0, not a handle.
     */
    public static int openRemote(int fd, NetBufferAccess access, CacheInputStream stream) {
        return ij6T(fd, access, stream);
    }

    /** Opens a local image folder for the stream, as openRemote does with a folder's descriptor. */
    public static int openFolder(File folder, CacheInputStream stream) {
        return NativeBook.openFolder(folder, stream);
    }

    /**
     * key is passed on as the entry's reported size (arc); hasTestData has no effect on the read.
     */
    public static boolean nativeOpen(long handle, long key, String url, boolean hasTestData) {
        return pu1u(handle, key, url, hasTestData);
    }

    public static int nativeRead(long handle, byte[] buffer, int offset, int length) {
        return Aelo(handle, buffer, offset, length);
    }

    public static int nativeReadByte(long handle) {
        return ahSh(handle);
    }

    /**
     * Reports whether the handle still holds a book (via jie4), not the entry's transfer status;
     * that comes from getNativeProgress.
     */
    public static int getNativeStatus(long handle) {
        return jie4(handle);
    }

    /**
     * Returns the CacheInputStream status constant from koh1.
     */
    public static int getNativeProgress(long handle) {
        return koh1(handle);
    }

    /**
     * Only the current entry is stopped; freeNative is what closes the book.
     */
    public static void cancelNative(long handle) {
        fahB(handle);
    }

    public static void freeNative(long handle) {
        ioR9(handle);
    }

    /**
     * create and append are ignored by Cai2; the path is always opened for reading.
     */
    public static long openHandle(String path, boolean create, boolean append) {
        return Cai2(path, create, append);
    }

    public static void computeGridLayout(FragmentActivity ctx,
                                         int displayWidth, int displayHeight, GridLayoutListener listener) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        int dpi = dm.densityDpi;
        // When densityDpi is 0, it is rebuilt from the density scale (160 per unit). If it is
        // still 0, the listener is never called.
        if (dpi == 0) {
            dpi = (int) (160 * dm.density);
        }
        if (dpi == 0) {
            return;
        }
        int gap = (int) dpToPx(ctx, 4);
        int cols = 0;
        int rows = 0;
        int portraitColumns = AppSettings.getPortraitCols(ctx);
        int landscapeColumns = AppSettings.getLandscapeCols(ctx);
        // In landscape the landscape column setting gives the columns and the portrait setting
        // gives the rows; in portrait it is the other way round.
        if (displayWidth > displayHeight) {
            cols = landscapeColumns;
            rows = portraitColumns;
        } else {
            cols = portraitColumns;
            rows = landscapeColumns;
        }
        // A setting of 0 means one column per inch of width: 1080 px at 420 dpi gives round(2.57)
        // = 3.
        if (cols == 0) {
            cols = Math.round((float) displayWidth / dpi);
        }
        // The column count is raised to at least 3 in landscape and at least 2 in portrait,
        // whatever the setting says.
        cols = Math.max(cols, displayWidth > displayHeight ? 3 : 2);
        // Text height is width / (3 * dpi), rounded: 1080 / 1260 gives 1.
        int textHeight = Math.round((float) displayWidth / (3 * dpi));
        if (rows == 0) {
            rows = Math.round((float) displayHeight / dpi);
        }
        if (rows == 0) {
            rows = 1;
        }
        // Width minus cols + 1 gaps, split evenly. At 420 dpi the gap is (int) 10.5 = 10 px, so 3
        // columns on 1080 px give (1080 - 40) / 3 = 346.
        int itemWidth = (displayWidth - gap * (cols + 1)) / cols;
        int itemHeight1 = itemWidth;
        // The item height is the larger of a square item and an equal share of the display height,
        // minus 2 dp.
        int itemHeight2 = displayHeight / rows;
        if (itemHeight2 > itemHeight1) {
            itemHeight1 = itemHeight2;
        }
        itemHeight1 = itemHeight1 - (int) dpToPx(ctx, 2);
        // The book aspect-ratio setting becomes one zoom factor, applied to both the height and
        // the width.
        float scale = AppSettings.zoomForIndex(AppSettings.getAspectRatioBooks(ctx));
        int scaledHeight = Math.round(itemHeight1 * scale);
        int scaledItemWidth = Math.round(itemWidth * scale);
        listener.onLayout(cols, textHeight, itemHeight1, scaledHeight, itemWidth, scaledItemWidth);
    }

    /**
     * Uses densityDpi / 160, so at 420 dpi one dp is 2.625 px.
     */
    public static float dpToPx(Context context, float dp) {
        return dp *
                (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static float pxToDp(Context context, float px) {
        return px /
                (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    /**
     * Both values are truncated to whole millionths, so 0.1234567 and 0.1234561 count as equal.
     * Beyond about 2147 in magnitude the int cast saturates.
     */
    public static boolean almostEqual(float f0, float f1) {
        int first = (int) (f0 * 1000000);
        int second = (int) (f1 * 1000000);
        return first == second;
    }

    public static int getBitmapValue(Bitmap bitmap) {
        return hai8(bitmap);
    }

    /**
     * Gives 0 for a missing budget and 1 when the image already fits. Otherwise it asks for the
     * height that fits the budget at the same aspect: 4000x3000 with 3,000,000 pixels gives
     * sqrt(2,250,000) = 1500, then computeInSampleSize(3000, 1500) returns 2.
     */
    public static int computeSampleSize(int width, int height, int maxPixels, float aspect) {
        if (maxPixels <= 0) {
            return 0;
        }
        if (width * height > maxPixels) {
            return computeInSampleSize(height, (int) Math.sqrt(maxPixels / ((float) width / height)), aspect);
        }
        return 1;
    }

    /**
     * Halves dim0 while the halved size is still at least limit times dim1, so the result is
     * always a power of two. When the aspect is above 2, limit 0.9 allows one more halving if it
     * lands no more than 10% under the target.
     */
    public static int computeInSampleSize(int dim0, int dim1, float aspect) {
        float limit = aspect > 2.0f ? 0.9f : 1.0f;
        int sampleSize = 1;
        int remaining = dim0;
        while (true) {
            remaining /= 2;
            if ((float) remaining / dim1 < limit) break;
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Anything up to 1.1 wide per unit of height counts as portrait, so 1100x1000 is portrait; a
     * height of 0 gives false.
     */
    public static boolean isPortrait(int width, int height) {
        double aspect = (double) width / height;
        return aspect <= 1.10f;
    }

    public static Bitmap scaleToHeight(Bitmap src, int targetH, boolean isRecycle) {
        // The width keeps the aspect ratio in integer arithmetic: 800x1200 scaled to height 600
        // gives 400.
        Bitmap bonuse = Bitmap.createScaledBitmap(src, targetH * src.getWidth() / src.getHeight(), targetH, true);
        // The source is recycled only when the scaled bitmap is a different object; isRecycle is
        // passed on as the switch for post effects.
        if (!src.equals(bonuse)) {
            src.recycle();
        }
        return applyPostEffects(bonuse, isRecycle);
    }

    public static Bitmap scaleToPixelLimit(Bitmap bitmap, int maxPixels, boolean applyEffects,
                                           boolean cropBorders) {
        // Cropping happens first, so the pixel budget applies to the page content alone. The
        // passed bitmap may be recycled here or after scaling, so callers must use only the
        // returned one.
        Bitmap src = MediaUtils.cropBorders(bitmap, cropBorders);
        if (!(maxPixels > 0)) {
            return src;
        }
        int w = src.getWidth();
        int h = src.getHeight();
        if (w * h > maxPixels) {
            float ar = (float) w / h;
            // The budget is shared at the same aspect: 4000x6000 with 6,000,000 pixels gives
            // newSize sqrt(9,000,000) = 3000 and a width of 2000.
            int newSize = (int) Math.sqrt(maxPixels / ar);
            int targetW = (int) (newSize * ar);
            int targetH = newSize;
            Bitmap scaled = Bitmap.createScaledBitmap(src, targetW, targetH, true);
            src.recycle();
            return applyPostEffects(scaled, applyEffects);
        } else {
            return applyPostEffects(src, applyEffects);
        }
    }

    public static Bitmap cropBorders(Bitmap src, boolean cropBorders) {
        if (!cropBorders) {
            return src;
        }
        Rect insets = new Rect();
        if (findBounds(src, insets)) {
            // Adding 1 turns the inclusive bounds into a size: content columns 10..89 give a width
            // of 80.
            Bitmap out = Bitmap.createBitmap(src, insets.left, insets.top,
                    insets.right - insets.left + 1,
                    insets.bottom - insets.top + 1);
            src.recycle();
            return out;
        }
        return src;
    }

    public static boolean findBounds(Bitmap src, Rect insets) {
        return iNi5(src, insets);
    }

    public static int compareNatural(String s1, String s2) {
        return mu5a(s1, s2);
    }

    public static boolean isImageFile(String filename) {
        return isImageExtension(getExtension(filename));
    }

    public static boolean isImageExtension(String ext) {
        boolean result = false;
        // getExtension never returns null, so this switch only sees strings; an empty extension
        // matches no case.
        switch (ext) {
            case "heic":
                // HEIC counts only from Android 10 (API 29), and AVIF only from Android 12 (API
                // 31).
                result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
                break;
            case "avif":
                result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
                break;
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
            case "webp":
                result = true;
                break;
        }
        return result;
    }

    public static boolean isBookFile(String name, boolean allowZip, boolean allowPdf) {
        String ext = getExtension(name);
        return isBookExtension(ext, allowZip, allowPdf);
    }

    public static boolean isBookExtension(String ext, boolean allowZip, boolean allowPdf) {
        boolean result = false;
        // Comic archive extensions always count, plain archives only with allowZip, and PDF only
        // with allowPdf.
        switch (ext) {
            case "zip":
            case "7z":
            case "rar":
            case "tar":
                result = allowZip;
                break;
            case "cbz":
            case "cbr":
            case "cbt":
            case "cb7":
                result = true;
                break;
            case "pdf":
                result = allowPdf;
                break;
        }
        return result;
    }

    public static String getExtension(String filename) {
        String extension = "";
        if (filename != null) {
            // Only the text after the last dot is kept, lower-cased: "a.tar.gz" gives "gz", ".cbz"
            // gives "cbz", and a name with no dot or a null name gives "".
            int withoutSeparator = filename.lastIndexOf('.');
            if (withoutSeparator >= 0) {
                extension = filename.substring(withoutSeparator + 1).toLowerCase();
            }
        }
        return extension;
    }

    public static Uri buildAppUri(String scheme, String host) {
        return new Uri.Builder().scheme(scheme).authority(host).build();
    }

    public static Uri buildAppUriWithPath(String scheme, String host,
                                          String path) {
        return new Uri.Builder().scheme(scheme).authority(host).appendPath(path).build();
    }

    public static final Uri QUERY_URI = buildAppUri("app", "query");
    public static final Uri FAVORITES_URI = buildAppUri("app", "favorites");
    public static final Uri SERIES_URI = buildAppUri("app", "series");
    public static final Uri FOLDER_URI = buildAppUri("app", "folder");
    public static final Uri READING_URI = buildAppUri("app", "reading");
    public static final Uri READ_URI = buildAppUri("app", "read");
    public static final Uri UNREAD_URI = buildAppUri("app", "unread");
    public static final Uri HOME_URI = buildAppUri("app", "home");
    public static final Uri SETTINGS_URI = buildAppUri("app", "settings");
    public static final Uri DOWNLOAD_URI = buildAppUri("app", "download");
    /** The storage-usage row counts the comics with a local copy, which the download list shows. */
    public static final Uri USAGE_URI = buildAppUri("app", "download");

    /**
     * Only the scheme and host are compared, so any path or query on the URI still matches.
     */
    public static boolean isSeriesOrFolderUri(Uri uri) {
        String host = uri.getHost();
        return "app".equals(uri.getScheme()) &&
                ("series".equals(host) || "folder".equals(host));
    }

    public static boolean isDownloadUri(Uri uri) {
        String host = uri.getHost();
        return "app".equals(uri.getScheme()) &&
                "download".equals(host);
    }

    public static boolean isSeriesUri(Uri uri) {
        String host = uri.getHost();
        return "app".equals(uri.getScheme()) &&
                "series".equals(host);
    }

    public static boolean isSettingsUri(Uri uri) {
        String host = uri.getHost();
        return "app".equals(uri.getScheme()) &&
                "settings".equals(host);
    }

    public static boolean isQueryUri(Uri uri) {
        String host = uri.getHost();
        return "app".equals(uri.getScheme()) &&
                "query".equals(host);
    }

    public static boolean isHomeUri(Uri uri) {
        String host = uri.getHost();
        return "app".equals(uri.getScheme()) &&
                "home".equals(host);
    }

    public static boolean isAppUri(Uri uri) {
        return "app".equals(uri.getScheme());
    }

    public static boolean isFolderUri(Uri uri) {
        String host = uri.getHost();
        return "app".equals(uri.getScheme()) &&
                "folder".equals(host);
    }

    public static boolean isFavoritesUri(Uri uri) {
        String host = uri.getHost();
        return "app".equals(uri.getScheme()) &&
                "favorites".equals(host);
    }

    public static boolean isReadingUri(Uri uri) {
        String host = uri.getHost();
        return "app".equals(uri.getScheme()) &&
                "reading".equals(host);
    }

    public static boolean isReadUri(Uri uri) {
        String host = uri.getHost();
        return "app".equals(uri.getScheme()) &&
                "read".equals(host);
    }

    public static boolean isUnreadUri(Uri uri) {
        String host = uri.getHost();
        return "app".equals(uri.getScheme()) &&
                "unread".equals(host);
    }

    public static String normalizeAppUri(Uri uri) {
        return Uri.decode(
                uri
                        .buildUpon()
                        .authority(uri.getHost())
                        .clearQuery()
                        .toString());
    }

    /**
     * Runtime.exec(String) splits the command on whitespace and starts it directly, without a
     * shell. Errors are swallowed, and with wait false the process is not waited on.
     */
    public static void execShell(final String exec, final boolean wait) {
        Runtime runtime = Runtime.getRuntime();
        try {
            if (wait) {
                runtime.exec(exec).waitFor();
            } else {
                runtime.exec(exec);
            }
        } catch (IOException | InterruptedException e) {
            // Do nothing
        }
    }

    private static void execCommand(final String[] command, final boolean wait) {
        Runtime runtime = Runtime.getRuntime();
        try {
            if (wait) {
                runtime.exec(command).waitFor();
            } else {
                runtime.exec(command);
            }
        } catch (IOException | InterruptedException e) {
            // Do nothing
        }
    }

    public static void deleteRecursively(final String pathName,
                                         final boolean wait) {
        final File file = new File(pathName);
        if (file.exists()) {
            // The path is a single argument after "--", so names with spaces or a leading dash are
            // taken literally. rm runs only when the path exists.
            execCommand(new String[]{"rm", "-r", "--", pathName}, wait);
        }
    }

    public static File getFile(String path) {
        return new File(path);
    }

    /**
     * Deletes everything inside folder, and with removeFolder the folder itself too. Failures are
     * ignored.
     */
    public static void clearFolder(File folder, boolean removeFolder) {
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // Subfolders are always removed after being emptied, whatever removeFolder
                    // says.
                    clearFolder(child, true);
                } else {
                    child.delete();
                }
            }
        }
        if (removeFolder) {
            folder.delete();
        }
    }

    /**
     * The total size of the files in the folder at path when it is one image book: at least two
     * images and no subfolder or book file (isBookExtension with allowZip, allowPdf). Dot-names are
     * skipped; the scan gives up after ten files with no image. 0 otherwise.
     */
    public static long getSingleBookSize(String path, boolean allowZip, boolean allowPdf) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return 0;
        }
        int imageCount = 0;
        int otherCount = 0;
        long totalSize = 0;
        for (File file : files) {
            String name = file.getName();
            if (name.startsWith(".")) {
                continue;
            }
            String ext = getExtension(name);
            if (file.isDirectory() || isBookExtension(ext, allowZip, allowPdf)) {
                return 0;
            }
            // Sizes of non-image files count toward the total as well.
            totalSize += file.length();
            if (isImageExtension(ext)) {
                imageCount++;
            } else {
                otherCount++;
            }
            // Ten non-image files before any image ends the scan, and the result is 0.
            if (imageCount == 0 && otherCount == 10) {
                break;
            }
        }
        // A single image is not enough for a book.
        return imageCount > 1 ? totalSize : 0;
    }

    public static String stripSuffix(String source, String suffix) {
        // Cuts at the last occurrence even when it is not at the end: ("a.cbz.bak", ".cbz") gives
        // "a". An empty suffix leaves the string unchanged.
        int pos = source.lastIndexOf(suffix);
        if (pos != -1) {
            source = source.substring(0, pos);
        }
        return source;
    }

    public static String foldersDir(String path) {
        return path + "/folders";
    }

    public static String coversDir(String path) {
        return path + "/covers";
    }

    public static String getParentUri(Uri uri) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(uri.getScheme());
        builder.encodedAuthority(uri.getEncodedAuthority());
        final List<String> segments = uri.getPathSegments();
        for (int i = 0; i < segments.size() - 1; ++i) {
            builder.appendPath(segments.get(i));
        }
        return UriUtils.buildUriString(builder.build(), true, false, false);
    }

    public static String getFileNameWithoutExtension(Uri source) {
        String result = null;
        String fileName = source.getLastPathSegment();
        if (fileName != null) {
            int pos = fileName.lastIndexOf('.');
            // pos > 0 keeps a name such as ".cbz" whole rather than making it empty. The result is
            // null when the URI has no path segment.
            if (pos > 0) {
                fileName = fileName.substring(0, pos);
            }
            result = fileName;
        }
        return result;
    }

    public static void applyEffect(Bitmap bitmap, int sensitivity) {
        // Sensitivity 0 clips 0.6% at each end; any other value clips sensitivity / 250, so 5
        // gives 2%.
        double adjustment =
                sensitivity == 0 ? 0.006f : sensitivity / 250.0f;
        oh6r(bitmap, adjustment);
    }

    public static void applyTint(Bitmap bitmap, float r, float g, float b,
                                 int sat) {
        Luug(bitmap, r, g, b, sat);
    }

    public static Bitmap applyPostEffects(final Bitmap bitmap,
                                          boolean isRecycle) {
        // isRecycle is the switch for all effects. The bitmap is changed in place and returned as
        // the same object.
        if (isRecycle) {
            CDisplayApp app = CDisplayApp.getInstance();
            if (AppSettings.isWhiteBalance(app)) {
                // White balance runs before gamma and saturation, so the tint works on the
                // stretched colours.
                applyEffect(bitmap, AppSettings.getWhiteBalanceSensitivity(app));
            }
            boolean isGamma = AppSettings.isGamma(app);
            boolean isSaturation = AppSettings.isSaturation(app);
            if (isGamma || isSaturation) {
                // Gamma settings are stored as twenty times the gamma: 20 gives 1.0 (no change)
                // and 40 gives 2.0. A channel with gamma off gets 1.0.
                applyTint(bitmap,
                        isGamma ? AppSettings.getGammaR(app) / 20.0f : 1.0f,
                        isGamma ? AppSettings.getGammaG(app) / 20.0f : 1.0f,
                        isGamma ? AppSettings.getGammaB(app) / 20.0f : 1.0f,
                        isSaturation ? AppSettings.getSaturationLevel(app) : 0);
            }
        }
        return bitmap;
    }

    /**
     * Must run before anything relies on appContext.
     */
    public static void initNative(Context context) {
        Ohl8(context);
    }

    public static String getNativeString(int res) {
        // res is a file descriptor number, and Aki0 closes it.
        return Aki0(res);
    }

    /**
     * shouldContinue is asked once, with the expected total, before any copying. onProgress is
     * called after each chunk with the running count, and returning false from either stops the
     * copy with a null result.
     */
    public static interface CopyProgressListener {
        public boolean shouldContinue(long total);

        public boolean onProgress(long bytes, long total);
    }

    public static Uri copyStreamToFile(Context ctx, InputStream stream, long total, Uri dst, CopyProgressListener listener) {
        // A veto here returns before any destination is opened. The stream is closed on every path.
        if (listener != null && !listener.shouldContinue(total)) {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            return null;
        }
        // Marks a cache file created here, so a failed copy deletes only that file and never a
        // destination the caller supplied.
        boolean dstOwned = false;
        Uri result = null;
        try {
            if (dst == null) {
                // With no destination, a file with a random UUID name is created in the app cache
                // folder.
                dst = UriFiles.fileToUri(new File(ctx.getCacheDir(), UUID.randomUUID().toString()));
                dstOwned = true;
            }
            OutputStream output = UriFiles.openOutputStream2(ctx, dst);
            try {
                try {
                    // The buffer is 63 KiB (64512 bytes).
                    byte[] buffer = new byte[63 << 10];
                    long totalWritten = 0L;
                    for (; ; ) {
                        int len = stream.read(buffer);
                        if (len == -1) {
                            break;
                        }
                        output.write(buffer, 0, len);
                        totalWritten += len;
                        if (listener != null && !listener.onProgress(totalWritten, total)) {
                            // Throwing sends control to the cleanup below, so a vetoed copy is
                            // handled like any other failure.
                            throw new Exception();
                        }
                    }
                    output.flush();
                } finally {
                    output.close();
                }
                // result is set only after the output has been flushed and closed; any failure
                // leaves it null.
                result = dst;
            } catch (Exception e) {
                // A failed copy removes the temporary file it created.
                if (dstOwned) {
                    UriFiles.deleteFile(ctx, dst);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        return result;
    }

    public static Uri copyUriToFile(Context ctx, Uri src, long total, Uri dst, CopyProgressListener listener) {
        InputStream source;
        try {
            // If the source cannot be opened, the result is null and the listener is never called.
            source = ctx.getContentResolver().openInputStream(src);
        } catch (Throwable e) {
            return null;
        }
        return copyStreamToFile(ctx, source, total, dst, listener);
    }

    /**
     * File URIs lose the external storage root and tree-document URIs lose the primary prefix.
     * Other content URIs give their path on their volume (SafFile.toMediaUri). Anything else, or a
     * null path, is returned as is.
     */
    public static String getFilePath(Uri uri) {
        String path = uri.getPath();
        if (path != null) {
            if (UriUtils.isFileUri(uri)) {
                String root = Environment.getExternalStorageDirectory().getPath();
                if (path.startsWith(root)) {
                    // With a root of /storage/emulated/0, the path
                    // /storage/emulated/0/Comics/a.cbz becomes /Comics/a.cbz.
                    path = path.replaceFirst(root, "");
                }
            } else if (UriUtils.isMediaUri(uri)) {
                String root = "com.android.externalstorage.documents/tree/primary:";
                // A path starting with that tree prefix, such as
                // "com.android.externalstorage.documents/tree/primary:Comics/a.cbz", becomes
                // "Comics/a.cbz".
                if (path.startsWith(root)) {
                    path = path.replaceFirst(root, "");
                }
            } else if (UriUtils.isContent(uri)) {
                path = SafFile.toMediaUri(uri, false).getPath();
            }
        }
        return path;
    }

    public static void showConfirmDialog(final Context context,
                                         @StringRes int message, final String pref,
                                         final Runnable onConfirm) {
        // Once the preference is set, the action runs straight away and no dialog is shown.
        if (AppSettings.getBooleanPref(context, pref, false)) {
            onConfirm.run();
        } else {
            final ContextThemeWrapper themed = new ContextThemeWrapper(context,
                    R.style.TorTheme);
            UriUtils.setup(themed);
            final AlertDialog.Builder builder =
                    new AlertDialog.Builder(themed);
            final View viewInflated =
                    LayoutInflater.from(themed).inflate(R.layout.confirm_delete, null);
            final CheckBox checkBox = viewInflated.findViewById(R.id.cancel_result);
            DialogInterface.OnClickListener p = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button acts. The negative button shares this listener but
                    // matches no case, so it only closes the dialog.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The action runs before the "don't ask again" choice is saved, and
                            // that choice is saved only when the user confirms.
                            onConfirm.run();
                            if (checkBox.isChecked()) {
                                AppSettings.setBooleanPref(CDisplayApp.getInstance(),
                                        pref, true);
                            }
                            break;
                    }
                }

            };
            builder.setView(viewInflated).setMessage(message)
                    .setPositiveButton(android.R.string.yes, p)
                    .setNegativeButton(android.R.string.no, p).show();
        }
    }
}
