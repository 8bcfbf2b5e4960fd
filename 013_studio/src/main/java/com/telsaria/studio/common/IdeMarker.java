package com.telsaria.studio.common;

/**
 * Marker interface
 *
 */
public interface IdeMarker {

}
