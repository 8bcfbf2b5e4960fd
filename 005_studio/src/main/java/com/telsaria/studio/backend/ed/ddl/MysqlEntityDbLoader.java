package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.common.model.Project;

/**
 * Mysql entity loader; all loading behaviour comes from AbstractEntityDbLoader.
 */
public class MysqlEntityDbLoader extends AbstractEntityDbLoader {

    public MysqlEntityDbLoader(Project project, DbManager dbManager) {
        super(project, dbManager);
    }
}
