/*
 * Custom-database entity loader that uses the base metadata population unchanged.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.common.model.Project;

public class CustomEntityDbLoader extends AbstractEntityDbLoader {

    public CustomEntityDbLoader(Project project, DbManager dbManager) {
        super(project, dbManager);
    }
}
