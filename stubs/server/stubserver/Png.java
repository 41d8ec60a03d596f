/*
 * Part of the replacement for the app's unreachable API server, for the tests and the start example: the
 * plain pictures it serves under /pict/{density}/{name}.png in place of the pharmacy logos and social icons.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** Writes a small square PNG: one colour with a darker frame. */
final class Png {

    private Png() {
    }

    /** Side in pixels for a density folder of ImageController, or 0 for an unknown folder. */
    static int sizeFor(String folder) {
        if (folder.equals("mdpi")) return 32;
        if (folder.equals("hdpi")) return 48;
        if (folder.equals("xhdpi")) return 64;
        if (folder.equals("xxhdpi")) return 96;
        return 0;
    }

    static byte[] square(int size, int seed) {
        int r = 64 + (seed & 0x7f);
        int g = 64 + ((seed >> 8) & 0x7f);
        int b = 64 + ((seed >> 16) & 0x7f);
        byte[] raw = new byte[size * (1 + 3 * size)];
        int at = 0;
        for (int y = 0; y < size; y++) {
            raw[at++] = 0;
            for (int x = 0; x < size; x++) {
                boolean frame = x < 2 || y < 2 || x >= size - 2 || y >= size - 2;
                raw[at++] = (byte) (frame ? r / 2 : r);
                raw[at++] = (byte) (frame ? g / 2 : g);
                raw[at++] = (byte) (frame ? b / 2 : b);
            }
        }
        try {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(zipped);
            z.write(raw);
            z.close();

            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(size);
            h.writeInt(size);
            h.write(new byte[]{8, 2, 0, 0, 0});

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(d, "IHDR", header.toByteArray());
            chunk(d, "IDAT", zipped.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
