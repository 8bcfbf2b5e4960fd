/*
 * Creates component models by name and exposes the current project, which may be null.
 */
package com.telsaria.studio.ui.sd.layout;

import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;

import javax.annotation.Nullable;

public interface ComponentModelFactory {

    ComponentModel createModel(String componentName);

    @Nullable
    Project getProject();
}
