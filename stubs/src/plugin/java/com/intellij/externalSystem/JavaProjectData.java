// Stand-in for IntelliJ's com.intellij.externalSystem.JavaProjectData (not in kotlin-compiler): the
// Java settings of an imported project: compiler output path, JDK version and language level.
package com.intellij.externalSystem;

import com.intellij.openapi.externalSystem.model.Key;
import com.intellij.openapi.externalSystem.model.ProjectSystemId;
import com.intellij.openapi.externalSystem.model.project.ExternalEntityData;
import com.intellij.openapi.projectRoots.JavaSdkVersion;
import com.intellij.pom.java.LanguageLevel;

import org.jetbrains.annotations.NotNull;

/**
 * Unlike IntelliJ's class, which has setters and compares by its fields, this one is fixed at
 * construction and equals only itself.
 */
public class JavaProjectData implements ExternalEntityData {
    @NotNull
    public static final Key<JavaProjectData> KEY = Key.create(JavaProjectData.class, 51);

    private final ProjectSystemId owner;
    private final String compileOutputPath;
    private final JavaSdkVersion jdkVersion;
    private final LanguageLevel languageLevel;

    public JavaProjectData(@NotNull ProjectSystemId owner, @NotNull String compileOutputPath,
                           @NotNull JavaSdkVersion jdkVersion, @NotNull LanguageLevel languageLevel) {
        this.owner = owner;
        this.compileOutputPath = compileOutputPath;
        this.jdkVersion = jdkVersion;
        this.languageLevel = languageLevel;
    }

    @NotNull
    @Override
    public ProjectSystemId getOwner() {
        return owner;
    }

    @NotNull
    public String getCompileOutputPath() {
        return compileOutputPath;
    }

    @NotNull
    public JavaSdkVersion getJdkVersion() {
        return jdkVersion;
    }

    @NotNull
    public LanguageLevel getLanguageLevel() {
        return languageLevel;
    }
}
