/*
 * The constructor walks JPEG segments from the stream until it reaches an APP1 Exif segment.
 * readTiff then scans the first IFD for tag 0x0112 and stores that tag's value. number decodes
 * big- or little-endian integers for both steps. Any other structure leaves the default, and
 * stream read errors propagate as IOException.
 */
package com.belribex.template;

import android.media.ExifInterface;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the orientation tag from a JPEG's EXIF block at the start of a stream (any Android
 * version). A stream without one reads as ORIENTATION_NORMAL.
 */
public final class ExifReader {

    private int orientation = ExifInterface.ORIENTATION_NORMAL;

    public ExifReader(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // Without the start-of-image marker the stream is not treated as JPEG and the default
        // stays.
        if (in.readUnsignedShort() != 0xFFD8) {
            return;
        }
        while (true) {
            int marker = in.readUnsignedShort();
            // Stops at a non-marker value, at start of scan (image data follows) or at end of
            // image.
            if ((marker & 0xFF00) != 0xFF00 || marker == 0xFFDA || marker == 0xFFD9) {
                return;
            }
            // The stored length counts its own two bytes; 0x0010 leaves 14 bytes of payload.
            int length = in.readUnsignedShort() - 2;
            if (length < 0) {
                return;
            }
            byte[] segment = new byte[length];
            in.readFully(segment);
            // The payload starts with "Exif" and two more bytes, so the TIFF header begins at
            // offset 6.
            if (marker == 0xFFE1 && length > 14 && new String(segment, 0, 4, "US-ASCII").equals("Exif")) {
                readTiff(segment, 6);
                return;
            }
        }
    }

    private void readTiff(byte[] b, int start) {
        // 'I' marks little-endian; any other byte is read as big-endian.
        boolean little = b[start] == 'I';
        // The 4 bytes after byte order and magic give the IFD offset relative to the TIFF header
        // start.
        int ifd = start + number(b, start + 4, 4, little);
        // An offset outside the segment, including one that overflowed to negative, ends the scan.
        if (ifd < start || ifd + 2 > b.length) {
            return;
        }
        int count = number(b, ifd, 2, little);
        for (int i = 0; i < count; i++) {
            // Each entry is 12 bytes: tag 2, type 2, count 4, value 4; a short value sits in the
            // first two value bytes.
            int entry = ifd + 2 + i * 12;
            if (entry + 12 > b.length) {
                return;
            }
            if (number(b, entry, 2, little) == 0x0112) {
                orientation = number(b, entry + 8, 2, little);
                return;
            }
        }
    }

    private static int number(byte[] b, int offset, int size, boolean little) {
        int value = 0;
        for (int i = 0; i < size; i++) {
            // Little-endian walks bytes from the end: bytes 06 00 read as 6, while big-endian
            // reads them as 0x0600.
            int v = b[offset + (little ? size - 1 - i : i)] & 0xFF;
            value = (value << 8) | v;
        }
        return value;
    }

    public int getOrientation() {
        return orientation;
    }
}
