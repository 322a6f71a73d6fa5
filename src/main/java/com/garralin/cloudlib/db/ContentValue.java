package com.garralin.cloudlib.db;

/**
 * One cell of a result table row: the field and its value.
 */
public class ContentValue {
    public String key;
    public String value;

    public ContentValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
