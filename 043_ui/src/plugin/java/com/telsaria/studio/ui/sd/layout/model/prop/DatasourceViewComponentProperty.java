/*
 * Edits the view used by a data source component in the screen designer: reading it from
 * descriptor XML, writing it back, offering the view names that can be picked, and clearing a pick
 * that no longer fits. fromXml and _toXml handle two forms. An inline view is a view sub-tag that
 * takes its class from the enclosing element, and any other value goes through ComponentProperty.
 * getOptions finds the entity behind a top-level data source and delegates to getViews, which
 * builds the sorted option set. otherPropertyChanged reuses getOptions whenever the data source's
 * entity property changes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.metadata.view.CubaViews;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.View;
import com.telsaria.studio.backend.model.ViewPsi;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.nogui.DatasourceEntityComponentProperty;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DatasourceViewComponentProperty extends ComponentProperty {

    /**
     * Display key added to the options only on new-type screens; it is not the name of any entity
     * view.
     */
    public static final String INLINE_VIEW_KEY = "Inline View (in descriptor)";

    public static final String VIEW_TAG_OR_ATTR = "view";

    public DatasourceViewComponentProperty() {
        super(VIEW_TAG_OR_ATTR, Type.OBJECT, null, NoGuiComponent.HasDatasourceView.class);
    }

    @Override
    public Object fromXml(XmlTag xml) {
        if (xml == null) {
            return null;
        }
        // An inline view is read only when the view sub-tag and a non-empty class attribute are
        // both present; if either is missing, reading falls back to ComponentProperty.fromXml.
        XmlTag viewTag = xml.findFirstSubTag(VIEW_TAG_OR_ATTR);
        String className = xml.getAttributeValue("class");
        if (viewTag == null || StringUtil.isEmpty(className)) {
            return super.fromXml(xml);
        }
        return CubaViews.createViewFromTag(viewTag, className, null);
    }

    @Override
    public void _toXml(XmlTag xml, Object value) {
        // remove existing tag
        XmlTag[] existed = xml.findSubTags(VIEW_TAG_OR_ATTR);
        // All existing view sub-tags are deleted first. Switching from an inline view to a named
        // one, or writing a new inline view, then leaves no stale or duplicate tag behind.
        for (XmlTag subTag : existed) {
            subTag.delete();
        }

        if (value instanceof ViewPsi) { // Inline view
            // The view attribute is cleared so the element never carries a named view and an
            // inline view at the same time.
            xml.setAttribute(VIEW_TAG_OR_ATTR, null);
            XmlTag viewTag = ((ViewPsi) value).getConfigItem().getXmlTag();
            // If the ViewPsi has no XML tag, nothing is added, and the element ends up with
            // neither the attribute nor a sub-tag.
            if (viewTag != null) {
                // A copy is added, so the source tag stays where it is. name and class are
                // stripped because fromXml takes the class from the enclosing element, not from
                // the view tag.
                XmlTag copy = (XmlTag) viewTag.copy();
                copy.setAttribute("name", null); // remove "name" attribute
                copy.setAttribute("class", null); // remove "class" attribute
                xml.addSubTag(copy, true);
            }
        } else {
            super._toXml(xml, value);
        }
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen context) {
        // Only top-level data sources get options; nested ones and any other component get an
        // empty set, in line with isValid.
        if (!(component instanceof AbstractDataDatasource)) {
            return Collections.emptySet();
        }
        if (((AbstractDataDatasource) component).isNested()) {
            return Collections.emptySet();
        }
        String entityFqn = ((AbstractDataDatasource) component).getEntity();

        // A blank entity name, or a name the StudioProject does not know, also yields an empty
        // set.
        if (!Strings.isNullOrEmpty(entityFqn)) {
            Project project = context.getProject();

            StudioProject studioProject = StudioProject.getInstance(project);

            Entity entity = studioProject.getEntity(entityFqn);
            if (entity != null) {
                return getViews(entity, project, context);
            }
        }

        return Collections.emptySet();
    }

    /**
     * Entity views come first, then parent views when the entity replaces its parent, then the
     * inline key. Example: own [edit, browse], replaced parent [edit, _local] gives sorted [Inline
     * View (in descriptor), _local, browse, edit], since String order puts upper case before
     * underscore before lower case.
     */
    public static Collection<Object> getViews(Entity entity, Project project, Screen context) {
        List<String> options = new ArrayList<>();
        for (View view : entity.getViews()) {
            options.add(view.getName());
        }
        final Entity parent = entity.getParent();
        if (entity.isReplaceParent() && parent != null) {
            for (View v : parent.getViews()) {
                // Parent views whose names the entity already uses are skipped, so the entity's
                // own view shadows the parent's.
                if (!options.contains(v.getName())) {
                    options.add(v.getName());
                }
            }
        }
        // set 'Inline View' in screen of new type
        if (PlatformVersion.platform_7_2_plus(project) && context.getType().isNew()) {
            options.add(INLINE_VIEW_KEY);
        }

        Collections.sort(options);

        // The LinkedHashSet keeps the sorted order and drops any repeated names among the entity's
        // own views.
        return new LinkedHashSet<>(options);
    }


    @Override
    public boolean isValid(Component component) {
        // Nested data sources are excluded here as well, so the property is not shown for them at
        // all.
        return super.isValid(component)
                && component instanceof AbstractDataDatasource && !((AbstractDataDatasource) component).isNested();
    }

    @Override
    public Object getValue(Component component) {
        // The cast assumes the component implements HasDatasourceView, the target class given in
        // the constructor; any other component throws ClassCastException.
        return ((NoGuiComponent.HasDatasourceView) component).getViewObject();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((NoGuiComponent.HasDatasourceView) component).setViewObject(value);
    }

    @Override
    public String getGetterName() {
        // These names must match the methods that getValue and setValue call.
        return "getViewObject";
    }

    @Override
    public String getSetterName() {
        return "setViewObject";
    }

    @Override
    public int getPositionIndex() {
        return 30;
    }

    @Override
    public void otherPropertyChanged(ComponentProperty property, Object previousPropertyValue, Object currentPropertyValue,
                                     ValueHolder currentProperty, Component component, Screen context) {
        // Only a change of the data source's entity matters; every other property change is
        // ignored.
        if (!(property instanceof DatasourceEntityComponentProperty)) {
            return;
        }

        if (!(component instanceof AbstractDataDatasource)) {
            return;
        }

        // Options are recomputed for the new entity. Example: the entity changes to one without
        // the current view "order-edit", so the view is reset to null; a blank view name is left
        // alone.
        Collection<Object> options = getOptions(component, context);
        String view = ((AbstractDataDatasource) component).getViewName();
        if (StringUtils.isNotBlank(view)
                && !options.contains(view)) {
            // reset current view
            currentProperty.setValue(null);
        }
    }

    @Override
    public List<String> usedXmlTags() {
        // Marks the view sub-tag as handled by this property.
        return Collections.singletonList(VIEW_TAG_OR_ATTR);
    }
}
