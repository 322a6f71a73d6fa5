/*
 * Two sort directions; ComonCloudDetailTableAdapter orders each tab's table rows by area with one
 * of them.
 */
package com.garralin.cloudlib;

public enum SortType {
    Asc, Desc
}
