/*
 * Core module of the bpm base project, named bpm-core. Its dependency list keeps CoreModule's
 * compile entry and adds the module's database scripts archive.
 */
package com.telsaria.studio.common.model.base;

import java.util.List;

public class BpmCoreModule extends CoreModule {
    public BpmCoreModule(BaseProject baseProject) {
        super(baseProject, "bpm-core");
    }

    @Override
    public List<String> getDependencies() {
        List<String> list = super.getDependencies();
        // Adds the db zip, for example com.telsaria.bpm:bpm-core:$cubaVersion:db@zip.
        list.add("dbscripts(\"" + getGAV() + ":db@zip\")");
        return list;
    }
}
