/*
 * Copies a whole stream into memory, 4096 bytes at a time, and returns it as one UTF-8 string.
 */
package com.sybetia.diantui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpUtils {
    // 读取整个输入流为 UTF-8 文本
    public static String readInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = is.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        // The bytes are decoded only once all of them are buffered, so a multibyte character split
        // across two reads still decodes intact.
        return out.toString("UTF-8");
    }
}
