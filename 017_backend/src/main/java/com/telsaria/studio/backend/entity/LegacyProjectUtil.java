package com.telsaria.studio.backend.entity;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;

/**
 * Looks up the base entity classes that the project's base projects provide.
 */
public class LegacyProjectUtil {

    public static Entity findBaseEntity(Project project) {
        return EntityDesignHelper.getDefaultSuperclassEntity(project);
    }

    public static Entity findBaseEntity(Project project, String fqn) {
        return EntityDesignHelper.getDefaultBaseProjectEntity(project, fqn);
    }
}
