package com.garralin.cloudlib.manager.net;

/**
 * The server's answer: code 200 and its result, or another code and a message.
 */
public class HttpResponse<T> {
    private int code;
    private String message;
    private T result;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
