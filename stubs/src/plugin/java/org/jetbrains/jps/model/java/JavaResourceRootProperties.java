// Stand-in for JetBrains' org.jetbrains.jps.model.java.JavaResourceRootProperties (JPS project model,
// not in kotlin-compiler): the properties of a resource root, which the callers do not read.
package org.jetbrains.jps.model.java;

public class JavaResourceRootProperties {
}
