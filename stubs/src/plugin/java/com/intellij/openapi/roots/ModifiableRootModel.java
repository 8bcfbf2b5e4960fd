// Stand-in for IntelliJ's com.intellij.openapi.roots.ModifiableRootModel (not in kotlin-compiler): a
// module's roots as a model that is changed and then committed or disposed.
package com.intellij.openapi.roots;

public interface ModifiableRootModel extends ModuleRootModel {
    void commit();

    void dispose();
}
