// Stand-in for IntelliJ's com.intellij.openapi.module.ModuleTypeManager (not in kotlin-compiler): the
// module kinds the host knows (Java's and the ones registered), found by id.
package com.intellij.openapi.module;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModuleTypeManager {
    private static final ModuleTypeManager INSTANCE = new ModuleTypeManager();

    private final Map<String, ModuleType> types = new ConcurrentHashMap<>();

    private ModuleTypeManager() {
        registerModuleType(new JavaModuleType());
    }

    @NotNull
    public static ModuleTypeManager getInstance() {
        return INSTANCE;
    }

    public void registerModuleType(@NotNull ModuleType type) {
        types.put(type.getId(), type);
    }

    @Nullable
    public ModuleType findByID(@Nullable String moduleTypeId) {
        return moduleTypeId == null ? null : types.get(moduleTypeId);
    }
}
