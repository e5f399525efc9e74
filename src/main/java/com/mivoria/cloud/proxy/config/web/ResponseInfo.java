package com.mivoria.cloud.proxy.config.web;

/**
 * Body of every admin API answer; Gson writes it from its fields.
 */
public class ResponseInfo {

    private int code;

    private String message;

    private Object data;

    public static ResponseInfo build(Object data) {
        ResponseInfo info = build(20000, "success");
        info.data = data;
        return info;
    }

    public static ResponseInfo build(int code, String message) {
        ResponseInfo info = new ResponseInfo();
        info.code = code;
        info.message = message;
        return info;
    }
}
