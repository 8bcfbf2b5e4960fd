// Stand-in for JetBrains' org.jetbrains.jps.model.module.JpsModuleSourceRootType (JPS project
// model, not in kotlin-compiler): the type of a module source root, keyed by its properties class.
package org.jetbrains.jps.model.module;

public interface JpsModuleSourceRootType<P> {
}
