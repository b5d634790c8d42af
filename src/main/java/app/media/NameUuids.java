package app.media;

import app.comics.UriUtils;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

/**
 * Generates name-based UUIDs from a namespace UUID and a name.
 */

public abstract class NameUuids {

    public static final UUID NAMESPACE_A = new UUID(7757371264673321425L, -9172705715073830712L);
    public static final UUID NAMESPACE_B = new UUID(7757371268968288721L, -9172705715073830712L);
    public static final UUID NAMESPACE_C = new UUID(7757371273263256017L, -9172705715073830712L);
    public static final UUID NAMESPACE_D = new UUID(7757371281853190609L, -9172705715073830712L);

    /**
     * The same namespace and name always give the same UUID, built from SHA-1 as version 5.
     */
    public static UUID fromName(UUID namespace, String name) {
        return generateNameUuid(namespace, name, "SHA-1", 5);
    }


    /**
     * A null namespace hashes the name alone. Only the first 16 of the digest bytes are used.
     */
    private static UUID generateNameUuid(UUID namespace, String instringName, String algorithm, int version) {
        try {
            //get the digest algorithm
            MessageDigest hasher = MessageDigest.getInstance(algorithm);

            // The namespace is fed big-endian, most significant long first, ahead of the name
            // bytes.
            if (namespace != null) {
                //get the two long values of msb and lsb (8 bytes each = 16 bytes)
                byte[] msb = toBytes(namespace.getMostSignificantBits());
                byte[] lsb = toBytes(namespace.getLeastSignificantBits());

                //(de)serialize the namespace to feed it to the hasher
                hasher.update(msb); //8 bytes
                hasher.update(lsb); //8 bytes
            }

            //serialize the name as UTF-8 and hash it
            byte[] strBytes = instringName.getBytes(StandardCharsets.UTF_8);
            byte[] NAME = hasher.digest(strBytes);

            //split the first 16 bytes of the digest into msb and lsb
            byte[] msb = Arrays.copyOfRange(NAME, 0, 8);
            byte[] lsb = Arrays.copyOfRange(NAME, 8, 16);

            //build msb as long (first 8 bytes, big-endian)
            long msb_x;
            //build lsb as long (next 8 bytes, big-endian)
            long lsb_x;

            msb_x = readBits(msb, 0, 8);
            lsb_x = readBits(lsb, 0, 8);

            // The version sits in bits 12 to 15 of the high long. For version 5 those bits become
            // 0x5000.
            final long mask_msb_version = 0xF000L;
            // clear version, leaving the bytes where they are for the moment
            msb_x &= ~mask_msb_version;

            // add version, with the version number at the end
            msb_x |= (long)((version & 0xF) << 12);

            // Subtracting one gives 0x3FFFFFFFFFFFFFFF, which clears the top two bits.
            final long mask_lsb_variant = 0x4000000000000000L;
            // clear the two variant bits
            lsb_x &= (mask_lsb_variant - 1);

            // set the variant bits to 0b10
            long msbVariantBits = 0x2L;
            // 0x2L << 62 is 0x8000000000000000, which sets the top two bits to binary 10.
            lsb_x |= msbVariantBits << 62;

            return new UUID(msb_x, lsb_x);

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Message digest algorithm not supported.");
        }
    }


    /**
     * Long (64 bits) to array of 8 bytes. Big-endian
     */
    private static byte[] toBytes(long number) {
        byte[] bytes = new byte[8];
        bytes[0] = (byte) (number >>> 56);
        bytes[1] = (byte) (number >>> 48);
        bytes[2] = (byte) (number >>> 40);
        bytes[3] = (byte) (number >>> 32);
        bytes[4] = (byte) (number >>> 24);
        bytes[5] = (byte) (number >>> 16);
        bytes[6] = (byte) (number >>> 8);
        bytes[7] = (byte) number;
        return bytes;
    }

    /**
     * Reads array[fromPos..toPos) as a big-endian unsigned value. Masking with 0xFF stops negative
     * bytes from sign-extending.
     */
    private static long readBits(byte[] array, int fromPos, int toPos) {
        long res = 0;
        for (int i = fromPos; i < toPos; ++i) {
            res = (res << 8) | (array[i] & 0xFF);
        }
        return res;
    }


    /**
     * The URI is normalized first, so URIs that normalize alike map to the same UUID.
     * pdfIgnorePage is passed on to the normalization.
     */
    public static UUID fromUri(Uri uri, boolean pdfIgnorePage) {
        return NameUuids.fromName(NAMESPACE_B, UriUtils.buildUriString(uri, pdfIgnorePage, false, false));
    }


}
