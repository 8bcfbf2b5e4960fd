// Stand-in for IntelliJ's com.intellij.openapi.module.JavaModuleType (not in kotlin-compiler): the Java
// module kind; its builder is a plain module builder of this kind.
package com.intellij.openapi.module;

import com.intellij.ide.util.projectWizard.ModuleBuilder;

import org.jetbrains.annotations.NotNull;

public class JavaModuleType extends ModuleType<ModuleBuilder> {
    public static final String JAVA_MODULE = "JAVA_MODULE";

    public JavaModuleType() {
        this(JAVA_MODULE);
    }

    protected JavaModuleType(@NotNull String id) {
        super(id);
    }

    @NotNull
    @Override
    public ModuleBuilder createModuleBuilder() {
        JavaModuleType type = this;
        return new ModuleBuilder() {
            @Override
            public ModuleType getModuleType() {
                return type;
            }
        };
    }

    @NotNull
    @Override
    public String getName() {
        return "Java Module";
    }

    @NotNull
    @Override
    public String getDescription() {
        return "Java modules are used for developing JVM-based applications.";
    }
}
