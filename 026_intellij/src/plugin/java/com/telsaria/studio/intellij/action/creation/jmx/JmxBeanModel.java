/*
 * Immutable value object that carries the dialog's choices to JmxBeanCreator: class names, bean
 * name, package, description, target module and source language. It only stores and returns the
 * values it is given. When the dialog creates it, the description is already escaped. The
 * selectTemplate method that the creator calls is inherited through SourceLanguageOwner.
 */
package com.telsaria.studio.intellij.action.creation.jmx;

import com.telsaria.studio.backend.model.SourceLanguage;
import com.telsaria.studio.intellij.ui.dialog.SourceLanguageOwner;
import com.intellij.openapi.module.Module;

import org.jetbrains.annotations.NotNull;

public class JmxBeanModel implements SourceLanguageOwner {

    private final String interfaceClassName;
    private final String beanClassName;
    /**
     * Full registration name such as demo_Settings, kept separate from the bean class name.
     */
    private final String beanName;
    private final String packageName;
    private final String description;
    /**
     * The module picked in the dialog's combo; the creator looks up or creates the package
     * directory inside it.
     */
    private final Module module;
    private final SourceLanguage sourceLanguage;

    public JmxBeanModel(String interfaceClassName,
                        String beanClassName,
                        String beanName,
                        String packageName,
                        String description,
                        Module module,
                        SourceLanguage sourceLanguage) {
        this.interfaceClassName = interfaceClassName;
        this.beanClassName = beanClassName;
        this.beanName = beanName;
        this.packageName = packageName;
        this.description = description;
        this.module = module;
        this.sourceLanguage = sourceLanguage;
    }

    public String getInterfaceClassName() {
        return interfaceClassName;
    }

    public String getBeanName() {
        return beanName;
    }

    public String getBeanClassName() {
        return beanClassName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDescription() {
        return description;
    }

    public Module getModule() {
        return module;
    }

    @Override
    public @NotNull SourceLanguage getSourceLanguage() {
        return sourceLanguage;
    }
}
