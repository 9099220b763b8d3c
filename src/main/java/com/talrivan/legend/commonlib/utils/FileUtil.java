/*
 * File copying for the image-saving path.
 */
package com.talrivan.legend.commonlib.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtil {
    private FileUtil() {
    }

    /** Copies src over dst; false when either side can't be opened or the copy fails. */
    public static boolean saveFile(String src, String dst) {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return true;
        } catch (IOException e) {
            LogUtil.printExceptionInfo(e);
            return false;
        }
    }
}
