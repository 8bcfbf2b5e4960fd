// Stand-in for IntelliJ's com.intellij.testIntegration.TestFramework (not in kotlin-compiler): a test framework that plugin.xml registers, with its name, its icon, whether a module has its library, and its test-method file template (none unless the framework names one).
package com.intellij.testIntegration;

import com.intellij.ide.fileTemplates.FileTemplateDescriptor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.module.Module;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public interface TestFramework {
    ExtensionPointName<TestFramework> EXTENSION_NAME = ExtensionPointName.create("com.intellij.testFramework");

    @NotNull
    String getName();

    @NotNull
    Icon getIcon();

    boolean isLibraryAttached(@NotNull Module module);

    @Nullable
    default FileTemplateDescriptor getTestMethodFileTemplateDescriptor() {
        return null;
    }
}
