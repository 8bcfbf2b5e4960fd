/*
 * Adds no behaviour to AbstractEntityDbLoader; its constructor passes the project and dbManager
 * straight up.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.common.model.Project;

public class PostgresEntityDbLoader extends AbstractEntityDbLoader {

    public PostgresEntityDbLoader(Project project, DbManager dbManager) {
        super(project, dbManager);
    }
}
