/*
 * Adds entity attributes to one named view of an entity inside a write command and reports which
 * were added and which were refused. run wraps appendAttributes, which finds the view by name and
 * sorts each attribute through getAttributeAppendNecessity into the added set, the not-added set
 * or neither. When the view is a ViewPsi, it then writes a property for each attribute in the
 * added set and saves the view config. The result sets are filled before any write, so they show
 * the classification rather than what was written.
 */
package com.telsaria.studio.backend.ed.attr;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewModel;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.backend.util.StudioUtils;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ViewAttributeAppender {
    private static final Logger LOG = Logger.getInstance(ViewAttributeAppender.class);

    private Project project;

    private Entity entity;

    private String viewName;

    private Collection<EntityAttribute> attributes;

    /**
     * YES puts an attribute in the added set and onto the view, NO puts it in the not-added set,
     * and IGNORE leaves it out of both result sets.
     */
    private enum AppendNecessity {
        YES,
        NO,
        IGNORE
    }

    public ViewAttributeAppender(Project project, Entity entity, String viewName,
                           Collection<EntityAttribute> attributes) {
        this.project = project;
        this.entity = entity;
        this.viewName = viewName;
        this.attributes = attributes;
    }

    /**
     * Hands appendAttributes to StudioUtils.runWriteCommandAction under the command name "Append
     * attribute" and returns the result from it.
     */
    public ViewAttributeAppendResult run() {
        return StudioUtils.runWriteCommandAction(project, "Append attribute", this::appendAttributes);
    }

    private ViewAttributeAppendResult appendAttributes() {
        ViewAttributeAppendResult appendResult = new ViewAttributeAppendResult();
        View view = null;
        // Takes the first view of the entity whose name equals viewName; with no match the empty
        // result is returned and nothing is written.
        for (View v : entity.getViews()) {
            if (viewName.equals(v.getName())) {
                view = v;
                break;
            }
        }
        if (view == null) {
            return appendResult;
        }
        for (EntityAttribute attribute : attributes) {
            AppendNecessity attributeAppendNecessity = getAttributeAppendNecessity(view, entity, attribute);
            switch (attributeAppendNecessity) {
                case YES:
                    appendResult.getAddedAttributes().add(attribute);
                    break;
                case NO:
                    appendResult.getNotAddedAttributes().add(attribute);
                    break;
                case IGNORE:
                default:
            }
        }
        // Only a ViewPsi is edited; for any other view type the added set stays as classified but
        // nothing is written, and that is logged at debug level.
        if (view instanceof ViewPsi) {
            for (EntityAttribute attribute : appendResult.getAddedAttributes()) {
                ViewModel.PropertyModel propertyModel = new ViewModel.PropertyModel();
                propertyModel.setName(attribute.getName());
                Entity domainModel = null;
                if (attribute.isClass() || attribute.isEmbedded()) {
                    propertyModel.setClass(true);
                    domainModel = (Entity) attribute.getType();
                    propertyModel.setEntity(domainModel);
                }
                // Reference attributes get the "_local" view of their entity for to-many
                // cardinality and "_minimal" otherwise, so a one-to-many attribute gets "_local"
                // and a many-to-one gets "_minimal".
                if (attribute.isClass()) {
                    // todo fix for not cuba view
                    if (attribute.getCardinality().isMany()) {
                        propertyModel.setViewName("_local");
                        propertyModel.setView(domainModel == null ? null : domainModel.getView("_local"));
                    } else {
                        propertyModel.setViewName("_minimal");
                        propertyModel.setView(domainModel == null ? null : domainModel.getView("_minimal"));
                    }
                }
                // Runs after the reference branch, so an attribute flagged as both class and
                // embedded ends up with "_local".
                if (attribute.isEmbedded()) {
                    propertyModel.setViewName("_local");
                    propertyModel.setView(domainModel == null ? null : domainModel.getView("_local"));
                }
                // A property that already exists under the same name is left untouched, yet the
                // attribute still counts as added in the result.
                if (view.getProperty(propertyModel.getName()) == null) {
                    ((ViewPsi) view).addProperty(propertyModel.getName()).copyFrom(propertyModel);
                }
            }
            // The view config is saved once, after all properties are in place.
            view.getViewConfig().save();
        } else {
            if (!appendResult.getAddedAttributes().isEmpty()) {
                LOG.debug("Can add attributes only to ViewPsi");
            }
        }
        return appendResult;
    }

    /**
     * Reference and embedded attributes are refused for system views and accepted otherwise. A
     * simple attribute is ignored for "_local" or any view whose parent is "_local". In "_minimal"
     * or "_base" it is ignored when it is one of the entity's name pattern attributes and refused
     * otherwise. In views whose parent is "_minimal" or "_base" it is ignored only when in the
     * name pattern. Example: simple attribute "code", not in the name pattern, with view
     * "order-edit" whose parent is "_base", falls through to YES.
     */
    private AppendNecessity getAttributeAppendNecessity(View view, Entity entity, EntityAttribute attribute) {
        Collection<EntityAttribute> namePatternAttributes = EntityDesignHelper.getNamePatternAttributes(entity, true);
        if (attribute.isClass() || attribute.isEmbedded()) {
            if (view.isSystem()) return AppendNecessity.NO;
            else return AppendNecessity.YES;
        }
        // attribute is simple
        if ("_local".equals(view.getName())) {
            return AppendNecessity.IGNORE;
        } else if ("_minimal".equals(view.getName()) || "_base".equals(view.getName())) {
            if (namePatternAttributes.contains(attribute)) return AppendNecessity.IGNORE;
            return AppendNecessity.NO;
        } else {
            if ("_local".equals(view.getParentName())) {
                return AppendNecessity.IGNORE;
            } else if ("_minimal".equals(view.getParentName()) || "_base".equals(view.getParentName())) {
                if (namePatternAttributes.contains(attribute)) return AppendNecessity.IGNORE;
            }
        }
        return AppendNecessity.YES;
    }

    public static class ViewAttributeAppendResult {
        private Set<EntityAttribute> addedAttributes = new HashSet<>();
        private Set<EntityAttribute> notAddedAttributes = new HashSet<>();

        public Set<EntityAttribute> getAddedAttributes() {
            return addedAttributes;
        }

        public Set<EntityAttribute> getNotAddedAttributes() {
            return notAddedAttributes;
        }
    }
}
