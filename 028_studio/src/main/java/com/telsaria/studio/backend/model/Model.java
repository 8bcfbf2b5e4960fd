/*
 * Declares an empty interface with no methods, usable as a common type.
 */
package com.telsaria.studio.backend.model;

public interface Model {

}
