// Stand-in for the JUnit 5 test framework that IntelliJ's JUnit plug-in registers on the testFramework point
// (not in kotlin-compiler): its name, its file templates of a test class and a test method (the host's
// fileTemplates/code/JUnit5 Test Class.java.ft and JUnit5 Test Method.java.ft), and a module has it when
// JUnit 5's test annotation resolves; the host's modules see the project's libraries, which are on the
// project's class path. PluginHost registers it.
package com.intellij.execution.junit;

import com.intellij.icons.AllIcons;
import com.intellij.ide.fileTemplates.FileTemplateDescriptor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.testIntegration.JavaTestFramework;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class JUnit5Framework extends JavaTestFramework {
    @NotNull
    @Override
    public String getName() {
        return "JUnit5";
    }

    @NotNull
    @Override
    public Icon getIcon() {
        return AllIcons.Nodes.Test;
    }

    @Override
    public boolean isLibraryAttached(@NotNull Module module) {
        Project project = module.getComponent(Project.class);
        return JavaPsiFacade.getInstance(project).findClass("org.junit.jupiter.api.Test", GlobalSearchScope.allScope(project)) != null;
    }

    @Override
    public FileTemplateDescriptor getTestClassFileTemplateDescriptor() {
        return new FileTemplateDescriptor("JUnit5 Test Class.java");
    }

    @Override
    public FileTemplateDescriptor getTestMethodFileTemplateDescriptor() {
        return new FileTemplateDescriptor("JUnit5 Test Method.java");
    }
}
