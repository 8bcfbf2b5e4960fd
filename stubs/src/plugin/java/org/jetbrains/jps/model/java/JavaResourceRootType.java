// Stand-in for JetBrains' org.jetbrains.jps.model.java.JavaResourceRootType (JPS project model, not in
// kotlin-compiler): the root types of Java resources and test resources.
package org.jetbrains.jps.model.java;

import org.jetbrains.jps.model.module.JpsModuleSourceRootType;

public class JavaResourceRootType implements JpsModuleSourceRootType<JavaResourceRootProperties> {
    public static final JavaResourceRootType RESOURCE = new JavaResourceRootType();
    public static final JavaResourceRootType TEST_RESOURCE = new JavaResourceRootType();

    private JavaResourceRootType() {
    }
}
