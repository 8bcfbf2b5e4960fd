/*
 * A data store of type "Custom" that names a bean; its description reads "name: beanName", for
 * example "main: myStore".
 */
package com.telsaria.studio.backend.model;

public class CustomStore extends DataStore {
    public static final String TYPE = "Custom";

    private String beanName;

    public CustomStore() {
    }

    public CustomStore(String name) {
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
