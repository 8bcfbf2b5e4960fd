/*
 * Describes a model tied to an XML configuration file, giving its XML file, a path, and three
 * module accessors that may return null.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.model.base.BaseModule;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.psi.xml.XmlFile;

import java.nio.file.Path;

import org.jetbrains.annotations.Nullable;

public interface CubaConfig extends Model {

    XmlFile getDocument();

    Path getRealPath();

    @Nullable
    CubaModule getCubaModule();

    @Nullable
    com.intellij.openapi.module.Module getModule();

    @Nullable
    BaseModule getBaseModule();
}
