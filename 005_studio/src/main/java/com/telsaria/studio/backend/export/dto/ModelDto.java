/*
 * Holds the pieces of an exported model. Gson serializes it by reflection, so each public field
 * name becomes a top-level JSON key and each element goes through the adapter registered for its
 * type.
 */
package com.telsaria.studio.backend.export.dto;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RestQuery;
import com.telsaria.studio.common.model.RestService;
import com.telsaria.studio.common.model.View;

import java.util.List;

public class ModelDto {
    public Project project;
    public List<Entity> entities;
    public List<com.telsaria.studio.common.model.Enum> enums;
    public List<Entity> baseProjectEntities;
    public List<View> views;
    public List<RestQuery> restQueries;
    public List<RestService> restServices;
}
