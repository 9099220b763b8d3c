/*
 * Holds the channel and product settings in one lazily created, process-wide Config. parseJson
 * replaces that object wholesale with one that Gson builds from the config.json asset. Gson
 * matches JSON keys to field names, so a key must read exactly like its field, for example
 * "app_id". Field initializers supply the defaults for keys the JSON omits. Reads made before
 * parseJson, or after a parse that yields nothing, see those defaults.
 */
package com.mobile.game.core;

import android.content.Context;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Config {

    /**
     * Default "0" makes SubPackageOverride.target return NONE, so no override applies until the
     * JSON sets "1" or "2".
     */
    private String subAgentId = "";
    private String subPackageId = "0";
    private String useDouyin = "0";
    private String productKey = "";
    private String productCode = "";
    /**
     * Kept as app_id because Gson binds by field name; the accessors below expose it as AppId.
     */
    private String app_id= "";

    public String getSubAgentId() {
        return subAgentId;
    }

    public String getSubPackageId() {
        return subPackageId;
    }

    public void setSubPackageId(String subPackageId) {
        this.subPackageId = subPackageId;
    }

    public void setSubAgentId(String subAgentId) {
        this.subAgentId = subAgentId;
    }

    public String getUseDouyin() {
        return useDouyin;
    }

    public void setUseDouyin(String useDouyin) {
        this.useDouyin = useDouyin;
    }

    public String getProductKey() {
        return productKey;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getAppId() {
        return app_id;
    }

    public void setAppId(String app_id) {
        this.app_id = app_id;
    }

    /**
     * Private so that outside code gets the shared object through getInstance; Gson can still call
     * this constructor when it parses.
     */
    private Config() {
    }

    private static Config instance;

    /**
     * Creates a default Config on first use, and again if parseJson set the instance to null. An
     * empty config.json makes Gson return null, so the next call hands back fresh defaults.
     */
    public static Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    /**
     * Returns "" when the asset can't be opened. If a read fails partway, it returns the lines
     * read before the failure.
     */
    public static String readAssetsFile(Context context, String file) {
        String result = "";
        try (InputStream is = context.getAssets().open(file)) {
            InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(isr);
            StringBuilder builder = new StringBuilder();
            String line;
            try {
                while ((line = br.readLine()) != null) {
                    builder.append(line);
                    // A newline follows every line, the last one too, so a two-line asset "a" and
                    // "b" comes back as "a\nb\n".
                    builder.append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            result = builder.toString();
        } catch (Exception e) {
            // missing or unreadable asset: fall back to an empty string
        }
        return result;
    }

    public static void parseJson(Context context) {
        try {
            String jsonString = readAssetsFile(context, "config.json");
            Gson gson = new Gson();
            // Code that saved the old Config reference keeps the old values; only later
            // getInstance calls see the parsed ones. A parse exception leaves the previous
            // instance in place.
            instance = gson.fromJson(jsonString, Config.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "Config{" +
                "subAgentId='" + subAgentId + '\'' +
                ", subPackageId='" + subPackageId + '\'' +
                ", useDouyin='" + useDouyin + '\'' +
                ", productKey='" + productKey + '\'' +
                ", productCode='" + productCode + '\'' +
                ", app_id='" + app_id + '\'' +
                '}';
    }
}
