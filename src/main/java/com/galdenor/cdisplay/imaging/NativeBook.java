/*
 * Keeps open books in a static registry keyed by handles from an incrementing counter, so callers
 * hold only a long. open, openFolder and openPath pick a Format (zip, 7z, rar or tar from the
 * first bytes, or a plain folder), list its files once into items, and register the book; open and
 * openFolder also hand the handle to a CacheInputStream and report each image to it. A caller then
 * streams one entry at a time with openEntry and read, and ends it with closeEntry. remove takes
 * the book out of the registry, and close releases its entry, format and source. status starts as
 * done or pending and becomes failed when an entry cannot be opened or read.
 */
package com.galdenor.cdisplay.imaging;

import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;

import app.data.CacheInputStream;
import app.data.EntryListener;

import com.galdenor.cdisplay.database.NetBufferAccess;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.io.SeekableReadOnlyByteChannel;
import com.github.junrar.rarfile.FileHeader;
import com.github.junrar.volume.Volume;
import com.github.junrar.volume.VolumeManager;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarFile;
import org.apache.commons.compress.archivers.tar.TarUtils;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * What libnative kept behind a handle: one open book (a zip/cbz, 7z/cb7, tar/cbt or rar/cbr
 * archive, or a folder of images) read from a local file descriptor or a NetBufferAccess, and the
 * one entry being streamed from it. MediaUtils' former native members work on these through their
 * handles, which are keys of a registry.
 */
final class NativeBook {

    /**
     * Handle 0 is never issued because the counter is incremented before use, so get and remove
     * treat 0 as no book.
     */
    private static final Map<Long, NativeBook> BOOKS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong();

    /** One file of the book: its name with '/' separators, its size and the format's own entry. */
    private static final class Item {
        final String name;
        final long size;
        /**
         * The library's entry object for zip, 7z and tar, the header index as an Integer for rar,
         * and the File for a folder. Each Format's open casts it back.
         */
        final Object ref;

        Item(String name, long size, Object ref) {
            this.name = name;
            this.size = size;
            this.ref = ref;
        }
    }

    /** A container format: lists its files and streams one of them. */
    private abstract static class Format implements Closeable {
        abstract List<Item> list() throws IOException;

        abstract InputStream open(Item item) throws IOException;
    }

    private final Format format;
    private final Closeable source;
    private final List<Item> items;
    /**
     * Volatile so that closeEntry on another thread can set it to null and read sees the change.
     */
    private volatile InputStream entry;
    /** CacheInputStream.STATUS_DONE, STATUS_PENDING (entries come over the network) or STATUS_FAILED. */
    volatile int status;

    private NativeBook(Format format, Closeable source, List<Item> items, int status) {
        this.format = format;
        this.source = source;
        this.items = items;
        this.status = status;
    }

    static NativeBook get(long handle) {
        return handle != 0 ? BOOKS.get(handle) : null;
    }

    static NativeBook remove(long handle) {
        return handle != 0 ? BOOKS.remove(handle) : null;
    }

    private static long register(NativeBook book) {
        // incrementAndGet starts at 1: the first book gets 1, the second 2.
        long handle = NEXT_HANDLE.incrementAndGet();
        BOOKS.put(handle, book);
        return handle;
    }

    /**
     * Opens the book behind a detached descriptor (fd, -1 for none) or a NetBufferAccess, hands
     * its handle to the stream and reports each image (name, size, 0, 0) when the stream is an
     * EntryListener. The descriptor or access is owned from here on. Returns 1, or 0 on failure.
     */
    static int open(int fd, NetBufferAccess access, CacheInputStream stream) {
        // A one-element array lets openDescriptor report which Closeable it ended up owning (the
        // descriptor, a spooled copy or a RandomAccessFile) while it returns the Format.
        Closeable[] source = new Closeable[1];
        Format format = null;
        int status = CacheInputStream.STATUS_DONE;
        try {
            if (access != null) {
                AccessChannel channel = new AccessChannel(access);
                source[0] = channel;
                format = openArchive(channel);
                // Set only once the archive has parsed. A network book reads its entries on
                // demand.
                status = CacheInputStream.STATUS_PENDING;
            } else if (fd >= 0) {
                format = openDescriptor(fd, source);
            }
        } catch (Exception e) {
            // Any failure leaves format null, so attach closes whatever source was already taken.
            format = null;
        }
        // With fd -1 and no access, format stays null and attach returns 0.
        return attach(format, source[0], status, stream);
    }

    /** Opens the image folder dir for the stream, as open does with a folder's descriptor. */
    static int openFolder(File dir, CacheInputStream stream) {
        try {
            return attach(new Folder(dir), null, CacheInputStream.STATUS_DONE, stream);
        } catch (FileNotFoundException e) {
            return 0;
        }
    }

    /** Makes the book of an opened format, hands it to the stream and reports its images. */
    private static int attach(Format format, Closeable source, int status, CacheInputStream stream) {
        // create lists the items, and a failed listing gives null here as well.
        NativeBook book = format != null ? create(format, source, status) : null;
        if (book == null) {
            // The source is closed on each failure, as open promises to own it.
            closeQuietly(source);
            return 0;
        }
        // The book is registered only once it is listed, so a failed open leaves nothing in the
        // registry.
        stream.attachNative(register(book));
        if (stream instanceof EntryListener) {
            EntryListener listener = (EntryListener) stream;
            for (Item item : book.items) {
                // Only images are reported, while items keeps every file, so openEntry can still
                // find any name.
                if (isPage(item.name)) {
                    // Width and height are passed as 0 because nothing has been decoded yet.
                    listener.addEntry(item.name, item.size, 0, 0);
                }
            }
        }
        return 1;
    }

    /** Opens the archive or image folder at path; 0 when it cannot be read. */
    static long openPath(String path) {
        File file = new File(path);
        try {
            if (file.isDirectory()) {
                // A folder has no source to own, hence null.
                NativeBook book = create(new Folder(file), null, CacheInputStream.STATUS_DONE);
                return book != null ? register(book) : 0;
            }
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            Format format;
            try {
                // When opening the archive fails, the file is closed here. Otherwise the
                // RandomAccessFile becomes the book's source and is closed with it.
                format = openArchive(raf.getChannel());
            } catch (IOException | RuntimeException e) {
                raf.close();
                return 0;
            }
            NativeBook book = create(format, raf, CacheInputStream.STATUS_DONE);
            return book != null ? register(book) : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    private static NativeBook create(Format format, Closeable source, int status) {
        try {
            return new NativeBook(format, source, format.list(), status);
        } catch (Exception e) {
            // Closes the format when listing fails. Closing the source is left to the caller.
            closeQuietly(format);
            return null;
        }
    }

    /** Images only; hidden files and macOS resource forks are left out. */
    private static boolean isPage(String name) {
        // For example, "vol1/.cover.jpg" gives ".cover.jpg" and is skipped, while "vol1/p01.jpg"
        // gives "p01.jpg", which stays if MediaUtils takes it as an image. A name without '/' is
        // used whole, since lastIndexOf returns -1.
        String last = name.substring(name.lastIndexOf('/') + 1);
        return !last.startsWith(".") && !name.contains("__MACOSX/") && MediaUtils.isImageFile(last);
    }

    /**
     * Starts streaming the entry called name. When several entries share the name, the one of
     * the given size wins.
     */
    synchronized boolean openEntry(long size, String name) {
        // The previous entry is closed first, so only one entry streams at a time.
        closeEntry();
        Item found = null;
        for (Item item : items) {
            // The first item with the name is taken, then replaced by a later one only when its
            // size matches exactly. For example, with two "a.jpg" of 10 and 20 bytes, size 20
            // picks the second and size 30 the first.
            if (item.name.equals(name) && (found == null || item.size == size)) {
                found = item;
            }
        }
        if (found == null) {
            return false;
        }
        try {
            entry = format.open(found);
            return true;
        } catch (Exception e) {
            // An entry that cannot be opened marks the whole book failed, not just this entry.
            status = CacheInputStream.STATUS_FAILED;
            return false;
        }
    }

    /** Ends the current entry; the book stays open. May be called from another thread. */
    void closeEntry() {
        // The field is read and cleared before the stream is closed, so a concurrent read sees
        // either null or an exception from the closed stream, which it treats as a cancel.
        InputStream current = entry;
        entry = null;
        if (current != null) {
            try {
                current.close();
            } catch (Exception e) {
                // Nothing to do: the entry is dropped either way.
            }
        }
    }

    int read() {
        byte[] single = new byte[1];
        // Masks the byte to 0..255, so a 0xff byte is not mistaken for the -1 that ends the
        // stream.
        return read(single, 0, 1) == 1 ? single[0] & 0xff : -1;
    }

    int read(byte[] buffer, int offset, int length) {
        // A local copy, so the stream read from and the one compared after an exception are the
        // same even if closeEntry runs meanwhile.
        InputStream current = entry;
        if (current == null) {
            // With no entry open, the result is the same as at the end of a stream.
            return -1;
        }
        try {
            return current.read(buffer, offset, length);
        } catch (Exception e) {
            // A read cut short by closeEntry is a cancel, not a failure.
            if (entry == current) {
                status = CacheInputStream.STATUS_FAILED;
            }
            return -1;
        }
    }

    /**
     * Synchronized with openEntry, so no entry can be opened while the format closes. The order is
     * entry, then format, then the source the format reads from.
     */
    synchronized void close() {
        closeEntry();
        closeQuietly(format);
        closeQuietly(source);
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // Nothing left to do with it.
            }
        }
    }

    private static ParcelFileDescriptor adopt(int fd) {
        try {
            // adoptFd takes ownership of fd, so closing the result closes the descriptor.
            return ParcelFileDescriptor.adoptFd(fd);
        } catch (Throwable e) {
            // Not a platform that can take over a raw descriptor (a JVM host).
            return null;
        }
    }

    /** Closes a detached descriptor. */
    static void closeDescriptor(int fd) {
        closeQuietly(adopt(fd));
    }

    /**
     * A folder descriptor is read through its path; a file descriptor through a channel on it (or
     * on /proc/self/fd where the descriptor cannot be adopted). A descriptor that cannot seek (a
     * pipe) is first copied to a file in the cache folder.
     */
    private static Format openDescriptor(int fd, Closeable[] source) throws IOException {
        // The /proc link reaches the same open file by path. It is used when the descriptor cannot
        // be adopted or fstat fails.
        File link = new File("/proc/self/fd/" + fd);
        ParcelFileDescriptor descriptor = adopt(fd);
        boolean directory;
        try {
            directory = descriptor != null
                    ? OsConstants.S_ISDIR(Os.fstat(descriptor.getFileDescriptor()).st_mode)
                    : link.isDirectory();
        } catch (Exception e) {
            directory = link.isDirectory();
        }
        if (directory) {
            // The canonical path resolves the link. readlink, where it works, gives the target
            // directly and takes precedence.
            String path = link.getCanonicalPath();
            try {
                String target = Os.readlink(link.getPath());
                if (target != null) {
                    path = target;
                }
            } catch (Throwable e) {
                // The canonical path stands.
            }
            // A folder is read by its path, so the descriptor is not needed and the source stays
            // null.
            closeQuietly(descriptor);
            return new Folder(new File(path));
        }
        FileChannel channel;
        if (descriptor != null) {
            // Recorded before the channel is made, so the descriptor is closed if opening the
            // archive fails.
            source[0] = descriptor;
            channel = new FileInputStream(descriptor.getFileDescriptor()).getChannel();
            try {
                // position(0) rewinds a descriptor that was already read and throws on one that
                // cannot seek. That case is copied to a file, the descriptor is closed and the
                // copy becomes the source.
                channel.position(0);
            } catch (IOException e) {
                RandomAccessFile copy = spool(new FileInputStream(descriptor.getFileDescriptor()));
                closeQuietly(descriptor);
                source[0] = copy;
                channel = copy.getChannel();
            }
        } else {
            // Without adoption the link's path is opened again, read-only.
            RandomAccessFile raf = new RandomAccessFile(link, "r");
            source[0] = raf;
            channel = raf.getChannel();
        }
        return openArchive(channel);
    }

    /** Copies a stream to an unlinked file in the cache folder, open for reading. */
    private static RandomAccessFile spool(InputStream in) throws IOException {
        // Uses the app's cache folder when MediaUtils has a context, and the JVM's temporary
        // folder otherwise.
        File dir = MediaUtils.appContext != null ? MediaUtils.appContext.getCacheDir()
                : new File(System.getProperty("java.io.tmpdir"));
        File file = File.createTempFile("book", ".tmp", dir);
        try {
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                int n;
                // Copies in 64 KiB blocks until read returns -1 at the end of the stream.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            return new RandomAccessFile(file, "r");
        } finally {
            // Deleted once opened, or on failure. On Android's Linux file system the open
            // RandomAccessFile keeps reading the unlinked data, and the space is freed when it
            // closes.
            file.delete();
        }
    }

    /** Picks the format from the first bytes: zip, 7z, rar or tar. */
    private static Format openArchive(SeekableByteChannel channel) throws IOException {
        // 512 bytes hold the tar header that is checked below. A shorter file leaves n below 512.
        ByteBuffer head = ByteBuffer.allocate(512);
        channel.position(0);
        // Loops because a channel read, above all over the network, can return fewer bytes than
        // asked.
        while (head.hasRemaining() && channel.read(head) > 0) {
            // Reads on until the buffer is full or the file ends.
        }
        byte[] h = head.array();
        int n = head.position();
        // Rewound so that the chosen format's reader starts at byte 0.
        channel.position(0);
        // Each test checks n first, so a short file cannot match on bytes the buffer never
        // received.
        if (n >= 4 && h[0] == 'P' && h[1] == 'K'
                && ((h[2] == 3 && h[3] == 4) || (h[2] == 5 && h[3] == 6) || (h[2] == 7 && h[3] == 8))) {
            return new Zip(channel);
        }
        if (n >= 6 && h[0] == '7' && h[1] == 'z' && (h[2] & 0xff) == 0xbc && (h[3] & 0xff) == 0xaf
                && h[4] == 0x27 && h[5] == 0x1c) {
            return new SevenZ(channel);
        }
        if (n >= 7 && h[0] == 'R' && h[1] == 'a' && h[2] == 'r' && h[3] == '!' && h[4] == 0x1a
                && h[5] == 0x07) {
            return new Rar(channel);
        }
        // Besides the library's own header test, a full 512-byte block whose header checksum
        // verifies is taken as tar.
        if (TarArchiveInputStream.matches(h, n) || (n == 512 && TarUtils.verifyCheckSum(h))) {
            return new Tar(channel);
        }
        // Callers turn this into a 0 result.
        throw new IOException("not an archive");
    }

    private static final class Zip extends Format {
        private final ZipFile zip;

        Zip(SeekableByteChannel channel) throws IOException {
            // ZipFile reads the central directory through the channel, which is why a seekable
            // channel is required.
            zip = ZipFile.builder().setSeekableByteChannel(channel).get();
        }

        @Override
        List<Item> list() {
            List<Item> items = new ArrayList<>();
            Enumeration<ZipArchiveEntry> entries = zip.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry entry = entries.nextElement();
                // Directory entries are dropped, so items holds files only.
                if (!entry.isDirectory()) {
                    items.add(new Item(entry.getName(), entry.getSize(), entry));
                }
            }
            return items;
        }

        @Override
        InputStream open(Item item) throws IOException {
            return zip.getInputStream((ZipArchiveEntry) item.ref);
        }

        @Override
        public void close() throws IOException {
            zip.close();
        }
    }

    private static final class SevenZ extends Format {
        private final SevenZFile file;

        SevenZ(SeekableByteChannel channel) throws IOException {
            file = SevenZFile.builder().setSeekableByteChannel(channel).get();
        }

        @Override
        List<Item> list() {
            List<Item> items = new ArrayList<>();
            for (SevenZArchiveEntry entry : file.getEntries()) {
                // Entries with no data stream are left out along with directories.
                if (!entry.isDirectory() && entry.hasStream()) {
                    items.add(new Item(entry.getName(), entry.getSize(), entry));
                }
            }
            return items;
        }

        @Override
        InputStream open(Item item) throws IOException {
            return file.getInputStream((SevenZArchiveEntry) item.ref);
        }

        @Override
        public void close() throws IOException {
            file.close();
        }
    }

    private static final class Tar extends Format {
        private final TarFile file;

        Tar(SeekableByteChannel channel) throws IOException {
            file = new TarFile(channel);
        }

        @Override
        List<Item> list() {
            List<Item> items = new ArrayList<>();
            for (TarArchiveEntry entry : file.getEntries()) {
                // isFile leaves out directories, links and other special entries.
                if (entry.isFile()) {
                    items.add(new Item(entry.getName(), entry.getSize(), entry));
                }
            }
            return items;
        }

        @Override
        InputStream open(Item item) throws IOException {
            return file.getInputStream((TarArchiveEntry) item.ref);
        }

        @Override
        public void close() throws IOException {
            file.close();
        }
    }

    /**
     * RAR through junrar. An entry is extracted whole into memory. In a solid archive each file
     * depends on the ones before it, so those are decoded first (from the start again when an
     * earlier file is asked for).
     */
    private static final class Rar extends Format {
        /**
         * Kept so that reopen can build a fresh Archive over the same channel.
         */
        private final SeekableByteChannel channel;
        private Archive archive;
        private List<FileHeader> headers;
        /** Index of the header a solid archive can decode next without starting over. */
        private int next;

        Rar(SeekableByteChannel channel) throws IOException {
            this.channel = channel;
            reopen();
        }

        private void reopen() throws IOException {
            // The length is read once per reopen and given to junrar as the single volume's
            // length.
            final long length = channel.size();
            VolumeManager volumes = new VolumeManager() {
                @Override
                public Volume nextVolume(final Archive archive, Volume last) {
                    // The book is a single volume, so there is never a next one after the first.
                    if (last != null) {
                        return null;
                    }
                    return new Volume() {
                        @Override
                        public SeekableReadOnlyByteChannel getChannel() {
                            // A new wrapper on each call, all sharing the one channel and its
                            // position.
                            return new RarChannel(channel);
                        }

                        @Override
                        public long getLength() {
                            return length;
                        }

                        @Override
                        public Archive getArchive() {
                            return archive;
                        }
                    };
                }
            };
            // Rewound because earlier extraction left the position elsewhere.
            channel.position(0);
            try {
                archive = new Archive(volumes, null, null);
            } catch (RarException e) {
                throw new IOException(e);
            }
            headers = archive.getFileHeaders();
            // A fresh Archive decodes from the first header again.
            next = 0;
        }

        @Override
        List<Item> list() {
            List<Item> items = new ArrayList<>();
            for (int i = 0; i < headers.size(); i++) {
                FileHeader header = headers.get(i);
                if (!header.isDirectory()) {
                    // The ref is an index into headers rather than a header object, so it stays
                    // valid after reopen builds new headers. Backslashes become '/' to match the
                    // other formats.
                    items.add(new Item(header.getFileName().replace('\\', '/'), header.getFullUnpackSize(), i));
                }
            }
            return items;
        }

        @Override
        InputStream open(Item item) throws IOException {
            int index = (Integer) item.ref;
            // The starting capacity is the unpacked size clamped to 0..1<<26 bytes (64 MiB), which
            // keeps the int cast in range. A larger entry still fits because the buffer grows.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(0, Math.min(item.size, 1 << 26)));
            try {
                if (archive.getMainHeader().isSolid()) {
                    // For example, with next at 3, asking for index 5 decodes 3 and 4 into
                    // discard, then 5, and next becomes 6. Asking for index 2 after that reopens,
                    // decodes 0 and 1, then 2.
                    if (index < next) {
                        archive.close();
                        reopen();
                    }
                    OutputStream discard = new OutputStream() {
                        @Override
                        public void write(int b) {
                        }

                        @Override
                        public void write(byte[] b, int off, int len) {
                        }
                    };
                    // Skipped files still pass through the decoder so that its state is right when
                    // index is reached.
                    while (next < index) {
                        FileHeader header = headers.get(next++);
                        if (!header.isDirectory()) {
                            archive.extractFile(header, discard);
                        }
                    }
                }
                archive.extractFile(headers.get(index), out);
                // Also set for archives that are not solid, where nothing reads it.
                next = index + 1;
            } catch (RarException e) {
                throw new IOException(e);
            }
            // The whole entry is in memory before any byte is returned.
            return new ByteArrayInputStream(out.toByteArray());
        }

        @Override
        public void close() throws IOException {
            archive.close();
            // The archive first, then the channel it reads through, because RarChannel's close
            // does nothing.
            channel.close();
        }
    }

    /** junrar's view of the book's channel; closing it is left to the book. */
    private static final class RarChannel implements SeekableReadOnlyByteChannel {
        private final SeekableByteChannel channel;

        RarChannel(SeekableByteChannel channel) {
            this.channel = channel;
        }

        @Override
        public long getPosition() throws IOException {
            return channel.position();
        }

        @Override
        public void setPosition(long pos) throws IOException {
            channel.position(pos);
        }

        @Override
        public int read() throws IOException {
            byte[] single = new byte[1];
            return read(single, 0, 1) == 1 ? single[0] & 0xff : -1;
        }

        @Override
        public int read(byte[] buffer, int off, int count) throws IOException {
            // Reads through the shared channel and may return fewer than count bytes, or -1 at the
            // end.
            return channel.read(ByteBuffer.wrap(buffer, off, count));
        }

        @Override
        public int readFully(byte[] buffer, int count) throws IOException {
            int done = 0;
            while (done < count) {
                // n <= 0 includes -1 at the end, so a truncated archive throws EOFException
                // instead of returning a partial count.
                int n = read(buffer, done, count - done);
                if (n <= 0) {
                    throw new EOFException();
                }
                done += n;
            }
            return count;
        }

        @Override
        public void close() {
        }
    }

    /** The image files directly inside a folder. */
    private static final class Folder extends Format {
        private final File dir;

        Folder(File dir) throws FileNotFoundException {
            // A missing path or a plain file fails here, which openFolder turns into 0.
            if (!dir.isDirectory()) {
                throw new FileNotFoundException(dir.getPath());
            }
            this.dir = dir;
        }

        @Override
        List<Item> list() {
            List<Item> items = new ArrayList<>();
            // listFiles gives null on an I/O error or an unreadable folder, and the book is then
            // empty.
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Subfolders are not entered; only files directly in dir are listed.
                    if (file.isFile()) {
                        items.add(new Item(file.getName(), file.length(), file));
                    }
                }
            }
            return items;
        }

        @Override
        InputStream open(Item item) throws IOException {
            return new FileInputStream((File) item.ref);
        }

        @Override
        public void close() {
        }
    }

    /** Random access over the network as a read-only channel. */
    private static final class AccessChannel implements SeekableByteChannel {
        private final NetBufferAccess access;
        private long position;
        /**
         * -1 means not asked yet. size() then fetches it once by seeking to the end.
         */
        private long size = -1;
        private boolean open = true;

        AccessChannel(NetBufferAccess access) {
            this.access = access;
        }

        @Override
        public synchronized int read(ByteBuffer dst) throws IOException {
            // An empty buffer returns 0 without any network call.
            if (!dst.hasRemaining()) {
                return 0;
            }
            // Seeks before every read because the position field is what counts: position(long)
            // only sets the field, and size() moves the access to the end.
            access.seek(position, 0);
            int n;
            if (dst.hasArray()) {
                // Reads straight into a heap buffer's backing array, at its current slot.
                n = access.read(dst.array(), dst.arrayOffset() + dst.position(), dst.remaining());
                if (n > 0) {
                    dst.position(dst.position() + n);
                }
            } else {
                // Other buffers go through a temporary array of at most 64 KiB, so one call may
                // fill only part of dst.
                byte[] buffer = new byte[Math.min(dst.remaining(), 65536)];
                n = access.read(buffer, 0, buffer.length);
                if (n > 0) {
                    dst.put(buffer, 0, n);
                }
            }
            if (n > 0) {
                // Only positive counts move the position. The -1 at the end leaves it where it is.
                position += n;
            }
            return n;
        }

        @Override
        public int write(ByteBuffer src) {
            // The channel is read-only, so writing and truncating throw.
            throw new NonWritableChannelException();
        }

        @Override
        public synchronized long position() {
            return position;
        }

        @Override
        public synchronized SeekableByteChannel position(long newPosition) {
            position = newPosition;
            return this;
        }

        @Override
        public synchronized long size() throws IOException {
            if (size < 0) {
                // Seeking to the end (whence 2) returns the file's length.
                size = access.seek(0, 2);
            }
            return size;
        }

        @Override
        public SeekableByteChannel truncate(long newSize) {
            throw new NonWritableChannelException();
        }

        @Override
        public synchronized boolean isOpen() {
            return open;
        }

        @Override
        public synchronized void close() throws IOException {
            // A second close does not close the access again.
            if (open) {
                open = false;
                access.close();
            }
        }
    }
}
