package com.telsaria.studio.intellij.project.resolve;

import com.telsaria.studio.intellij.project.resolve.model.CubaGroovyModel;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.FactoryMap;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Application-level state in one XML file, holding a separate entry for each project base
 * directory.
 */
@State(
        name = "CubaGroovyState",
        storages = {@Storage("cuba-groovy-project-state.xml")}
)
public class CubaGroovyState implements PersistentStateComponent<CubaGroovyState> {

    // state kept separately for each project base directory
    public Map<String /*projectDir*/, CubaGroovyState$CubaGroovyModelState> groovyModelState
            = FactoryMap.create(key -> new CubaGroovyState$CubaGroovyModelState());

    public static CubaGroovyState getInstance() {
        return ApplicationManager.getApplication().getComponent(CubaGroovyState.class);
    }

    public boolean hasBuildScript(Project project) {
        // The factory map creates an empty entry for an unknown directory, so get never returns
        // null. A blank script counts as absent.
        return StringUtils.isNotBlank(groovyModelState.get(project.getBasePath()).getLastStableBuildScript());
    }

    @Nullable
    @Override
    public CubaGroovyState getState() {
        return this;
    }

    // Synchronized with createCubaGroovyModel, so a copy is never taken while an entry is being
    // overwritten.
    public synchronized void updateState(CubaGroovyModel model, Project project) {
        model.copyTo(groovyModelState.get(project.getBasePath()));
    }

    public synchronized CubaGroovyModel createCubaGroovyModel(Project project) {
        // Returns a detached copy. Edits reach the stored state only through updateState.
        CubaGroovyState$CubaGroovyModelState cubaProjectState = new CubaGroovyState$CubaGroovyModelState();
        cubaProjectState.copyFrom(groovyModelState.get(project.getBasePath()));
        return cubaProjectState;
    }

    @Override
    public void loadState(@NotNull CubaGroovyState state) {
        // Loaded entries replace those with the same directory. Other entries already in the map
        // are kept.
        groovyModelState.putAll(state.groovyModelState);
    }
}
