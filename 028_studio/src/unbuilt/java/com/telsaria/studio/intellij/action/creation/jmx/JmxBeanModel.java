/*
 * An immutable holder of what JmxBeanCreationDialog gathered and JmxBeanCreator consumes:
 * interface and bean class names, bean name, package, the already escaped description, and the
 * target module.
 */
package com.telsaria.studio.intellij.action.creation.jmx;

import com.intellij.openapi.module.Module;

public class JmxBeanModel {
    private final String interfaceClassName;
    private final String beanClassName;
    private final String beanName;
    private final String packageName;
    private final String description;
    private final Module module;

    /**
     * The constructor stores each value once without checking it, so the module may be null if the
     * dialog's combo had no selection.
     */
    public JmxBeanModel(String interfaceClassName,
                        String beanClassName,
                        String beanName,
                        String packageName,
                        String description,
                        Module module) {
        this.interfaceClassName = interfaceClassName;
        this.beanClassName = beanClassName;
        this.beanName = beanName;
        this.packageName = packageName;
        this.description = description;
        this.module = module;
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
}
