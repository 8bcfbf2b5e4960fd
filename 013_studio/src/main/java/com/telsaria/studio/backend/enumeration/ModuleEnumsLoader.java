package com.telsaria.studio.backend.enumeration;

import com.telsaria.studio.backend.enumd.EnumLoader;
import com.telsaria.studio.common.model.Enum;
import com.telsaria.studio.common.model.base.BaseProject;

import java.util.Set;

/**
 * Replaces the base project's enums with those a finished scan found. EnumLoader submits it to
 * the project's app lock.
 */
public class ModuleEnumsLoader implements Runnable {
    final BaseProject module;
    final EnumLoader.EnumVisitor visitor;
    final EnumLoader manager;

    public ModuleEnumsLoader(EnumLoader manager, BaseProject module, EnumLoader.EnumVisitor visitor) {
        this.manager = manager;
        this.module = module;
        this.visitor = visitor;
    }

    @Override
    public void run() {
        Set<Enum> moduleEnums = module.getEnums();
        moduleEnums.clear();
        moduleEnums.addAll(visitor.getEnums());
    }
}
