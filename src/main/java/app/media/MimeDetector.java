package app.media;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

// Poor-man's libmagic

public abstract class MimeDetector {

    public static boolean isPdf(InputStream readStream) throws IOException {
        return "application/pdf".equals(detectMimeType(readStream));
    }


    /**
     * Reads the first 12 bytes (as many reads as it takes) and checks the PDF, GIF and WebP
     * signatures. A stream shorter than 12 bytes gives null. The stream is left advanced, not
     * rewound.
     */
    public static String detectMimeType(InputStream readStream) throws IOException {
        byte[] bytes = new byte[12];
        int bytesRead = 0;
        int n;
        while (bytesRead < 12 && (n = readStream.read(bytes, bytesRead, 12 - bytesRead)) >= 0) {
            bytesRead += n;
        }
        if (bytesRead == 12) {
            if (bytes[0] == '%' && bytes[1] == 'P' && bytes[2] == 'D' && bytes[3] == 'F' && bytes[4] == '-') {
                return "application/pdf"; // Adobe PDF
            }
            else if (bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == '8' &&
                    (bytes[4] == '7' || bytes[4] == '9') && bytes[5] == 'a') {
                return "image/gif"; // GIF
            }
            else if (bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F' &&
            bytes[8] == 'W' && bytes[9] == 'E' && bytes[10] == 'B' && bytes[11] == 'P') {
                // For WebP only the RIFF tag and the "WEBP" tag at offset 8 are checked. Bytes 4
                // to 7 may hold anything.
                return "image/webp"; // WebP
            }
        }

        // Returning null indicates that we were unable to read the stream or we unable to determine the mimetype
        return null;
    }


    public static boolean isPdfFile(String filePath) throws IOException {
        try (FileInputStream is = new FileInputStream(filePath)) {
            return "application/pdf".equals(detectMimeType(is));
        }
    }

}
