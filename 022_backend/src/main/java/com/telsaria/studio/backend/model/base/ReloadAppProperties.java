/*
 * Declares an interface with no members, so it only adds a type.
 */
package com.telsaria.studio.backend.model.base;

public interface ReloadAppProperties {
}
