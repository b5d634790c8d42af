package com.galdenor.cdisplay.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.media.UriFiles;

import com.galdenor.cdisplay.TestFiles;
import com.galdenor.cdisplay.TestHost;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The members of MediaUtils that stood in the missing native library and that the start and the
 * everyday helpers reach: the natural name order and the descriptor-to-path lookup.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaUtilsStartupTest {

    /** Serves one file. */
    public static class FileProvider extends ContentProvider {
        static File file;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /**
     * Digit runs compare by value, letters without case, more leading zeros sort first among
     * equal numbers, a shorter name that is a prefix sorts first, and equal names are equal.
     */
    @Test
    public void naturalOrder() {
        List<String> names = new ArrayList<>(Arrays.asList("Page10.png", "page2.png", "page1.png", "page01.png", "cover.png", "page"));
        Collections.sort(names, MediaUtils::compareNatural);
        assertEquals(Arrays.asList("cover.png", "page", "page01.png", "page1.png", "page2.png", "Page10.png"), names);
        assertEquals(0, MediaUtils.compareNatural("page 7.png", "page 7.png"));
        assertTrue(MediaUtils.compareNatural("alpha", "Beta") < 0);
        assertTrue(MediaUtils.compareNatural("page007", "page8") < 0);
        assertTrue(MediaUtils.compareNatural("page7", "page007") > 0);
    }

    /**
     * A content URI whose descriptor is a plain file becomes that file's URI (the reader opens
     * shared comics by it).
     */
    @Test
    public void contentUriResolvesToTheFileBehindItsDescriptor() throws Exception {
        TestHost.setUp();
        File dir = Files.createTempDirectory("shared").toFile();
        FileProvider.file = TestFiles.cbz(new File(dir, "Shared 01.cbz"), 0x336699);
        Robolectric.setupContentProvider(FileProvider.class, "org.example.files");

        Uri resolved = UriFiles.resolveFileDescriptorUri(RuntimeEnvironment.getApplication(), Uri.parse("content://org.example.files/comic"));
        assertEquals(Uri.fromFile(FileProvider.file.getCanonicalFile()).getPath(), resolved.getPath());
        assertEquals("file", resolved.getScheme());
    }
}
