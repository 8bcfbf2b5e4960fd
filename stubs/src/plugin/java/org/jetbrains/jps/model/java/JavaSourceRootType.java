// Stand-in for JetBrains' org.jetbrains.jps.model.java.JavaSourceRootType (JPS project model, not in
// kotlin-compiler): the root type of Java sources. Callers tell source roots by the name of their
// type's class, which ends in "SourceRootType".
package org.jetbrains.jps.model.java;

import org.jetbrains.jps.model.module.JpsModuleSourceRootType;

public class JavaSourceRootType implements JpsModuleSourceRootType<JavaSourceRootProperties> {
    public static final JavaSourceRootType SOURCE = new JavaSourceRootType();

    private JavaSourceRootType() {
    }
}
