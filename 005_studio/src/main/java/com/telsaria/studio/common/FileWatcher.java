/*
 * Marker interface with no methods; implementing it adds no behavior.
 */
package com.telsaria.studio.common;

public interface FileWatcher {

}
