// Stand-in for JetBrains' org.jetbrains.jps.model.java.JavaSourceRootProperties (JPS project
// model, not in kotlin-compiler): the properties of a Java source root.
package org.jetbrains.jps.model.java;

public interface JavaSourceRootProperties {
    boolean isForGeneratedSources();
}
