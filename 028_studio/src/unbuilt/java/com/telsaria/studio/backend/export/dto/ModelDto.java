/*
 * Holds everything exported in one JSON document. No adapter is registered for it, so Gson writes
 * it field by field: each public field name becomes a top-level key, and null fields are left out.
 */
package com.telsaria.studio.backend.export.dto;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Enum;
import com.telsaria.studio.backend.model.RestQuery;
import com.telsaria.studio.backend.model.RestService;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.View;

import java.util.List;

public class ModelDto {
    public StudioProject project;
    public List<Entity> entities;
    public List<Enum> enums;
    public List<Entity> baseProjectEntities;
    public List<View> views;
    public List<RestQuery> restQueries;
    public List<RestService> restServices;
}
