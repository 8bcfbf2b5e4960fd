// Stand-in for IntelliJ's com.intellij.openapi.module.ModuleType (not in kotlin-compiler): a kind of
// module, by id: its name, description, icon and builder, and the step it adds to the new-module
// wizard's settings (none unless the subclass says so).
package com.intellij.openapi.module;

import com.intellij.ide.util.projectWizard.EmptyModuleBuilder;
import com.intellij.ide.util.projectWizard.ModuleBuilder;
import com.intellij.ide.util.projectWizard.ModuleWizardStep;
import com.intellij.ide.util.projectWizard.SettingsStep;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ModuleType<T extends ModuleBuilder> {
    public static final ModuleType EMPTY = new ModuleType<ModuleBuilder>("EMPTY_MODULE") {
        @NotNull
        @Override
        public ModuleBuilder createModuleBuilder() {
            return new EmptyModuleBuilder();
        }

        @NotNull
        @Override
        public String getName() {
            return "Empty";
        }

        @NotNull
        @Override
        public String getDescription() {
            return "Empty module";
        }
    };

    private final String id;

    protected ModuleType(@NotNull String id) {
        this.id = id;
    }

    @NotNull
    public final String getId() {
        return id;
    }

    @NotNull
    public abstract T createModuleBuilder();

    @NotNull
    public abstract String getName();

    @NotNull
    public abstract String getDescription();

    @Nullable
    public Icon getNodeIcon(boolean isOpened) {
        return null;
    }

    @Nullable
    public ModuleWizardStep modifySettingsStep(@NotNull SettingsStep settingsStep, @NotNull ModuleBuilder moduleBuilder) {
        return null;
    }

    @Override
    public String toString() {
        return getName();
    }
}
