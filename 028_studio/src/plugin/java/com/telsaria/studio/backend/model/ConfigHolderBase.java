/*
 * Keeps config objects in an IntelliJ module component, in insertion order. A lookup resolves a
 * module to its corresponding root module, or to the module itself when it has none, and fetches
 * the holder component there, so submodules share their root's holder. getAllHolders gathers the
 * distinct holders across a project's modules, and processConfigs passes each holder and config
 * pair to a callback. setConfig replaces the whole set with one config, and getConfig returns the
 * first config in insertion order, or null when the set is empty.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleComponent;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public abstract class ConfigHolderBase<T extends CubaConfig> implements ModuleComponent {

    /**
     * The LinkedHashSet drops duplicate configs by their equals method and keeps insertion order,
     * which getConfig relies on to return the earliest config.
     */
    protected Set<T> configs = new LinkedHashSet<>();
    protected Module module;

    public ConfigHolderBase(Module module) {
        this.module = module;
    }

    public static <T extends ConfigHolderBase> T getConfigHolder(Module module, Class<T> clazz) {
        CubaModuleManager cubaModuleManager = CubaModuleManager.getInstance(module.getModuleScope().getProject());
        Module rootModule = cubaModuleManager.getCorrespondingRootModule(module);
        if (rootModule == null)
            rootModule = module;
        return rootModule.getComponent(clazz);
    }

    public static <T extends ConfigHolderBase> List<T> getAllHolders(Project project, Class<T> clazz) {
        Module[] modules = ModuleManager.getInstance(project).getModules();
        // Several modules can resolve to the same root holder, so distinct collapses those repeats
        // into a single entry each.
        List<T> holders = Arrays.stream(modules)
                .map(m -> ConfigHolderBase.getConfigHolder(m, clazz))
                .distinct()
                .collect(Collectors.toList());
        return holders;
    }

    public Set<T> getConfigs() {
        return configs;
    }

    public void addConfig(T config) {
        configs.add(config);
    }

    @Nullable
    public T findConfigByPath(Path path) {
        // Returns the first config whose real path equals the argument; Path.equals compares the
        // paths as given, so the argument must be written in the same form.
        for (CubaConfig config : configs) {
            if (config.getRealPath().equals(path))
                return (T) config;
        }
        return null;
    }

    public void setConfig(T config) {
        configs.clear();
        configs.add(config);
    }

    @Nullable
    public T getConfig() {
        return configs.isEmpty() ? null : configs.iterator().next();
    }

    public Module getModule() {
        return module;
    }

    public static <T extends CubaConfig> void processConfigs(Project project, Class<? extends ConfigHolderBase<T>> holderClazz, ConfigProcessor<T> processor) {
        List<? extends ConfigHolderBase<T>> holders = getAllHolders(project, holderClazz);
        holders.forEach(holder -> {
            holder.configs.forEach(config -> processor.process(holder, config));
        });
    }

    public interface ConfigProcessor<T extends CubaConfig> {
        void process(ConfigHolderBase<T> holder, T config);
    }
}
