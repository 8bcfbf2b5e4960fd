/*
 * Adds entity attributes to a named view of that entity and reports which ones were accepted and
 * which were refused. run executes appendAttributes inside a write command. appendAttributes finds
 * the view and classifies each attribute with getAttributeAppendNecessity. It then builds a
 * property for every accepted attribute, giving reference and embedded attributes a nested _local
 * or _minimal view, and saves the view config.
 */
package com.telsaria.studio.backend.ed.attr;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewModel.PropertyModel;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.backend.util.StudioUtils;
import com.intellij.openapi.project.Project;

import java.util.Collection;

public class ViewAttributeAppender {

    private Project project;
    private Entity entity;
    private String viewName;
    private Collection<EntityAttribute> attributes;

    public ViewAttributeAppender(Project project, Entity entity, String viewName, Collection<EntityAttribute> attributes) {
        this.project = project;
        this.entity = entity;
        this.viewName = viewName;
        this.attributes = attributes;
    }

    /**
     * The result built by appendAttributes is handed back through the write command helper.
     */
    public ViewAttributeAppendResult run() {
        return StudioUtils.runWriteCommandAction(project, "Append attribute", this::appendAttributes);
    }

    private ViewAttributeAppendResult appendAttributes(){
        ViewAttributeAppendResult result = new ViewAttributeAppendResult();
        ViewPsi view = null;
        // Only a view that is a ViewPsi and matches viewName is used; without one an empty result
        // is returned and nothing is saved.
        for (View v : entity.getViews()) {
            if(viewName.equals(v.getName()) && v instanceof ViewPsi){
                view = (ViewPsi)v;
                break;
            }
        }
        if(view==null)
            return result;

        for (EntityAttribute attr : attributes) {
            AppendNecessity appendNecessity = getAttributeAppendNecessity(view, entity, attr);
            // IGNORE has no case, so such attributes end up in neither list.
            switch (appendNecessity){
                case YES: result.getAddedAttributes().add(attr);
                    break;
                case NO: result.getNotAddedAttributes().add(attr);
                    break;
            }
        }

        for (EntityAttribute attribute : result.getAddedAttributes()) {
            PropertyModel attributeReference = new PropertyModel();
            attributeReference.setName(attribute.getName());
            Entity attrEntity = null;
            // Reference and embedded attributes become class properties, with their type cast to
            // Entity.
            if (attribute.isClass() || attribute.isEmbedded()) {
                attributeReference.setClass(true);
                attrEntity =  (Entity) attribute.getType();
                attributeReference.setEntity(attrEntity);
            }

            if (attribute.isClass()) {
                // A to-many reference gets the target entity's _local view and a to-one reference
                // its _minimal view; the view object is looked up only when the target entity is
                // known.
                if (attribute.getCardinality().isMany()) {
                    attributeReference.setViewName("_local");
                    attributeReference.setView(attrEntity == null ? null : attrEntity.getView("_local"));
                } else {
                    attributeReference.setViewName("_minimal");
                    attributeReference.setView(attrEntity == null ? null : attrEntity.getView("_minimal"));
                }
            }

            // Embedded attributes use the target's _local view.
            if (attribute.isEmbedded()) {
                attributeReference.setViewName("_local");
                attributeReference.setView(attrEntity == null ? null : attrEntity.getView("_local"));
            }

            // An existing property of that name is left untouched, though the attribute is still
            // reported as added.
            if (view.getProperty(attributeReference.getName()) == null) {
                view.addProperty(attributeReference.getName()).copyFrom(attributeReference);
            }
        }

        // Saved whenever the view was found, even if no property changed.
        view.getViewConfig().save();

        return result;
    }

    /**
     * Reference or embedded attributes are refused only for system views. A plain attribute is
     * ignored for a _local view or a view extending _local. For _minimal or _base, or a view
     * extending one of them, it is ignored when it belongs to the name pattern. Otherwise it is
     * refused for those views themselves and accepted for a view extending them. Example: a plain
     * title attribute outside the name pattern gives YES for a view with parent _base and NO for
     * _base itself.
     */
    private AppendNecessity getAttributeAppendNecessity(View view, Entity entity, EntityAttribute attribute){

        Collection<EntityAttribute> namePatternAttributes = EntityDesignHelper.getNamePatternAttributes(entity, true);

        if(attribute.isClass() || attribute.isEmbedded()){
            if(view.isSystem())
                return AppendNecessity.NO;
            return AppendNecessity.YES;
        } else {
            if("_local".equals(view.getName())){
                return AppendNecessity.IGNORE;
            } else if("_minimal".equals(view.getName()) || "_base".equals(view.getName())){
                if(namePatternAttributes.contains(attribute))
                    return AppendNecessity.IGNORE;
                else {
                    return AppendNecessity.NO;
                }
            } else if("_local".equals(view.getParentName())){
                return AppendNecessity.IGNORE;
            } else if("_minimal".equals(view.getParentName()) || "_base".equals(view.getParentName())){
                if(namePatternAttributes.contains(attribute))
                    return AppendNecessity.IGNORE;
                else {
                    return AppendNecessity.YES;
                }
            } else {
                return AppendNecessity.YES;
            }
        }

    }

}
