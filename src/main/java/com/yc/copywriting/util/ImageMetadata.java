/*
 * Encodes a bitmap as JPEG or PNG. When the credit string parses as a SourceCredit, it also embeds
 * that string as metadata in the encoded file; otherwise the bitmap is compressed straight to the
 * output. The credited path encodes into memory first so the bytes can be split and the metadata
 * spliced in.
 */
package com.yc.copywriting.util;

import android.graphics.Bitmap;

import com.yc.copywriting.feature.SourceCredit;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public final class ImageMetadata {
    private ImageMetadata() {
    }

    public static boolean write(Bitmap bitmap, OutputStream output, String credit) throws IOException {
        // A credit that does not parse adds nothing, so the output is the plain JPEG at quality
        // 95.
        if (SourceCredit.parse(credit) == null)
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output);
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, encoded)) return false;
        byte[] image = encoded.toByteArray();
        byte[] payload = credit.getBytes(StandardCharsets.UTF_8);
        if (image.length < 2 || image[0] != (byte) 0xFF || image[1] != (byte) 0xD8 || payload.length > 65531)
            throw new IOException("invalid credited JPEG");
        // Insert a COM segment right after the SOI marker
        output.write(image, 0, 2);
        output.write(0xFF);
        output.write(0xFE);
        // The segment length counts its own two bytes: a 10-byte credit gives 12, written
        // big-endian as 0x00 then 0x0C.
        int size = payload.length + 2;
        output.write(size >> 8);
        output.write(size & 0xFF);
        output.write(payload);
        output.write(image, 2, image.length - 2);
        return true;
    }

    public static boolean writePng(Bitmap bitmap, OutputStream output, String credit) throws IOException {
        if (SourceCredit.parse(credit) == null)
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, encoded)) return false;
        byte[] image = encoded.toByteArray();
        // Needs at least the 8-byte signature plus the 12-byte IEND chunk that is split off below.
        if (image.length < 20) throw new IOException("invalid PNG");
        // iTXt chunk: keyword, null separator, uncompressed flag/method, empty language and translated keyword
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(new byte[]{'A', 't', 't', 'r', 'i', 'b', 'u', 't', 'i', 'o', 'n', 0, 0, 0, 0, 0});
        payload.write(credit.getBytes(StandardCharsets.UTF_8));
        byte[] data = payload.toByteArray();
        byte[] type = {'i', 'T', 'X', 't'};
        // The CRC covers the chunk type and data but not the length field, as PNG requires.
        CRC32 crc = new CRC32();
        crc.update(type);
        crc.update(data);
        // The chunk goes just before the trailing 12-byte IEND chunk
        output.write(image, 0, image.length - 12);
        DataOutputStream chunk = new DataOutputStream(output);
        // The length field counts only the data: 16 header bytes plus the UTF-8 credit.
        chunk.writeInt(data.length);
        chunk.write(type);
        chunk.write(data);
        chunk.writeInt((int) crc.getValue());
        output.write(image, image.length - 12, 12);
        return true;
    }
}
