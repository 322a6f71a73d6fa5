package com.garralin.cloudlib.bean.jsonbean;

/**
 * The answer of AppService.getAppServerUrl; no caller reads it.
 */
public class AppServiceBean {
}
