/*
 * Read-only view of a config XML file: its PSI file, its path on disk, and the IDE, Cuba and base
 * modules containing it, each of which may be null.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.model.base.BaseModule;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.openapi.module.Module;
import com.intellij.psi.xml.XmlFile;

import java.nio.file.Path;

import org.jetbrains.annotations.Nullable;

public interface CubaConfig extends Model {

    XmlFile getDocument();

    Path getRealPath();

    @Nullable
    CubaModule getCubaModule();

    @Nullable
    Module getModule();

    @Nullable
    BaseModule getBaseModule();
}
