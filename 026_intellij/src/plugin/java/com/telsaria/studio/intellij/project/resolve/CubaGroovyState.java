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
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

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
    public Map<String /*projectDir*/, CubaGroovyModelState> groovyModelState
            = FactoryMap.create(key -> new CubaGroovyModelState());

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
        CubaGroovyModelState cubaProjectState = new CubaGroovyModelState();
        cubaProjectState.copyFrom(groovyModelState.get(project.getBasePath()));
        return cubaProjectState;
    }

    @Override
    public void loadState(@NotNull CubaGroovyState state) {
        // Loaded entries replace those with the same directory. Other entries already in the map
        // are kept.
        groovyModelState.putAll(state.groovyModelState);
    }

    /**
     * Persisted bean: the state serializer writes its public fields.
     */
    public static class CubaGroovyModelState implements CubaGroovyModel {
        public String premiumRepoPass;
        public String premiumRepoUser;
        public String bintrayPremiumRepoUser;
        public String lastStableBuildScript;
        public String appComponents;
        public String version;

        public String getPremiumRepoPass() {
            return premiumRepoPass;
        }

        @Override
        public String getVersion() {
            return version;
        }

        @Override
        public void setVersion(String version) {
            this.version = version;
        }

        /**
         * Setters return the model so calls can be chained.
         */
        public CubaGroovyModel setPremiumRepoPass(String premiumRepoPass) {
            this.premiumRepoPass = premiumRepoPass;
            return this;
        }

        /**
         * Components are stored as one ';'-joined string. Blank yields null, not an empty set.
         * Duplicates collapse and order is lost, e.g. "a;b;a" gives {a, b}.
         */
        @Nullable
        public Set<String> getAppComponents() {
            return StringUtils.isNotBlank(appComponents)
                    ? Arrays.stream(appComponents.split(";")).collect(Collectors.toSet())
                    : null;
        }

        public void setAppComponents(Set<String> components) {
            // A null or empty set is stored as null, so the getter returns null rather than an empty
            // set.
            appComponents = components == null || components.isEmpty() ? null : String.join(";", components);
        }

        public String getPremiumRepoUser() {
            return premiumRepoUser;
        }

        public CubaGroovyModel setPremiumRepoUser(String premiumRepoUser) {
            this.premiumRepoUser = premiumRepoUser;
            return this;
        }

        public String getBintrayPremiumRepoUser() {
            return bintrayPremiumRepoUser;
        }

        public CubaGroovyModel setBintrayPremiumRepoUser(String bintrayPremiumRepoUser) {
            this.bintrayPremiumRepoUser = bintrayPremiumRepoUser;
            return this;
        }

        public String getLastStableBuildScript() {
            return lastStableBuildScript;
        }

        public CubaGroovyModel setLastStableBuildScript(String lastStableBuildScript) {
            this.lastStableBuildScript = lastStableBuildScript;
            return this;
        }

        /**
         * Components pass through the set form, so the copy's string may differ in order from the
         * source while holding the same names.
         */
        public void copyFrom(CubaGroovyModel another) {
            lastStableBuildScript = another.getLastStableBuildScript();

            premiumRepoPass = another.getPremiumRepoPass();
            premiumRepoUser = another.getPremiumRepoUser();
            bintrayPremiumRepoUser = another.getBintrayPremiumRepoUser();
            setAppComponents(another.getAppComponents());
            version = another.getVersion();
        }


        public void copyTo(CubaGroovyModel another) {
            another.setLastStableBuildScript(lastStableBuildScript);

            another.setPremiumRepoPass(premiumRepoPass);
            another.setPremiumRepoUser(premiumRepoUser);
            another.setBintrayPremiumRepoUser(bintrayPremiumRepoUser);
            another.setAppComponents(getAppComponents());
            another.setVersion(version);
        }
    }

    /**
     * Copies only the build script and the three repository credential fields. Components and version
     * are neither read nor written, so the target keeps its own values in both directions.
     */
    public static class CubaGroovyPropertyModelState extends CubaGroovyModelState {

        public void copyFrom(CubaGroovyModel another) {
            lastStableBuildScript = another.getLastStableBuildScript();

            premiumRepoPass = another.getPremiumRepoPass();
            premiumRepoUser = another.getPremiumRepoUser();
            bintrayPremiumRepoUser = another.getBintrayPremiumRepoUser();
        }


        public void copyTo(CubaGroovyModel another) {
            another.setLastStableBuildScript(lastStableBuildScript);

            another.setPremiumRepoPass(premiumRepoPass);
            another.setPremiumRepoUser(premiumRepoUser);
            another.setBintrayPremiumRepoUser(bintrayPremiumRepoUser);
        }
    }
}
