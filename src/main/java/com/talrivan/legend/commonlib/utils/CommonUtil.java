/*
 * Mixed helpers for an activity. They read and write the plain-text clipboard, copy an image file
 * into the shared Pictures collection, and split or clean strings. They also open a group link
 * through a deep-link intent. The image copy uses MediaStore from Android 10 onward and uses a
 * direct file copy plus a media-scanner broadcast on older versions.
 */
package com.talrivan.legend.commonlib.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Pattern;

public class CommonUtil {


    /**
     * 获取剪切板内容
     *
     * @param context
     * @return
     */
    public static String getClipboardText(Activity context) {
        ClipboardManager myClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData.Item item = null;
        // Only a primary clip declared as plain text is read, and only its first item; no clip or
        // any other type gives an empty string.
        if (myClipboard.hasPrimaryClip() && Objects.requireNonNull(myClipboard.getPrimaryClipDescription()).hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            item = myClipboard.getPrimaryClip().getItemAt(0);
            return item.getText().toString();
        }
        return "";
    }

    /**
     * 设置剪切板内容
     *
     * @param context
     * @param content
     */
    public static void setPasteboardText(Activity context, String content) {
        // On the UI thread this runs at once. From another thread it runs later, after this method
        // has returned.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Label", content);
                clipboard.setPrimaryClip(clip);
            }
        });
    }

    /**
     * 将相册内的图片拷贝到系统相册目录
     *
     * @param savePath 相册内图片文件的绝对路径
     */
    public static boolean saveImageToSystemMedia(Activity context, String savePath) {
        try {
            File existsFile = new File(savePath);
            // A missing source returns false before any version-specific work.
            if (!existsFile.exists()) {
                LogUtil.print("saveImageToSystemMedia: Source file does not exist -> " + savePath);
                return false;
            }

            // 适配所有 Android 版本（兼容 Android 10+ 分区存储）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return saveImageWithMediaStore(context, existsFile);
            } else {
                String packageName = context.getPackageName();
                // Older versions copy into Pictures/<package name>, creating that folder when
                // needed.
                File myDirectoryPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), packageName);

                if (!myDirectoryPath.exists()) {
                    boolean isDirectoryCreated = myDirectoryPath.mkdirs();
                    if (!isDirectoryCreated) {
                        LogUtil.print("saveImageToSystemMedia: Failed to create directory -> " + myDirectoryPath.getAbsolutePath());
                        return false; // 避免因目录创建失败导致的异常
                    }
                }

                // Naming by current milliseconds keeps repeated saves from overwriting each other,
                // unless two saves land in the same millisecond.
                String fileName = System.currentTimeMillis() + ".jpg";
                File mainPath = new File(myDirectoryPath, fileName);

                boolean isFileSave = FileUtil.saveFile(savePath, mainPath.getAbsolutePath());
                LogUtil.print("saveImageToSystemMedia: Saved path---->" + mainPath.getAbsolutePath() + "   isFileSave---->" + isFileSave);
                if (isFileSave) {
                    // Android 10 以下需要发送广播刷新媒体库
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mainPath)));
                    return true;
                }
                return false;
            }
        } catch (Exception e) {
            // Any exception, including a failed copy or broadcast, ends here and the method
            // returns false.
            LogUtil.printExceptionInfo(e);
        }

        return false;
    }

    /**
     * 使用 MediaStore API 进行适配（适用于 Android 10 及以上版本）
     */
    private static boolean saveImageWithMediaStore(Context context, File sourceFile) {
        // The entry is inserted as pending, filled from the source file, then published by
        // clearing IS_PENDING. The display name is the source file's name, and the MIME type is
        // always image/jpeg whatever the real format is.
        ContentResolver resolver = context.getContentResolver();
        // 创建保存文件的 Uri
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, sourceFile.getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg"); // 根据文件格式修改 MIME 类型
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES); // 设置存储路径
        values.put(MediaStore.Images.Media.IS_PENDING, 1); // 设置为 pending 状态

        // 插入媒体库，返回 Uri
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A null uri means the insert failed; nothing was created, so the result is false.
        if (uri != null) {
            try (FileInputStream inputStream = new FileInputStream(sourceFile);
                 OutputStream outputStream = resolver.openOutputStream(uri)) {

                if (outputStream == null) {
                    throw new IOException("Failed to get output stream.");
                }

                // 将文件内容写入输出流
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of file; the > 0 test also stops on a zero-length read.
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.flush();

                LogUtil.print("saveImageWithMediaStore: Image data written to MediaStore.");

                // 更新状态：设置为不再是 pending 状态
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                // The update's row count is not checked; true follows once the call returns.
                resolver.update(uri, values, null, null);

                LogUtil.print("saveImageWithMediaStore: Image published successfully -> " + uri);
                return true;
            } catch (IOException e) {
                LogUtil.printExceptionInfo(e);
                // On a write failure the pending entry is deleted, so no empty image is left
                // behind.
                resolver.delete(uri, null, null); // 失败时删除创建的条目
            }
        }
        return false;
    }

    /**
     * Appends the parts of a semicolon-separated string to list and keeps its earlier contents.
     * split drops trailing empty parts, so "a;b;" adds a and b, and "a;;b" keeps an empty middle
     * entry. An empty string adds one empty entry, and a string of only semicolons adds nothing.
     */
    public static void splitUrlToList(String urlStr, ArrayList<String> list){
        if (urlStr == null) {
            return;
        }

        String[] splitArr = urlStr.split(";");

        if (splitArr.length > 0) {
            list.addAll(Arrays.asList(splitArr));
        }
    }

    /**
     * 去除字符串中的空格、换行符和制表符
     *
     * @param str 原字符串
     * @return 去除空格、换行符和制表符后的字符串
     */
    public static String trimString(String str) {
        if (str == null) {
            return null;
        }
        // Removes only newlines, tabs and plain spaces, including those inside the text: " a b\n"
        // becomes "ab". Carriage returns stay.
        return str.replaceAll("[\n\t]", "").replaceAll(" ", "");
    }

    /**
     * 判断字符串是否为数字
     * @param str 判断的字符串
     * @return true：字符串为数字   false：字符串不为数字
     * */
    public static boolean isNumeric(String str){
        if(str == null || str.isEmpty())
        {
            return false;
        }
        // matches needs the whole string to be ASCII digits. The pattern alone would accept an
        // empty string, which is why that case is rejected above. "123" gives true, while "-1" and
        // "1.5" give false.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    public static boolean joinQQGroup(Activity activity, String key) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // key is appended as-is to the already-encoded link, without encoding of its own.
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            // startActivity throws when no installed app handles this intent; that exception and
            // any other become false.
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
