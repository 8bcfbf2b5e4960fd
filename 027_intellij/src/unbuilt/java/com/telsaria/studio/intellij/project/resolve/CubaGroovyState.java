/*
 * Keeps, for each project base path, a remembered set of repository credentials and the last
 * stable build script, which the IDE saves and restores through the named XML storage. Every
 * method looks up the entry for `project.getBasePath()` in one shared map, which creates an empty
 * entry the first time a path is seen. `updateState` overwrites that entry from a model,
 * `createCubaGroovyModel` hands out a detached copy of it, and `loadState` merges restored entries
 * into the map.
 */
package com.telsaria.studio.intellij.project.resolve;

import com.telsaria.studio.intellij.project.resolve.model.CubaGroovyModel;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.FactoryMap;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
        name = "CubaGroovyState",
        storages = {
                @Storage("cuba-groovy-project-state.xml")
        }
)
public class CubaGroovyState implements PersistentStateComponent<CubaGroovyState> {

    // `FactoryMap.create` makes `get` produce a fresh empty `CubaGroovyModelState` for an unknown
    // key, so lookups by base path below never return null.
    public Map<String, CubaGroovyModelState> groovyModelState = FactoryMap.create(s -> new CubaGroovyModelState()) ;

    public static CubaGroovyState getInstance() {
        // Fetched as an application-level component, so a single instance holds the entries of all
        // projects, told apart only by base path.
        return ApplicationManager.getApplication().getComponent(CubaGroovyState.class);
    }

    public boolean hasBuildScript(Project project) {
        // A project seen for the first time gets an empty entry whose script is null, so the
        // result is false; a whitespace-only script is also false.
        String buildScript = groovyModelState.get(project.getBasePath()).getLastStableBuildScript();
        return StringUtils.isNotBlank(buildScript);
    }

    @Nullable
    @Override
    public CubaGroovyState getState() {
        // Returning itself makes the public `groovyModelState` map the content that gets
        // persisted.
        return this;
    }

    public void updateState(CubaGroovyModel model, Project project) {
        // `copyFrom` overwrites all four fields, so null values in the model also clear what was
        // stored.
        groovyModelState.get(project.getBasePath()).copyFrom(model);
    }

    public CubaGroovyModel createCubaGroovyModel(Project project) {
        CubaGroovyModelState modelState = new CubaGroovyModelState();
        // The copy is a new instance, so callers editing the returned model leave the stored entry
        // unchanged until they pass it back through `updateState`.
        modelState.copyFrom(groovyModelState.get(project.getBasePath()));
        return modelState;
    }

    @Override
    public void loadState(@NotNull CubaGroovyState state) {
        // Merges rather than replaces: paths only in the current map are kept, and paths present
        // in the loaded state replace existing entries.
        groovyModelState.putAll(state.groovyModelState);
    }

    // Public mutable fields let the state serializer write and read each entry; setters return
    // `this` so calls can be chained.
    public static class CubaGroovyModelState implements CubaGroovyModel {

        public String premiumRepoPass;
        public String premiumRepoUser;
        public String bintrayPremiumRepoUser;
        public String lastStableBuildScript;

        @Override
        public String getPremiumRepoPass() {
            return premiumRepoPass;
        }

        @Override
        public CubaGroovyModel setPremiumRepoPass(String premiumRepoPass) {
            this.premiumRepoPass = premiumRepoPass;
            return this;
        }

        @Override
        public String getPremiumRepoUser() {
            return premiumRepoUser;
        }

        @Override
        public CubaGroovyModel setPremiumRepoUser(String premiumRepoUser) {
            this.premiumRepoUser = premiumRepoUser;
            return this;
        }

        @Override
        public String getBintrayPremiumRepoUser() {
            return bintrayPremiumRepoUser;
        }

        @Override
        public CubaGroovyModel setBintrayPremiumRepoUser(String bintrayPremiumRepoUser) {
            this.bintrayPremiumRepoUser = bintrayPremiumRepoUser;
            return this;
        }

        @Override
        public String getLastStableBuildScript() {
            return lastStableBuildScript;
        }

        @Override
        public CubaGroovyModel setLastStableBuildScript(String lastStableBuildScript) {
            this.lastStableBuildScript = lastStableBuildScript;
            return this;
        }

        public void copyFrom(CubaGroovyModel value) {
            lastStableBuildScript = value.getLastStableBuildScript();
            premiumRepoPass = value.getPremiumRepoPass();
            premiumRepoUser = value.getPremiumRepoUser();
            bintrayPremiumRepoUser = value.getBintrayPremiumRepoUser();
        }
    }
}
