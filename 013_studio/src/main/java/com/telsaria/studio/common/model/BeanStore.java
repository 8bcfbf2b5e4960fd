/*
 * Describes a data store of the type named "Custom" that refers to a bean by name, and describes
 * itself as the store name and that bean name joined by ": ", e.g. "extra: myBean".
 */
package com.telsaria.studio.common.model;

public class BeanStore extends DataStore {

    public static final String TYPE_NAME = "Custom";

    private String beanName;

    public BeanStore() {
    }

    public BeanStore(String name) {
        super(name);
    }

    @Override
    public String getType() {
        return TYPE_NAME;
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
