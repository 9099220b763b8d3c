/*
 * Serves the Flutter method channel "mobile_game_flutter_util". onAttachedToEngine creates the
 * channel and keeps the application context. onMethodCall dispatches each method name either to a
 * fixed reply or to a helper that reads an asset, broadcasts a game-jump intent, starts an APK
 * installer or opens a group-join link. Every helper uses the context saved at attach, so calls
 * only work after attach. onDetachedFromEngine unregisters the handler and drops the channel, but
 * the context stays set.
 */
package com.mobile.flutterutil;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class FlutterUtilPlugin implements FlutterPlugin, MethodCallHandler {

    private static final String TAG = "FlutterUtilPlugin";

    private Context context;
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "mobile_game_flutter_util");
        context = flutterPluginBinding.getApplicationContext();
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // Each branch answers result exactly once. Unrecognised names reach notImplemented, so the
        // Dart side gets a missing-plugin error instead of a future that never completes.
        switch (call.method) {
            // getLocation, getUuidForDevice, getMacAddress and isEmulator reply with fixed values
            // whatever the device.
            case "getLocation":
                result.success("0::0");
                break;
            case "getUuidForDevice":
                result.success("unknown");
                break;
            case "getMacAddress":
                result.success("02:00:00:00:00:12");
                break;
            // Replies with an empty string as soon as the broadcast is sent, without waiting for
            // any receiver; data and gameType are null when the call omits them.
            case "jumpToGame": {
                Log.d(TAG, "flutter util jump to Game");
                String stJsonData = call.argument("data");
                String gameType = call.argument("gameType");
                jumpToGameActivity(stJsonData, gameType);
                result.success("");
            }
            break;
            case "isEmulator":
                result.success(false);
                break;
            case "readAssetsFile": {
                // readAssetsFile, installApp and joinQQGroup take the whole argument as one
                // string, so a null argument makes toString throw before the helper runs.
                String content = readAssetsFile(call.arguments.toString());
                result.success(content);
                break;
            }
            case "installApp": {
                boolean success = installApp(call.arguments.toString());
                result.success(success);
                break;
            }
            case "joinQQGroup": {
                boolean success = joinQQGroup(call.arguments.toString());
                result.success(success);
                break;
            }
            default:
                Log.d("legend_flutter_util", "method not implemented, " + call.method);
                result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull final FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        channel = null;
    }

    /**
     * Reads an asset as UTF-8 text. A failure to open the asset returns an empty string, while a
     * failure partway through reading still returns the lines read so far.
     */
    public String readAssetsFile(String filePath) {
        String result = "";
        try (InputStream is = context.getAssets().open(filePath)) {
            InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(isr);
            StringBuilder content = new StringBuilder();
            String line = null;
            try {
                // readLine strips both \n and \r\n and the loop appends \n after every line, so
                // "a\r\nb" comes back as "a\nb\n", ending in a newline even when the asset did
                // not.
                while ((line = br.readLine()) != null) {
                    content.append(line);
                    content.append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return content.toString();
        } catch (Exception e) {
            return result;
        }
    }


    /**
     * Sends a broadcast whose action picks the game. gameType "legend", null or empty map to
     * jumpToSTGame, and any other value maps to jumpToDMSGame. Both raw inputs travel as extras.
     */
    private void jumpToGameActivity(String stJsonData, String gameType) {
        Log.d(TAG, "gameType = " + gameType);
        Log.d(TAG, "stJsonData = " + stJsonData);
        Intent intent = new Intent();
        intent.putExtra("jsonData", stJsonData);
        intent.putExtra("gameType", gameType);
        if (gameType != null && !gameType.isEmpty()) {
            if (gameType.equals("legend")) {
                intent.setAction("jumpToSTGame"); // 传奇
            } else {
                intent.setAction("jumpToDMSGame");
            }
        } else {
            intent.setAction("jumpToSTGame");
        }

        context.sendBroadcast(intent);
    }

    /**
     * Returns false without starting anything if the file is missing. Otherwise it wraps the file
     * in a content URI from the FileProvider whose authority is the package name plus ".provider",
     * then opens it with the package-archive MIME type.
     */
    private boolean installApp(String path) {
        Log.d(TAG, "path = " + path);
        File apkFile = new File(path);
        if (!apkFile.exists()) {
            Log.d(TAG, "APK文件不存在 ");
            return false;
        }

        Uri fileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", apkFile);

        try {
            Log.d(TAG, apkFile.length() + " " + apkFile.getPath());
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // NEW_TASK is needed because the context is the application context rather than an
            // Activity, and the read grant lets the receiving installer open the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            Toast.makeText(context, "文件解析失败", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }


    /****************
     *
     * 发起添加群流程，json 中的 qqKey 为官网生成的 key
     *
     * @param json 含 qqKey 的 JSON 字符串
     * @return 返回true表示呼起手Q成功，返回false表示呼起失败
     ******************/
    private boolean joinQQGroup(String json) {
        // A JSON parse error, a missing qqKey, or an exception from starting the activity all end
        // in the catch and return false.
        try {
            JSONObject jsonObject = new JSONObject(json);
            String qKey = jsonObject.getString("qqKey");

            Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // qqKey is concatenated as-is onto the end of a fixed URI.
            intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + qKey));
            context.startActivity(intent);
        } catch (Exception e) {
            // 未安装手Q或安装的版本不支持
            Log.d(TAG, "未安装手Q或安装的版本不支持");
            Log.d(TAG, "joinQQGroup error: " + e.getMessage());
            return false;
        }

        return true;
    }
}
