package com.telsaria.studio.backend.enumeration;

import com.telsaria.studio.common.model.ClassDescriptor;
import com.telsaria.studio.common.model.project.BaseProject;

import java.util.List;

/**
 * Appends the enums a finished scan found to the base project's list. EnumManager submits it to
 * the project's app lock.
 */
class ModuleEnumsLoader implements Runnable {
    final BaseProject module;
    final EnumFileVisitor visitor;
    final EnumManager manager;

    ModuleEnumsLoader(EnumManager manager, BaseProject module, EnumFileVisitor visitor) {
        this.manager = manager;
        this.module = module;
        this.visitor = visitor;
    }

    @Override
    public void run() {
        List<ClassDescriptor> moduleEnums = module.getEnums();
        moduleEnums.addAll(visitor.getEnums());
    }
}
