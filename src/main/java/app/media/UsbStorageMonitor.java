/*
 * Counts the USB mass storage interfaces of attached devices, starting from the devices present at
 * construction and then following attach and detach broadcasts. When the count rises from zero, a
 * PollThread starts. It diffs scanMountedPaths results against the shared mountedPaths set and
 * sends local eject and mount intents, which MediaVolumes receives to clear its cache. When the
 * count returns to zero, the thread is asked to stop. It ejects whatever is still mounted, and the
 * next thread joins it before touching mountedPaths, so only one poller works on the set at a
 * time.
 */
package app.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Watches USB attach and detach. While any mass storage interface is attached, it polls the volume
 * list every second and sends eject and mount intents through LocalBroadcastManager for paths that
 * vanish or appear.
 */
public class UsbStorageMonitor extends BroadcastReceiver {

    /**
     * Kept for scanning volumes and for getting the LocalBroadcastManager instance used to send
     * intents.
     */
    private Context context;
    /**
     * Counts mass storage interfaces, not devices. onDevicesRemoved clamps it at zero.
     */
    private int attachedCount = 0;
    /**
     * A null value means no mounted USB paths, because scanMountedPaths returns null rather than
     * an empty set.
     */
    private HashSet mountedPaths = null;
    private PollThread pollThread = null;
    /**
     * The most recently stopped poller. The next PollThread waits for it to finish before reading
     * mountedPaths.
     */
    private PollThread stoppedThread = null;


    public UsbStorageMonitor(Context context) {
        this.context = context;

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(this, filter);

        // Seeded before devices are counted, so the first poll diffs against the drives already
        // present and does not announce them as newly mounted.
        this.mountedPaths = scanMountedPaths(context);

        // Count the Mass Storage interfaces of devices already plugged in
        UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            try {
                for (UsbDevice device : usbManager.getDeviceList().values()) {
                    this.onDevicesAdded(countInterfaces(device));
                }
            }
            catch (Throwable t) {
                // Just ignore this error
            }
        }
    }


    private int countInterfaces(UsbDevice device) {
        int count = 0;
        // For a device with one configuration whose two interfaces include one mass storage
        // interface, this returns 1.
        for (int cfg_i = 0; cfg_i < device.getConfigurationCount(); cfg_i++) {
            UsbConfiguration config = device.getConfiguration(cfg_i);
            for (int iface_i = 0; iface_i < config.getInterfaceCount(); iface_i++) {
                UsbInterface iface = config.getInterface(iface_i);
                if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                    count++;
                }
            }
        }
        return count;
    }


    private void sendEjectBroadcast(String path) {
        Intent ejectIntent = new Intent(Intent.ACTION_MEDIA_EJECT, UriFiles.fileToUri(new File(path)));
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(ejectIntent);
    }


    private void sendMountedBroadcast(String path) {
        Intent mountIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED, UriFiles.fileToUri(new File(path)));
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(mountIntent);
    }


    private void onDevicesAdded(int numDevices) {
        if (numDevices > 0) {
            // Starts a poller only on the transition from zero, so later attaches just raise the
            // count.
            boolean startPollThread = this.attachedCount == 0;
            this.attachedCount += numDevices;
            if (startPollThread) {
                this.pollThread = new PollThread();
                // Chains the new thread to the last stopped one for the join in run.
                this.pollThread.previous = this.stoppedThread;
                this.pollThread.start();
            }
        }
    }


    private int countInterfacesInIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // "device" is the key of UsbManager.EXTRA_DEVICE. A missing or non-UsbDevice extra counts
        // 0, which leaves the count and the poller unchanged.
        if (extras != null && extras.containsKey("device")) {
            Object extraDevice = extras.get("device");
            if (extraDevice instanceof UsbDevice) {
                return countInterfaces((UsbDevice)extraDevice);
            }
        }
        return 0;
    }


    private void onDevicesRemoved(int numDevices) {
        this.attachedCount -= numDevices;
        if (this.attachedCount <= 0) {
            this.attachedCount = 0;   // Just in case, start at zero
            if (this.pollThread != null) {
                // The flag is checked once per loop pass, so the old thread may scan one more
                // time, for up to about a second, before it sends its final ejects.
                this.pollThread.stopRequested = true;
                this.stoppedThread = this.pollThread;
                this.pollThread = null;
            }
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                this.onDevicesAdded(countInterfacesInIntent(intent));
                break;
            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                this.onDevicesRemoved(countInterfacesInIntent(intent));
                break;
        }
    }


    private static HashSet scanMountedPaths(Context context) {
        List volumesList = MediaVolumes.listVolumes(context);
        HashSet pathSet = null;
        if (volumesList != null) {
            Iterator iter = volumesList.iterator();
            while (iter.hasNext()) {
                MediaVolumes.Volume volume = (MediaVolumes.Volume)iter.next();
                String path = volume.getPath2();
                // Only volumes under /mnt/media_rw/ are treated as USB drives, and only if they
                // are mounted or mounted read-only.
                if (path == null || !path.startsWith("/mnt/media_rw/")) continue;
                String volumeState = volume.getState(context);
                if (!volumeState.equals(Environment.MEDIA_MOUNTED_READ_ONLY) &&
                        !volumeState.equals(Environment.MEDIA_MOUNTED)) continue;

                // This is a mounted USB drive!
                if (pathSet == null) {
                    pathSet = new HashSet();
                }

                pathSet.add(path);
            }
        }

        return pathSet;
    }


    class PollThread extends Thread {
        public volatile boolean stopRequested = false;
        Thread previous = null;

        @Override
        public void run() {
            // Wait for a stopped thread to finish its final ejects before sharing mountedPaths
            while (previous != null && previous.isAlive()) {
                try {
                    previous.join();
                }
                catch (InterruptedException e) {
                    // Keep waiting; stopRequested is checked below
                }
            }
            previous = null;

            while (!stopRequested) {
                // Swaps in the fresh scan and compares it with the previous set. For old {A, B}
                // and new {B, C}, A gets an eject and C gets a mount.
                HashSet oldPathSet = mountedPaths;
                mountedPaths = scanMountedPaths(context);
                if (oldPathSet != null) {
                    if (mountedPaths != null) {
                        Iterator oldIterator = oldPathSet.iterator();
                        while (oldIterator.hasNext()) {
                            String oldPath = (String)oldIterator.next();
                            if (!mountedPaths.contains(oldPath)) {
                                // This volume is no longer mounted
                                sendEjectBroadcast(oldPath);
                            }
                        }

                        Iterator newIterator = mountedPaths.iterator();
                        while (newIterator.hasNext()) {
                            String newPath = (String)newIterator.next();
                            if (!oldPathSet.contains(newPath)) {
                                // This path is newly mounted
                                sendMountedBroadcast(newPath);
                            }
                        }
                    }
                    else {
                        // The new scan found no USB paths, so every previously mounted path gets
                        // an eject.
                        Iterator oldIterator = oldPathSet.iterator();
                        while (oldIterator.hasNext()) {
                            String oldPath = (String)oldIterator.next();
                            sendEjectBroadcast(oldPath);
                        }
                    }
                }
                else if (mountedPaths != null) {
                    // No paths were known before this scan, so every path found now gets a mount
                    // intent.
                    Iterator newIterator = mountedPaths.iterator();
                    while (newIterator.hasNext()) {
                        String newPath = (String)newIterator.next();
                        sendMountedBroadcast(newPath);
                    }
                }
                try {
                    Thread.sleep(1000); // sleep for a second
                }
                catch (InterruptedException e) {
                    // An interrupt ends polling early but still falls through to the final ejects.
                    break;
                }
            }

            // All mounted drives get ejected when polling stops
            if (mountedPaths != null) {
                Iterator iter = mountedPaths.iterator();
                while (iter.hasNext()) {
                    String path = (String)iter.next();
                    sendEjectBroadcast(path);
                }
                // Reset so the next poller starts from nothing and announces every drive it finds
                // as newly mounted.
                mountedPaths = null;
            }

        }
    }


}
