// Stand-in for IntelliJ's com.intellij.ide.util.projectWizard.ModuleBuilder (not in kotlin-compiler):
// a new-module wizard's builder: the code says its module type, steps, fields, name, weight and what
// commit does; modifySettingsStep adds the module type's step and the builder's extra fields to the
// settings step. The host cannot create projects or modules itself: createProject gives none, and
// commit adds no module.
package com.intellij.ide.util.projectWizard;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.module.ModifiableModuleModel;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ui.configuration.ModulesProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ModuleBuilder {
    public abstract ModuleType getModuleType();

    public ModuleWizardStep[] createWizardSteps(@NotNull WizardContext wizardContext, @NotNull ModulesProvider modulesProvider) {
        return ModuleWizardStep.EMPTY_ARRAY;
    }

    @Nullable
    public ModuleWizardStep getCustomOptionsStep(WizardContext context, Disposable parentDisposable) {
        return null;
    }

    @Nullable
    public ModuleWizardStep modifySettingsStep(@NotNull SettingsStep settingsStep) {
        ModuleWizardStep step = getModuleType().modifySettingsStep(settingsStep, this);
        for (WizardInputField<?> field : getAdditionalFields()) {
            field.addToSettings(settingsStep);
        }
        return step;
    }

    @NotNull
    protected List<WizardInputField> getAdditionalFields() {
        return Collections.emptyList();
    }

    @Nullable
    public List<Module> commit(@NotNull Project project, @Nullable ModifiableModuleModel model,
                               @Nullable ModulesProvider modulesProvider) {
        return new ArrayList<>();
    }

    @Nullable
    public Project createProject(String name, String path) {
        return null;
    }

    public boolean isOpenProjectSettingsAfter() {
        return false;
    }

    public int getWeight() {
        return 0;
    }

    @Nullable
    public String getParentGroup() {
        return null;
    }

    public String getPresentableName() {
        return getModuleType().getName();
    }

    public String getDescription() {
        return getModuleType().getDescription();
    }

    public Icon getNodeIcon() {
        return getModuleType().getNodeIcon(false);
    }

    @Nullable
    public String getBuilderId() {
        return getModuleType().getId();
    }

    public boolean isTemplateBased() {
        return false;
    }
}
