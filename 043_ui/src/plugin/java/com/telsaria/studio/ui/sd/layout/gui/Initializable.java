package com.telsaria.studio.ui.sd.layout.gui;

import com.intellij.openapi.project.Project;

import javax.annotation.Nullable;

/**
 * Components that finish their setup once created for the designer. The project is null when the
 * component is created outside a module.
 */
public interface Initializable {

    void initialize(@Nullable Project project);
}
