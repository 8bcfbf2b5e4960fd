package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.common.model.Project;

/**
 * Oracle entity loader; all loading behaviour comes from AbstractEntityDbLoader.
 */
public class OracleEntityDbLoader extends AbstractEntityDbLoader {

    public OracleEntityDbLoader(Project project, DbManager dbManager) {
        super(project, dbManager);
    }
}
