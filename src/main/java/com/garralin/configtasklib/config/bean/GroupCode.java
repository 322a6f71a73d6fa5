package com.garralin.configtasklib.config.bean;

public enum GroupCode {
    TAB, SEARCH, LIST
}
