/*
 * Holds everything one export writes. It has no adapter of its own, so Gson writes it by
 * reflection, with each public field name as a top-level JSON key.
 */
package com.telsaria.studio.backend.export.dto;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.View;
import com.telsaria.studio.common.model.QueryConfig;
import com.telsaria.studio.common.model.RestService;
import com.telsaria.studio.common.model.Project;

import java.util.List;

public class ModelDto {
    public Project project;
    public List<Entity> entities;
    public List<com.telsaria.studio.common.model.Enum> enums;
    public List<Entity> baseProjectEntities;
    public List<View> views;
    public List<QueryConfig> restQueries;
    public List<RestService> restServices;
}
