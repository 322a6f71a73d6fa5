package com.garralin.configtasklib.config.adapter.base;

import android.view.View;

/** A tap on a list item: its view, its data and its position. */
public interface BaseSimpleItemClickListener<T> {
    void onClick(View view, T data, int position);
}
