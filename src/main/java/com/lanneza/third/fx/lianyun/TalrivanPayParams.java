/*
 * Turns the host's payment parameters into inputs for the Talrivan SDK: a small extension map for an
 * order, and a PayRequest whose fields are read from a JSON "ext_info" object. findExtInfo looks
 * for that object first in the content object serialized by Gson, then in the raw ext info string.
 * It accepts either a nested ext_info or the parsed object itself. Lookups fall back to empty
 * strings, zero or an empty object when data is null, missing, malformed or of the wrong type.
 */
package com.lanneza.third.fx.lianyun;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hzwx.fx.sdk.core.entity.PayParams;
import com.hzwx.fx.sdk.core.entity.PlatformPayParams;
import com.talrivan.sdk.api.PayRequest;

import java.util.HashMap;
import java.util.Map;

final class TalrivanPayParams {

    private static final Gson GSON = new Gson();

    private TalrivanPayParams() {
    }

    /**
     * The product name is blank when params or its name is null, and app_order_desc is always
     * empty.
     */
    static Map<String, String> orderExtensions(PayParams params) {
        Map<String, String> extensions = new HashMap<>();
        extensions.put("product_name", params == null ? "" : valueOrEmpty(params.getProductName()));
        extensions.put("app_order_desc", "");
        return extensions;
    }

    static PayRequest payRequest(PlatformPayParams params) {
        JsonObject ext = findExtInfo(params);
        // Argument order must match the PayRequest constructor. The tenth argument is always null,
        // and the server name comes from params rather than from ext.
        return new PayRequest(
                stringValue(ext, "gameOrderId"),
                stringValue(ext, "productId"),
                stringValue(ext, "productName"),
                stringValue(ext, "currency"),
                longValue(ext, "amountMinor"),
                stringValue(ext, "roleId"),
                stringValue(ext, "serverId"),
                stringValue(ext, "extra"),
                stringValue(ext, "notifyUrl"),
                null,
                params == null ? "" : valueOrEmpty(params.getServerName())
        );
    }

    /**
     * If the content object has no ext_info and the string is {"ext_info":{"productId":"p1"}}, the
     * nested object is used. If the string is {"productId":"p1"}, the top level is used.
     */
    private static JsonObject findExtInfo(PlatformPayParams params) {
        if (params == null) {
            return new JsonObject();
        }
        // A content object that serializes to a non-object becomes an empty object, so
        // nestedExtInfo returns null and the string fallback runs.
        JsonObject fromContent = nestedExtInfo(asObject(GSON.toJsonTree(params.getContentObj())));
        if (fromContent != null) {
            return fromContent;
        }
        JsonObject fromRawExtInfo = parseObject(params.getExtInfo());
        JsonObject nested = nestedExtInfo(fromRawExtInfo);
        return nested != null ? nested : fromRawExtInfo;
    }

    /**
     * Returns null only when the key is absent. An ext_info that is present but not an object
     * yields a non-null empty object, which stops the fallback in findExtInfo.
     */
    private static JsonObject nestedExtInfo(JsonObject object) {
        return object != null && object.has("ext_info")
                ? asObject(object.get("ext_info"))
                : null;
    }

    /**
     * Blank, unparsable or non-object JSON all give an empty object.
     */
    private static JsonObject parseObject(String value) {
        if (value == null || value.trim().isEmpty()) {
            return new JsonObject();
        }
        try {
            return asObject(new JsonParser().parse(value));
        } catch (RuntimeException ignored) {
            return new JsonObject();
        }
    }

    private static JsonObject asObject(JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    /**
     * Elements that cannot be read as a string throw, and that is caught here as "".
     */
    private static String stringValue(JsonObject object, String key) {
        try {
            JsonElement value = object.get(key);
            return value == null || value.isJsonNull() ? "" : value.getAsString();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * A numeric string such as "1999" gives 1999. Unreadable values give 0.
     */
    private static long longValue(JsonObject object, String key) {
        try {
            JsonElement value = object.get(key);
            return value == null || value.isJsonNull() ? 0L : value.getAsLong();
        } catch (RuntimeException ignored) {
            return 0L;
        }
    }

    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }
}
