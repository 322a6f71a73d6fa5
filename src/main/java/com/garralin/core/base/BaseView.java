/*
 * What presenters may call back on any screen: error and success messages.
 */
package com.garralin.core.base;

public interface BaseView {
    void showErrorMsg(String msg);

    void showSuccessMsg(String msg);
}
