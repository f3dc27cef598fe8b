// Stand-in for the fastjson JSON facade, which is not fetched: only the members this project calls,
// handed on to Gson.
package com.alibaba.fastjson;

import com.google.gson.Gson;

public abstract class JSON {

    private static final Gson GSON = new Gson();

    public static String toJSONString(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T parseObject(String text, Class<T> clazz) {
        return GSON.fromJson(text, clazz);
    }
}
