package com.telsaria.studio.intellij.ui.cubatree;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The CUBA project tree's state of a project. firstProjectStart stays set until the pane has been
 * shown once: the pane then expands its tree and the initializer opens the CUBA view and the
 * welcome screen.
 */
@State(name = "CubaTreeState", storages = {@Storage("cuba-tree-state.xml")})
public class CubaTreeState implements PersistentStateComponent<CubaTreeState> {

    public boolean firstProjectStart = true;

    public static CubaTreeState getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, CubaTreeState.class);
    }

    @Nullable
    @Override
    public CubaTreeState getState() {
        return this;
    }

    @Override
    public void loadState(@NotNull CubaTreeState state) {
        XmlSerializerUtil.copyBean(state, this);
    }
}
