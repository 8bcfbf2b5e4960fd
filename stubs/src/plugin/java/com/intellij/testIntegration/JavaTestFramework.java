// Stand-in for IntelliJ's com.intellij.testIntegration.JavaTestFramework (Java plug-in, not in kotlin-compiler): a Java test framework with the file templates of its test class and test method.
package com.intellij.testIntegration;

import com.intellij.ide.fileTemplates.FileTemplateDescriptor;

import org.jetbrains.annotations.Nullable;

public abstract class JavaTestFramework implements TestFramework {
    @Nullable
    public FileTemplateDescriptor getTestClassFileTemplateDescriptor() {
        return null;
    }

    @Nullable
    public FileTemplateDescriptor getTestMethodFileTemplateDescriptor() {
        return null;
    }
}
