// Stand-in for IntelliJ's com.intellij.testIntegration.JavaTestFramework (Java plug-in, not in kotlin-compiler): a Java test framework, with the file template of its test class (none unless the framework names one).
package com.intellij.testIntegration;

import com.intellij.ide.fileTemplates.FileTemplateDescriptor;

import org.jetbrains.annotations.Nullable;

public abstract class JavaTestFramework implements TestFramework {
    @Nullable
    public FileTemplateDescriptor getTestClassFileTemplateDescriptor() {
        return null;
    }
}
