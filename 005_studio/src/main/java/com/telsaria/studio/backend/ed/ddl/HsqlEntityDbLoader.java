package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.common.model.Project;

/**
 * Hsql entity loader; all loading behaviour comes from AbstractEntityDbLoader.
 */
public class HsqlEntityDbLoader extends AbstractEntityDbLoader {

    public HsqlEntityDbLoader(Project project, DbManager dbManager) {
        super(project, dbManager);
    }
}
