// Stand-in for IntelliJ's com.intellij.ide.util.projectWizard.EmptyModuleBuilder (not in
// kotlin-compiler): the builder of an empty module.
package com.intellij.ide.util.projectWizard;

import com.intellij.openapi.module.ModuleType;

public class EmptyModuleBuilder extends ModuleBuilder {
    @Override
    public ModuleType getModuleType() {
        return ModuleType.EMPTY;
    }
}
