/*
 * Wraps a view's DOM element (ViewItem) as a View model object and caches one wrapper per XML tag.
 * Property entries are exposed as ViewPsi$PropertyPsi wrappers of the child elements. The view
 * config is not read from the DOM. It is looked up from the containing XML file at construction
 * and kept in a field that setViewConfig can replace. copyFrom copies the DOM wholesale when the
 * source is also a ViewPsi. Otherwise it goes through copyProperties, which sets scalar values,
 * merges properties by name and removes properties the source lacks.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.dom.view.PropertyItem;
import com.telsaria.studio.backend.dom.view.ViewItem;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.intellij.openapi.util.Key;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider$Result;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class ViewPsi extends View {

    private static final Key<CachedValue<ViewPsi>> KEY = Key.create(ViewPsi.class.getName() + ":CACHED_KEY");

    private ViewConfig viewConfig;

    private ViewItem configItem;

    /**
     * Returns null when the element has no XML tag, since there is nowhere to cache the wrapper.
     */
    @Nullable
    public static ViewPsi getInstance(ViewItem config) {
        return MetadataUtil.ra(() -> {
            XmlTag tag = config.getXmlTag();
            if (tag != null) {
                return CachedValuesManager.getCachedValue(tag, KEY,() ->
                        CachedValueProvider$Result.create(new ViewPsi(config), tag));
            }

            return null;
        });
    }

    private ViewPsi(ViewItem configItem) {
        this.configItem = configItem;

        XmlTag xmlTag = configItem.getXmlTag();
        if (xmlTag != null) {
            XmlFile xmlFile = (XmlFile) xmlTag.getContainingFile();
            // A file without a virtual file, such as one that exists only in memory, leaves
            // viewConfig null.
            if (xmlFile.getVirtualFile() != null) {
                viewConfig = ViewConfig.getInstance(xmlFile);
            }
        }
    }

    @Override
    public ViewConfig getViewConfig() {
        return viewConfig;
    }

    @Override
    public void setViewConfig(ViewConfig viewConfig) {
        this.viewConfig = viewConfig;
    }

    @Override
    public String getParentViewName() {
        return MetadataUtil.ra(() -> configItem.getParentViewName().getValue());
    }

    @Override
    public Entity getEntity() {
        return MetadataUtil.ra(() -> {
            // The entity given by class takes precedence, and the entity given by name is the
            // fallback when no class is set.
            Entity entity = configItem.getEntityByClass().getValue();
            if (entity == null) {
                return configItem.getEntityByName().getValue();
            }

            return entity;
        });
    }

    @Override
    public void setEntity(Entity entity) {
        MetadataUtil.wa(() -> {
            // Keeps whichever form the XML already uses. If a class reference exists, it is
            // replaced and any name reference is removed. Otherwise the entity is written by name.
            if (configItem.getEntityByClass().getValue() != null) {
                configItem.getEntityByClass().setValue(entity);
                configItem.getEntityByName().undefine();
            } else {
                configItem.getEntityByName().setValue(entity);
            }
        });
    }

    @Override
    public boolean isOverwrite() {
        return MetadataUtil.ra(() -> {
            Boolean b = configItem.getOverwrite().getValue();
            return b != null && b;
        });
    }

    @Override
    public void setOverwrite(boolean overwrite) {
        MetadataUtil.wa(() -> {
            // False is stored by undefining the value, so the attribute appears only when it is
            // true; isOverwrite reads an absent value as false.
            if (!overwrite) {
                configItem.getOverwrite().undefine();
            } else {
                configItem.getOverwrite().setValue(true);
            }
        });
    }

    @Override
    public boolean isSystemProperties() {
        return MetadataUtil.ra(() -> {
            Boolean b = configItem.getSystemProperties().getValue();
            return b != null && b;
        });
    }

    @Override
    public void setSystemProperties(boolean b) {
        MetadataUtil.wa(() -> {
            if (b) {
                configItem.getSystemProperties().setValue(true);
            } else {
                configItem.getSystemProperties().undefine();
            }
        });
    }

    @Override
    public String getName() {
        return MetadataUtil.ra(() -> configItem.getName().getValue());
    }

    @Override
    public void setName(String name) {
        MetadataUtil.wa(() -> configItem.getName().setValue(name));
    }

    @Override
    public boolean isSystem() {
        String name = getName();
        // Exactly these three names count as system views.
        return "_minimal".equals(name) || "_local".equals(name) || "_base".equals(name);
    }

    @Override
    public String getParentName() {
        return MetadataUtil.ra(() -> configItem.getParentViewName().getValue());
    }

    @Override
    public void setParentName(String parent) {
        MetadataUtil.wa(() -> configItem.getParentViewName().setValue(parent));
    }

    @Override
    public List<View$Property> getProperties() {
        return MetadataUtil.ra(() -> {
            List<View$Property> properties = new ArrayList<>();

            for (PropertyItem pi : configItem.getProperties()) {
                // Entries with blank names are left out, which guarantees that every returned
                // property has a non-null name.
                if (StringUtils.isNotBlank(pi.getName().getValue())) {
                    properties.add(ViewPsi$PropertyPsi.getInstance(pi));
                }
            }

            return properties;
        });
    }

    @Override
    public void setProperties(List<View$Property> properties) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Nullable
    public View$Property getProperty(String name) {
        for (View$Property property : getProperties()) {
            // Safe to call equals on the name because getProperties filters out blank names; the
            // first match wins.
            if (property.getName().equals(name)) {
                return property;
            }
        }

        return null;
    }

    @Override
    public View$Property getPropertyEx(String propertyName) {
        View$Property property = getProperty(propertyName);
        if (property == null) {
            // When the name is not found locally, the search recurses through parent views until
            // it finds a match or reaches a view with no parent.
            View parent = getParent();
            if (parent != null) {
                property = parent.getPropertyEx(propertyName);
            }
        }

        return property;
    }

    public ViewItem getConfigItem() {
        return configItem;
    }

    @Override
    public String toString() {
        return getName();
    }

    public View copyFromWithoutConfig(View from) {
        // Always copies field by field inside a single wa call, even when the source is a ViewPsi.
        MetadataUtil.wa(() -> copyProperties(from));

        return this;
    }

    public void copyProperties(View from) {
        // The scalar values are set first. Properties are then matched by name: missing ones are
        // created via addProperty and every matched one is filled by copyFrom.
        setEntity(from.getEntity());
        setName(from.getName());
        setOverwrite(from.isOverwrite());
        setParentName(from.getParentName());
        setSystemProperties(from.isSystemProperties());
        setViewConfig(from.getViewConfig());

        for (View$Property p : from.getProperties()) {
            View$Property property = getProperty(p.getName());
            if (property == null) {
                property = addProperty(p.getName());
            }
            property.copyFrom(p);
        }

        // delete old
        for (View$Property p : getProperties()) {
            // The cast below holds because getProperties only produces ViewPsi$PropertyPsi
            // wrappers.
            View$Property property = from.getProperty(p.getName());
            if (property == null) {
                ((ViewPsi$PropertyPsi) p).configItem.undefine();
            }
        }
    }

    /**
     * Copy data from view to current view
     *
     * @param from data source
     * @return current view with updated data.
     */
    @Override
    public View copyFrom(View from) {
        // The check runs only when assertions are enabled; without them, copying across configs
        // goes ahead.
        assert Objects.equals(from.getViewConfig(), getViewConfig()) : "Unable to copy from view from another view config";

        if (from instanceof ViewPsi) {
            ViewItem fromItem = ((ViewPsi) from).configItem;
            MetadataUtil.wa(() -> configItem.copyFrom(fromItem));
        } else {
            MetadataUtil.wa(() -> copyProperties(from));
        }

        return this;
    }

    @Override
    public int compareTo(View o) {
        // Orders views by name; a view with a null name throws NullPointerException here.
        return this.getName().compareTo(o.getName());
    }

    public ViewPsi$PropertyPsi addProperty(String name) {
        // Creates a new child DOM element and names it right away, because getProperties skips
        // unnamed entries.
        ViewPsi$PropertyPsi property = ViewPsi$PropertyPsi.getInstance(configItem.addProperty());
        property.setName(name);
        return property;
    }
}
