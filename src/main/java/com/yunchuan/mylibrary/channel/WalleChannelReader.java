/*
 * Finds the install channel by reading the APK file itself. getChannel resolves it once and caches
 * it. read finds the ZIP end record, uses the central directory offset it holds to check for the
 * APK signing block just before the directory, then walks the block's id-value pairs for the
 * channel entry. Any missing piece, empty value or exception gives DEFAULT_CHANNEL.
 */
package com.yunchuan.mylibrary.channel;

import android.content.Context;

import org.json.JSONObject;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads the market channel that Walle writes into the APK signing block (id 0x71777777, a JSON
 * object with "channel"). A package without one reads as the plain default.
 */
public final class WalleChannelReader {
    public static final String DEFAULT_CHANNEL = "official";
    private static final int CHANNEL_BLOCK_ID = 0x71777777;
    /**
     * Cached after the first call, so later calls never touch the file again.
     */
    private static String channel;

    private WalleChannelReader() {
    }

    /**
     * synchronized, so concurrent first callers cannot both read the file and race on the cache.
     */
    public static synchronized String getChannel(Context context) {
        if (channel == null) {
            String found = null;
            try {
                found = read(context.getApplicationInfo().sourceDir);
            } catch (Exception ignored) {
            }
            // An empty value, such as from optString when the JSON has no "channel" key, also
            // falls back to the default. The result is never null.
            channel = found == null || found.isEmpty() ? DEFAULT_CHANNEL : found;
        }
        return channel;
    }

    private static String read(String apk) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            long length = file.length();
            // The ZIP end record is 22 bytes plus a comment of up to 0xffff bytes, so the record
            // must start within this tail. For a 1 MB APK that is 65557 bytes.
            int tail = (int) Math.min(length, 0xffff + 22);
            ByteBuffer end = bytes(file, length - tail, tail);
            // Scans backward from the last position where a 22-byte record fits, so the record
            // closest to the end is found first.
            for (int i = tail - 22; i >= 0; i--) {
                if (end.getInt(i) != 0x06054b50) continue;
                // Offset 16 of the end record holds the central directory's start, unsigned; the
                // mask keeps values above 2^31 positive.
                long directory = end.getInt(i + 16) & 0xffffffffL;
                // The 24 bytes before the directory are the signing block's trailing size (8
                // bytes) and its 16-byte magic.
                ByteBuffer footer = bytes(file, directory - 24, 24);
                if (!"APK Sig Block 42".equals(new String(footer.array(), 8, 16, StandardCharsets.US_ASCII))) return null;
                long size = footer.getLong(0);
                // The block starts size + 8 bytes before the directory. Reading size - 16 bytes
                // covers the leading size field and every pair, and stops before the trailing size
                // and magic.
                ByteBuffer block = bytes(file, directory - size - 8, (int) size - 16);
                // Skips the leading 8-byte size field, so reading starts at the first pair.
                block.position(8);
                // Each pair is an 8-byte length, then a 4-byte id, then a value of length - 4
                // bytes. At least 12 bytes are needed to read the next header.
                while (block.remaining() >= 12) {
                    long pairLength = block.getLong();
                    int id = block.getInt();
                    byte[] value = new byte[(int) pairLength - 4];
                    block.get(value);
                    if (id == CHANNEL_BLOCK_ID) {
                        // The value of the matching pair is parsed as UTF-8 JSON.
                        return new JSONObject(new String(value, StandardCharsets.UTF_8)).optString("channel");
                    }
                }
                return null;
            }
            return null;
        }
    }

    private static ByteBuffer bytes(RandomAccessFile file, long offset, int count) throws Exception {
        byte[] data = new byte[count];
        file.seek(offset);
        file.readFully(data);
        // ZIP and signing-block numbers are little-endian, so every getInt and getLong on these
        // buffers reads in that order.
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }
}
