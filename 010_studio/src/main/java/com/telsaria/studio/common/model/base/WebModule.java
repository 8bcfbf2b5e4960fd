/*
 * Web-block module, flagged only as a web jar and matched to Module.Web by isSameModule. Its
 * dependency list is a single compile line for its own GAV.
 */
package com.telsaria.studio.common.model.base;

import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.List;

public class WebModule extends BaseModule {
    public WebModule(BaseProject baseProject, String artifactName) {
        super(baseProject, artifactName, false, true, false, false);
    }

    @Override
    public String getGradleBuildVariableName() {
        return "webModule";
    }

    @Override
    public List<String> getDependencies() {
        List<String> list = new ArrayList<>();

        list.add("compile(\"" + getGAV() + "\")");

        return list;
    }

    @Override
    public List<String> getDependencies(Project project) {
        // The project argument is ignored, so the result is the same as the no-argument list.
        return getDependencies();
    }

    /**
     * Likewise returns the plain GAV, whatever project is passed.
     */
    protected String getCoordinates(Project project) {
        return getGAV();
    }

    @Override
    public boolean isSameModule(Module module) {
        return module instanceof Module.Web;
    }
}
