/*
 * Read-only contract for a REST parameter, giving its name and type.
 */
package com.telsaria.studio.backend.model;

public interface RestParam {

    String getName();

    String getType();

}
