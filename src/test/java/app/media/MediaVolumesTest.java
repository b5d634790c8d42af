/*
 * Fakes storage volumes in Robolectric's StorageManager shadow, starts the main screen and checks
 * that the home list shows them and that opening the SD card browses its files. A USB drive is
 * then added by registering its volume first and sending the attach broadcast, and removed by
 * rebuilding the volume list without it before the detach broadcast. In both cases the list
 * changes only after the broadcast, so the volume list must already be updated when it is sent.
 */
package app.media;

import static com.galdenor.cdisplay.browser.BrowseFragmentTest.browser;
import static com.galdenor.cdisplay.browser.BrowseFragmentTest.cell;
import static com.galdenor.cdisplay.browser.BrowseFragmentTest.click;
import static com.galdenor.cdisplay.browser.BrowseFragmentTest.setAllFilesAccess;
import static com.galdenor.cdisplay.TestHost.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.galdenor.cdisplay.MainActivity;
import com.galdenor.cdisplay.TestFiles;
import com.galdenor.cdisplay.TestHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.StorageVolumeBuilder;

/** Storage volumes on the home list: the SD card and a USB drive plugged in later. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaVolumesTest {
    @Test
    public void externalAndUsbVolumesAppearOnTheHomeListAndAMountChangeRefreshesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // TestHost.setUp returns the storage folder that backs the emulated primary volume below.
        File storage = TestHost.setUp();
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        File card = Files.createTempDirectory("sdcard").toFile();
        TestFiles.cbz(new File(card, "Delta 04.cbz"), 0x00ff00);
        StorageManager storageManager = app.getSystemService(StorageManager.class);
        shadowOf(storageManager).addStorageVolume(volume("emulated;0", storage, "Internal shared storage", null, false, true));
        shadowOf(storageManager).addStorageVolume(volume("public:179,1", card, "SD card", "1A2B-3C4D", true, false));

        MainActivity main = TestHost.startMainScreen();
        assertNotNull(findText(main.getWindow().getDecorView(), "Internal shared storage"));
        click(main, "SD card");
        assertEquals(Uri.parse("media://1A2B-3C4D"), browser(main).getCurrentUri());
        assertNotNull(cell(main, "Delta 04.cbz"));
        main.onBackPressed();
        TestHost.idle();

        // A USB drive is plugged in: once mounted, the home list shows it.
        shadowOf(storageManager).addStorageVolume(volume("public:8,1", new File("/mnt/media_rw/5E6F-7A8B"), "USB drive", "5E6F-7A8B", true, false));
        // The drive offers a single interface of the mass storage class; its configuration holds
        // only that interface, and the serial reader returns the same serial the builder was
        // given.
        UsbInterface massStorage = new UsbInterface(0, 0, "storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80);
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{massStorage});
        UsbDevice drive = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0781, 0x5581, 0, 0, 0, "Maker", "Drive", "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        // The volume was added before this broadcast, so the refresh it triggers finds the drive;
        // the label is polled for up to 5000 ms.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, drive));
        TestHost.waitFor(() -> findText(main.getWindow().getDecorView(), "USB drive") != null, 5000);

        // Taken out, it leaves the list.
        shadowOf(storageManager).resetStorageVolumeList();
        shadowOf(storageManager).addStorageVolume(volume("emulated;0", storage, "Internal shared storage", null, false, true));
        shadowOf(storageManager).addStorageVolume(volume("public:179,1", card, "SD card", "1A2B-3C4D", true, false));
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, drive));
        TestHost.waitFor(() -> findText(main.getWindow().getDecorView(), "USB drive") == null, 5000);
        // The SD card entry must survive the refresh that removed the drive.
        assertNotNull(findText(main.getWindow().getDecorView(), "SD card"));
    }

    /**
     * Builds a mounted volume for the current user; the emulated flag also sets primary, so only
     * the internal volume is primary, and the file-system UUID is set only when one is given.
     */
    private static StorageVolume volume(String id, File path, String description, String uuid, boolean removable, boolean emulated) {
        StorageVolumeBuilder builder = new StorageVolumeBuilder(id, path, description, Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsRemovable(removable).setIsEmulated(emulated).setIsPrimary(emulated);
        if (uuid != null) {
            builder.setFsUuid(uuid);
        }
        return builder.build();
    }
}
