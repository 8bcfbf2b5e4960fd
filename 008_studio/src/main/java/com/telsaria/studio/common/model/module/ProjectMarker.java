package com.telsaria.studio.common.model.module;

/**
 * Interface for marking classes that describe special CUBA projects.
 */
public interface ProjectMarker {
}
