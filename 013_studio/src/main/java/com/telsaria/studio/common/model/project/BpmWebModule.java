/*
 * Web module named "bpm-web". Its dependencies extend the inherited list with an entry of the form
 * webcontent("<GAV>:web@zip").
 */
package com.telsaria.studio.common.model.project;

import java.util.List;

public class BpmWebModule extends WebModule {

    public BpmWebModule(BaseProject project) {
        super(project, "bpm-web");
    }

    @Override
    public List<String> getDependencies() {
        List<String> result = super.getDependencies();
        result.add("webcontent(\"" + getGAV() + ":web@zip\")");
        return result;
    }

}
