package org.dordevel.lanproxy.common;

import com.google.gson.*;
import com.google.gson.reflect.TypeToken;

public class JsonUtil {

    private static final Gson GSON = new Gson();

    /**
     * Null when the text is not valid JSON of that type, so callers answer a plain error.
     */
    public static <T> T json2object(String json, TypeToken<T> typeToken) {
        try {
            return GSON.fromJson(json, typeToken.getType());
        } catch (JsonParseException ex) {
            return null;
        }
    }

    public static String object2json(Object object) {
        return GSON.toJson(object);
    }
}
