package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.common.model.Project;

/**
 * Adds nothing to AbstractEntityDbLoader; all behaviour is inherited.
 */
public class MssqlEntityDbLoader extends AbstractEntityDbLoader {
	
	/**
	 * Creates an instance that can be used for database management.
	 */
	public MssqlEntityDbLoader(Project project, DbManager dbManager) {
		super(project, dbManager);
	}
}
