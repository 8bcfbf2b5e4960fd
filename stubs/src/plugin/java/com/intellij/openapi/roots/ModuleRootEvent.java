// Stand-in for IntelliJ's com.intellij.openapi.roots.ModuleRootEvent (IDE platform, not in kotlin-compiler): a change of a project's roots (borrowed minimal, for ProjectTopics.PROJECT_ROOTS).
package com.intellij.openapi.roots;

import java.util.EventObject;

public abstract class ModuleRootEvent extends EventObject {
    protected ModuleRootEvent(Object source) {
        super(source);
    }
}
