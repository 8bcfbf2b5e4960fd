/*
 * Read-only contract for a named, typed REST parameter.
 */
package com.telsaria.studio.common.model;

public interface RestParam {
    String getName();
    String getType();
}
