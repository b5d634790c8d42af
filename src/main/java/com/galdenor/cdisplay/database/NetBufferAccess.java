package com.galdenor.cdisplay.database;

import java.io.IOException;

/**
 * Random access to a remote file, read by the archive decoder. NetFileEntry's SmbRandomAccess
 * (jcifs) and Smb2File (smbj) implement it.
 */
public interface NetBufferAccess {

    /**
     * Moves the read position. whence is 0 (from the start), 1 (from the current position) or 2
     * (from the end). Returns the new position.
     */
    long seek(long offset, int whence) throws IOException;

    /** Reads up to length bytes at the current position; -1 at the end. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;
}
