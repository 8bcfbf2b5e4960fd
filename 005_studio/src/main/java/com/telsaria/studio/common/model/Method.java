package com.telsaria.studio.common.model;

/**
 * A method of an entity or enum, under the name the web studio's model uses. Its members are
 * those of MethodInfo.
 */
public class Method extends MethodInfo {

    public Method() {
    }

    public Method(Method source) {
        super(source);
    }
}
