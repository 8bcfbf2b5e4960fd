/*
 * Web module bpm-web whose dependency list adds a webcontent entry for the module's web zip after
 * WebModule's compile line.
 */
package com.telsaria.studio.common.model.base;

import java.util.List;

public class BpmWebModule extends WebModule {
    public BpmWebModule(BaseProject baseProject) {
        super(baseProject, "bpm-web");
    }

    @Override
    public List<String> getDependencies() {
        List<String> list = super.getDependencies();

        list.add("webcontent(\"" + getGAV() + ":web@zip\")");

        return list;
    }
}
