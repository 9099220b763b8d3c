/*
 * Base of the game's parameter objects. The constructor takes the game's JSON and copies each key
 * into the subclass's public int or String field of the same name; keys without a field, null
 * values and values that do not fit the field's type are left out.
 */
package com.dordavia.sdk;

import android.util.Log;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseParam {
    public BaseParam(String json) {
        JSONObject data;
        try {
            data = new JSONObject(json);
        } catch (JSONException e) {
            Log.w("BaseParam", "unreadable parameters: " + json);
            return;
        }
        for (Field field : getClass().getFields()) {
            String name = field.getName();
            try {
                if (data.isNull(name)) {
                    continue;
                }
                if (field.getType() == int.class) {
                    field.setInt(this, data.getInt(name));
                } else if (field.getType() == String.class) {
                    field.set(this, data.getString(name));
                }
            } catch (JSONException | IllegalAccessException e) {
                Log.w("BaseParam", "parameter " + name + " left unset: " + e.getMessage());
            }
        }
    }
}
