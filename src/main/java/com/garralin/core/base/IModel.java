/*
 * Marker type for models; P is only a type parameter, with no members.
 */
package com.garralin.core.base;

public interface IModel<P> {
}
