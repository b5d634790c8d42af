/*
 * Reads the stream once, front to back, checking the RIFF header, the WEBP form type and a 10-byte
 * VP8X chunk with the animation flag before walking the remaining chunks. An ICCP chunk and then
 * one ANIM chunk are kept in memory. Each later ANMF chunk is wrapped with them, a rewritten RIFF
 * header and the original VP8X chunk into a fresh byte array, which goes to FrameCallback with the
 * frame's duration and flags. Other chunks are skipped, and the little-endian helpers and
 * readFully/skipFully serve this walk. The stream is never closed here.
 */
package app.media;

import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;

/**
 * Splits an animated WebP stream into standalone single-frame WebP images.
 */
public abstract class WebpFrameExtractor {
    /**
     * Four-byte tags compared with matchesAt at fixed offsets in the header and chunk buffers.
     */
    private static final byte[] riffTag = new byte[] {'R', 'I', 'F', 'F'};
    private static final byte[] webpTag = new byte[] {'W', 'E', 'B', 'P'};
    private static final byte[] iccpTag = new byte[] {'I', 'C', 'C', 'P'};
    private static final byte[] vp8xTag = new byte[] {'V', 'P', '8', 'X'};
    private static final byte[] animTag = new byte[] {'A', 'N', 'I', 'M'};
    private static final byte[] anmfTag = new byte[] {'A', 'N', 'M', 'F'};
    
    /**
     * Called once per ANMF chunk in stream order, with frameNumber counting from 0. bgColor and
     * hasAlpha are the same for every frame of one stream.
     */
    public interface FrameCallback {
        void onFrame(byte[] singleFrame, int frameNumber, int duration, int bgColor, boolean hasAlpha, boolean dispose, boolean noBlend);
    }
    
    /**
     * RIFF chunk contents are padded to even size, so 7 becomes 8 and 8 stays 8.
     */
    private static int padToEven(int i) {
        return i + (i % 2);
    }
    
    /**
     * Reads pattern.length bytes from pos without bounds checks; the calls here use fixed offsets
     * within 8- or 12-byte buffers.
     */
    private static boolean matchesAt(byte[] pattern, byte[] array, int pos) {
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i] != array[pos + i]) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Little-endian 24-bit value, so the result lies in 0..16777215; bytes 0x10 0x27 0x00 give
     * 10000.
     */
    private static int readUInt24(byte[] data, int pos) {
        return (int)((readInt24(data, pos) & 0xffffffffL));
    }
    
    private static int readInt24(byte[] data, int pos) {
        int int24 = 0;
        int24 |= (data[pos + 2] & 0xff) << 16;
        int24 |= (data[pos + 1] & 0xff) << 8;
        int24 |= (data[pos] & 0xff); 
        return int24;
    }
    
    private static long readUInt32(byte[] data, int pos) {
        return (readInt32(data, pos) & 0xffffffffL);
    }
    
    /**
     * Little-endian: bytes 0x0A 0x00 0x00 0x00 give 10. readUInt32 widens to long so lengths above
     * 2^31-1 stay positive.
     */
    private static int readInt32(byte[] data, int pos) {
        int int32 = 0;
        int32 |= (data[pos + 3] & 0xff) << 24;
        int32 |= (data[pos + 2] & 0xff) << 16;
        int32 |= (data[pos + 1] & 0xff) << 8;
        int32 |= (data[pos] & 0xff);
        return int32;
    }

    /**
     * Lowest byte first, mirroring readInt32; writeUInt32 keeps only the low 32 bits of its long.
     */
    private static void writeInt32(byte[] data, int pos, int value) {
        data[pos] = (byte)((value >>>  0) & 0xff);
        data[pos + 1] = (byte)((value >>>  8) & 0xff);
        data[pos + 2] = (byte)((value >>> 16) & 0xff);
        data[pos + 3] = (byte)((value >>> 24) & 0xff);
    }
    
    private static void writeUInt32(byte[] data, int pos, long value) {
        writeInt32(data, pos, (int)value);
    }
    
    /**
     * Reads until len bytes are in or the stream ends, as streams may hand out fewer bytes per
     * read. Returns the count read.
     */
    private static int readFully(InputStream stream, byte[] b, int off, int len) throws IOException {
        int done = 0;
        while (done < len) {
            int n = stream.read(b, off + done, len - done);
            if (n < 0) {
                break;
            }
            done += n;
        }
        return done;
    }

    /**
     * Skips n bytes, reading a byte where skip makes no progress. Returns the count skipped.
     */
    private static long skipFully(InputStream stream, long n) throws IOException {
        long done = 0;
        while (done < n) {
            long k = stream.skip(n - done);
            if (k <= 0) {
                if (stream.read() < 0) {
                    break;
                }
                k = 1;
            }
            done += k;
        }
        return done;
    }

    /**
     * Returns true only if at least one frame reached the callback. A stream that ends early
     * counts as malformed input and returns false.
     */
    public static boolean decodeFrames(InputStream stream, FrameCallback callback) throws IOException {
        // Holds "RIFF", the RIFF payload length and "WEBP". Bytes 4..7 are overwritten per frame,
        // and the whole array becomes the start of each frame file.
        byte[] header = new byte[12];
        if (readFully(stream, header, 0, 12) == 12 && matchesAt(riffTag, header, 0)) {
            long fileLength = readUInt32(header, riffTag.length);
            if (fileLength > 0L) {
                if (matchesAt(webpTag, header, riffTag.length + 4)) {
                    byte[] chunk = new byte[8];
                    // The first chunk must be VP8X with exactly 10 data bytes.
                    if (readFully(stream, chunk, 0, 8) == 8 && matchesAt(vp8xTag, chunk, 0) && (int)readUInt32(chunk, vp8xTag.length) == 10) {
                        byte[] vp8xData = new byte[10];
                        if (readFully(stream, vp8xData, 0, 10) == 10) {
                            byte[] aphaBuf = null;
                            // remain counts RIFF payload bytes not yet read: fileLength minus
                            // "WEBP" (4), the VP8X header (8) and its data (10). A fileLength of
                            // 1000 leaves 978 bytes for the following chunks.
                            long remain = fileLength - 4 - 8 - 10;
                            int bgColor = 0;
                            int frameNumber = 0;
                            // The 0x10 bit of the VP8X flags byte is the container's alpha flag.
                            boolean hasAlpha = (vp8xData[0] & 0b00010000) != 0;
                            // only animated images are handled
                            if ((vp8xData[0] & 0b00000010) != 0) {
                                byte[] iccpBuf = null;
                                // Each pass reads an 8-byte chunk header, then consumes the padded
                                // content, so remain drops by 8 plus the padded length; a pad byte
                                // one past remain makes it negative and ends the loop.
                                while (remain > 0) {
                                    if (readFully(stream, chunk, 0, chunk.length) != chunk.length) {
                                        return false;
                                    }
                                    remain -= chunk.length;
                                    long chunkLength = readUInt32(chunk, 4);
                                    // The unpadded length must fit within remain and an int, so
                                    // the casts and array sizes below stay in range.
                                    if (chunkLength > remain || chunkLength >= Integer.MAX_VALUE) {
                                        return false;
                                    }
                                    int contentLength = (int)chunkLength;
                                    if (matchesAt(anmfTag, chunk, 0)) {
                                        // The kept ANIM chunk is copied into every frame file, so
                                        // it must come before any ANMF.
                                        if (aphaBuf == null) {
                                            return false;
                                        }
                                        // 16 bytes is the fixed ANMF frame header: X and Y offset,
                                        // width and height minus one, and duration, 3 bytes each,
                                        // then a flags byte.
                                        if (contentLength < 16) {
                                            return false;
                                        }
                                        // RIFF payload of a standalone file holding this frame
                                        long riffLength = (long)webpTag.length
                                            + vp8xTag.length + 4 + vp8xData.length
                                            + (iccpBuf == null ? 0 : iccpBuf.length)
                                            + aphaBuf.length
                                            + chunk.length + contentLength;
                                        // The sum above uses the unpadded content length. With no
                                        // ICCP, a 14-byte ANIM chunk and a 101-byte frame, it is
                                        // 4+4+4+10+14+8+101 = 145. The buffer is then
                                        // padToEven(145 + 8) = 154, which fits 52 header bytes
                                        // plus 102 padded content bytes.
                                        if (riffLength + 8 >= Integer.MAX_VALUE) {
                                            return false;
                                        }
                                        byte[] buf = new byte[padToEven((int)riffLength + 8)];
                                        int bufPos = 0;
                                        // The written RIFF size is the unpadded payload length,
                                        // and it replaces the value left in the shared header by
                                        // the stream or the previous frame.
                                        writeUInt32(header, 4, riffLength);
                                        System.arraycopy(header, 0, buf, bufPos, header.length);
                                        bufPos += header.length;
                                        System.arraycopy(vp8xTag, 0, buf, bufPos, vp8xTag.length);
                                        bufPos += vp8xTag.length;
                                        writeUInt32(buf, bufPos, vp8xData.length);
                                        bufPos += 4;
                                        System.arraycopy(vp8xData, 0, buf, bufPos, vp8xData.length);
                                        bufPos += vp8xData.length;
                                        // Padding comes after the size sum, so the read below also
                                        // consumes the pad byte into the buffer's last slot.
                                        contentLength = padToEven(contentLength);
                                        if (iccpBuf != null) {
                                            System.arraycopy(iccpBuf, 0, buf, bufPos, iccpBuf.length);
                                            bufPos += iccpBuf.length;
                                        }
                                        System.arraycopy(aphaBuf, 0, buf, bufPos, aphaBuf.length);
                                        bufPos += aphaBuf.length;
                                        System.arraycopy(chunk, 0, buf, bufPos, chunk.length);
                                        bufPos += chunk.length;
                                        // Content is read straight into the frame buffer after the
                                        // copied ANMF chunk header, so bufPos marks the start of
                                        // the ANMF payload.
                                        if (readFully(stream, buf, bufPos, contentLength) != contentLength) {
                                            return false;
                                        }
                                        // Duration sits at payload offset 12 and flags at 15,
                                        // after the four 24-bit position and size fields. Bit 0x02
                                        // means do not blend and bit 0x01 means dispose to
                                        // background.
                                        int duration = readUInt24(buf, bufPos + 12);
                                        int flags = buf[bufPos + 12 + 3] & 0xff;
                                        boolean noBlend = (flags & 0b00000010) != 0;
                                        boolean dispose = (flags & 0b00000001) != 0;
                                        // buf is allocated anew for each frame, so one callback's
                                        // array is not overwritten by the next frame.
                                        callback.onFrame(buf, frameNumber, duration, bgColor, hasAlpha, dispose, noBlend);
                                        frameNumber++;
                                    } else if (matchesAt(animTag, chunk, 0)) {
                                        // ANIM is accepted once, with at least 6 bytes: a 4-byte
                                        // background color and a 2-byte loop count.
                                        if (aphaBuf != null) {
                                            return false;
                                        }
                                        if (contentLength < 6) {
                                            return false;
                                        }
                                        contentLength = padToEven(contentLength);
                                        aphaBuf = new byte[chunk.length + contentLength];
                                        System.arraycopy(chunk, 0, aphaBuf, 0, chunk.length);
                                        if (readFully(stream, aphaBuf, chunk.length, contentLength) != contentLength) {
                                            return false;
                                        }
                                        // The background color is stored blue, green, red, alpha
                                        // at offsets 8..11, after the 8-byte chunk header, and is
                                        // reordered into Color.argb's alpha, red, green, blue.
                                        bgColor = Color.argb(aphaBuf[7 + 4] & 0xff, aphaBuf[6 + 4] & 0xff, aphaBuf[5 + 4] & 0xff, aphaBuf[4 + 4] & 0xff);
                                    } else if (matchesAt(iccpTag, chunk, 0)) {
                                        // ICCP is accepted only once and only before ANIM,
                                        // matching its place between VP8X and ANIM in each frame
                                        // file.
                                        if (iccpBuf != null) {
                                            return false;
                                        } else if (aphaBuf != null) {
                                            return false;
                                        }
                                        contentLength = padToEven(contentLength);
                                        iccpBuf = new byte[chunk.length + contentLength];
                                        System.arraycopy(chunk, 0, iccpBuf, 0, chunk.length);
                                        if (readFully(stream, iccpBuf, chunk.length, contentLength) != contentLength) {
                                            return false;
                                        }
                                     } else {
                                        // Any other chunk is skipped, pad byte included.
                                        contentLength = padToEven(contentLength);
                                        if (skipFully(stream, contentLength) != contentLength) {
                                            return false;
                                        }
                                    }
                                    remain -= contentLength;
                                }
                                // After the declared payload is consumed, a stream with no frames
                                // gives false, just as any failed check above does.
                                return frameNumber > 0;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
}
