// Stand-in for IntelliJ's com.intellij.testIntegration.TestFramework (not in kotlin-compiler): a test framework that plugin.xml registers, with its name and whether a module has its library.
package com.intellij.testIntegration;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.module.Module;

import org.jetbrains.annotations.NotNull;

public interface TestFramework {
    ExtensionPointName<TestFramework> EXTENSION_NAME = ExtensionPointName.create("com.intellij.testFramework");

    @NotNull
    String getName();

    boolean isLibraryAttached(@NotNull Module module);
}
