/*
 * Holds four collections describing entities: a name list and maps of labels, metadata models and
 * method templates. Each setter stores the reference it is given and each getter returns that same
 * reference, with no copying or checks. Callers therefore share the collections, and every field
 * stays null until it is set.
 */
package com.telsaria.studio.backend.editor;

import com.telsaria.studio.common.model.AbstractMetaData;

import java.util.List;
import java.util.Map;

public class EntityCatalog {
    private List<String> entityNames;
    private Map<String, String> entityLabels;
    private Map<String, AbstractMetaData> entityModels;
    private Map<String, MethodTemplate> entityAttributes;

    public List<String> getEntityNames() {
        return entityNames;
    }

    public void setEntityNames(List<String> entityNames) {
        this.entityNames = entityNames;
    }

    public Map<String, String> getEntityLabels() {
        return entityLabels;
    }

    public void setEntityLabels(Map<String, String> entityLabels) {
        this.entityLabels = entityLabels;
    }

    public Map<String, AbstractMetaData> getEntityModels() {
        return entityModels;
    }

    public void setEntityModels(Map<String, AbstractMetaData> entityModels) {
        this.entityModels = entityModels;
    }

    public Map<String, MethodTemplate> getEntityAttributes() {
        return entityAttributes;
    }

    public void setEntityAttributes(Map<String, MethodTemplate> entityAttributes) {
        this.entityAttributes = entityAttributes;
    }
}
