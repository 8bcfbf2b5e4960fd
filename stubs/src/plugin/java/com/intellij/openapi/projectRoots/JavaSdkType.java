// Stand-in for IntelliJ's com.intellij.openapi.projectRoots.JavaSdkType (not in kotlin-compiler): marks
// the SDK kinds that are Java SDKs.
package com.intellij.openapi.projectRoots;

public interface JavaSdkType {
}
