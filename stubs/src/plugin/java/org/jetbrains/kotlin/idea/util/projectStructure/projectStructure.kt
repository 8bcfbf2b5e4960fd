// Stand-in for the Kotlin IDE plug-in's Sdk.getVersion (org.jetbrains.kotlin.idea.util.projectStructure),
// which kotlin-compiler lacks: written from the callers. The JDK's version, read from its version string
// ("1.8.0_292", "11.0.2", "java version \"17\"" ...); null when there is none or it is not known.
package org.jetbrains.kotlin.idea.util.projectStructure

import com.intellij.openapi.projectRoots.JavaSdkVersion
import com.intellij.openapi.projectRoots.Sdk

fun Sdk.getVersion(): JavaSdkVersion? {
    val text = versionString ?: return null
    val match = Regex("(\\d+)(?:\\.(\\d+))?").find(text) ?: return null
    val major = match.groupValues[1].toInt()
    val feature = if (major == 1) match.groupValues[2].toIntOrNull() ?: return null else major
    val name = if (feature <= 9) "JDK_1_$feature" else "JDK_$feature"
    return JavaSdkVersion.values().firstOrNull { it.name == name }
}
