package com.telsaria.studio.ui.common.autocomplete.jpql;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entities a JPQL query of the project can name, by entity name: those of the base projects
 * that suit the project, then the project's own.
 */
public class DomainModelBuilder {

    private Project project;

    public DomainModelBuilder(Project project) {
        this.project = project;
    }

    public Map<String, Entity> produce() {
        // Base-project entities come first, then the project's own, so that an entity of the
        // project replaces a base-project entity of the same name.
        List<Entity> allEntities = new ArrayList<>();
        for (BaseProject baseProject : project.allBaseProjects()) {
            allEntities.addAll(baseProject.getSuitableEntities(project));
        }
        allEntities.addAll(project.getEntities());

        Map<String, Entity> result = new LinkedHashMap<>();
        for (Entity entity : allEntities) {
            // Unnamed entities are skipped because the model is built by entity name.
            if (Strings.isNullOrEmpty(entity.getName())) continue;
            result.put(entity.getName(), entity);
        }
        return result;
    }
}
