/*
 * Contract for items that expose a name and a type as strings.
 */
package com.telsaria.studio.common.model;

public interface TypedItem {

    String getName();
    String getType();
}
