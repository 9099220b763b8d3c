/*
 * Works out once per process whether the app's bundled libfmod.so is 64-bit or 32-bit by running
 * the file command on it and searching the output text. The result goes into abiStr as an ABI
 * name. abiStr is empty when the output names neither width or the command fails.
 */
package com.talrivan.legend.commonlib.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AbiUtil {
    public static String abiStr = "";
    public static boolean checked = false;

    private static final String ABI_ARM_64 = "arm64-v8a";
    private static final String ABI_ARM_V7A = "armeabi-v7a";
    private static final String TAG = "AbiUtil";

    public static void getApkLoadAbiTypeString(Context context) {
        // checked is set before the check runs, so even a failed first run blocks later calls and
        // abiStr keeps its empty value.
        if (checked) {
            return;
        }
        checked = true;

        String libFile = readSoByFileCommand(context);
        // "64-bit" is tested first, so output that mentions both widths counts as arm64-v8a.
        if (libFile.contains("64-bit")) {
            abiStr = ABI_ARM_64;
        } else if (libFile.contains("32-bit")) {
            abiStr = ABI_ARM_V7A;
        } else {
            abiStr = "";
        }
    }

    private static String readSoByFileCommand(Context context) {

        String soPath = context.getApplicationInfo().nativeLibraryDir;
        String libName = "libfmod.so";
        String libPath = soPath + "/" + libName;

        try {
            Process process = Runtime.getRuntime().exec("file " + libPath);
            // Closing the reader closes the process's output pipe; destroy releases the others.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                StringBuilder fileInfo = new StringBuilder();

                while ((line = reader.readLine()) != null) {
                    fileInfo.append(line).append("\n");
                }

                Log.d(TAG, "libfmod file Info : \n " + fileInfo);

                // The output is read to the end before waiting, so the process is not left blocked
                // writing to a full pipe.
                process.waitFor();

                return fileInfo.toString();
            } finally {
                process.destroy();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } catch (InterruptedException e) {
            // Interruption escapes as an unchecked exception, with checked already true.
            throw new RuntimeException(e);
        }
    }
}
