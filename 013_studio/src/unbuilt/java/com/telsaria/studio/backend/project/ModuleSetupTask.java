/*
 * Runnable that, when run, has the owning ProjectConfigurator read a module's settings and then
 * its dependencies from the same AST node, in that order.
 */
package com.telsaria.studio.backend.project;

import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.common.model.Project;

class ModuleSetupTask implements Runnable {
    final ProjectConfigurator owner;
    final Project module;
    final AstNode node;

    ModuleSetupTask(ProjectConfigurator owner, Project module, AstNode node) {
        this.owner = owner;
        this.module = module;
        this.node = node;
    }

    @Override
    public void run() {
        owner.readModuleSettings(module, node);
        owner.readModuleDependencies(module, node);
    }
}
