/*
 * A DataStore subclass whose type is always the fixed text "Custom". It carries a bean name, and
 * its description reads as "name: beanName" using the inherited name field.
 */
package com.telsaria.studio.common.model;

public class CustomProperty extends DataStore {

    public static final String TYPE = "Custom";

    private String beanName;

    public CustomProperty() {}

    public CustomProperty(String name) {
        super(name);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getDescription() {
        return name + ": " + beanName;
    }

    public String getBeanName() {
        return beanName;
    }

    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }
}
