/*
 * Relational store whose constructor passes the given name to the superclass and then sets
 * MAIN_NAME; it reports a fixed description.
 */
package com.telsaria.studio.common.model;

public class MainDatabase extends RdbmsStore {
    public static final String MAIN_NAME = "_MAIN_";

    public MainDatabase(String name) {
        super(name);
        setName(MAIN_NAME);
    }

    @Override
    public String getDescription() {
        return "Main database";
    }
}
