/*
 * Java module type for CUBA projects, with one shared CUBA instance created by reflection when the
 * class loads. A failure there becomes an IllegalArgumentException. For a CubaModuleBuilder it
 * returns that builder's settings step.
 */
package com.telsaria.studio.intellij.project.create;

import com.intellij.ide.util.projectWizard.ModuleBuilder;
import com.intellij.ide.util.projectWizard.ModuleWizardStep;
import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.openapi.module.JavaModuleType;
import com.intellij.openapi.module.ModuleType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CubaModuleType extends JavaModuleType {

    public static final ModuleType CUBA;

    //Shared instance is created reflectively by class name
    static {
        try {
            CUBA = (ModuleType) Class.forName("com.telsaria.studio.intellij.project.create.CubaModuleType").newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Nullable
    @Override
    public ModuleWizardStep modifySettingsStep(@NotNull SettingsStep settingsStep, @NotNull ModuleBuilder moduleBuilder) {
        // Any other builder gets null, so no settings step is added.
        if (moduleBuilder instanceof CubaModuleBuilder) {
            CubaModuleBuilder builder = (CubaModuleBuilder) moduleBuilder;
            return builder.getCubaSettingsStep();
        }
        return null;
    }
}
