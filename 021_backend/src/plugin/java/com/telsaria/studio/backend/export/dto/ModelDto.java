/*
 * Holds the exported project model as public fields that the exporter fills and Gson writes out as
 * JSON.
 */
package com.telsaria.studio.backend.export.dto;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.RestQuery;
import com.telsaria.studio.backend.model.View;

import java.util.ArrayList;
import java.util.List;

public class ModelDto {
    public StudioProjectDto project;
    public List<Entity> entities;
    public List<com.telsaria.studio.backend.model.Enum> enums;
    public List<Entity> baseProjectEntities;
    public List<View> views;
    public List<RestQuery> restQueries;
    /**
     * Starts as an empty list rather than null, so the exporter can append services directly.
     */
    public List<RestServiceDto> restServices = new ArrayList<>();
}
