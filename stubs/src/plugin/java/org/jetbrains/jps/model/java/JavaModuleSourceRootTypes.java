// Stand-in for JetBrains' org.jetbrains.jps.model.java.JavaModuleSourceRootTypes (JPS project
// model, not in kotlin-compiler): the root type of Java production sources, a JavaSourceRootType.
package org.jetbrains.jps.model.java;

import org.jetbrains.jps.model.module.JpsModuleSourceRootType;

public final class JavaModuleSourceRootTypes {
    public static final JpsModuleSourceRootType<JavaSourceRootProperties> SOURCES = JavaSourceRootType.SOURCE;

    private JavaModuleSourceRootTypes() {
    }
}
