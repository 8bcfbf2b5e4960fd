/*
 * Empty marker interface implemented by the platform, fts, reports and workflow project classes.
 */
package com.telsaria.studio.common.model.base;

public interface ProjectExtension {
}
