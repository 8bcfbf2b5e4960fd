/*
 * Presents a view element of the DOM as a View model object, with each getter and setter going
 * through MetadataUtil.ra or MetadataUtil.wa to the ViewItem attributes. One cached wrapper exists
 * per XML tag, and its ViewConfig is taken from the containing file when the wrapper is built.
 * Properties are exposed as cached ViewPsi$PropertyPsi wrappers, and getPropertyEx extends a
 * lookup through the chain of parent views. Copying either duplicates the DOM directly or, for
 * other View implementations, clears the existing properties and rebuilds them through the setters
 * and addProperty.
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
import com.intellij.util.xml.DomElement;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class ViewPsi extends View {

    private static final Key<CachedValue<ViewPsi>> KEY =
            Key.create(ViewPsi.class.getName() + ":CACHED_KEY");

    private ViewConfig viewConfig;

    private ViewItem configItem;

    /**
     * The ViewConfig is only set when the element has a tag and the file has a virtual file.
     * Otherwise it stays null until setViewConfig is called.
     */
    private ViewPsi(ViewItem configItem) {
        this.configItem = configItem;
        XmlTag xmlTag = configItem.getXmlTag();
        if (xmlTag != null) {
            XmlFile containingFile = (XmlFile) xmlTag.getContainingFile();
            if (containingFile.getVirtualFile() != null) {
                this.viewConfig = ViewConfig.getInstance(containingFile);
            }
        }
    }

    /**
     * Returns the cached instance of ViewPsi for the given DOM element,
     * or null if the element has no xml tag.
     *
     * @param configItem dom element
     * @return dom view or null
     */
    @Nullable
    public static ViewPsi getInstance(ViewItem configItem) {
        return MetadataUtil.ra(() -> {
            XmlTag tag = configItem.getXmlTag();
            if (tag != null)
                return CachedValuesManager.getCachedValue(tag, KEY,
                        () -> CachedValueProvider$Result.create(new ViewPsi(configItem),
                                tag));
            return null;
        });
    }

    /**
     * Held only in this wrapper's field, not in the XML, so it is lost when the cache rebuilds the
     * wrapper after the tag changes.
     */
    @Override
    public ViewConfig getViewConfig() {
        return this.viewConfig;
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
            // A class reference takes precedence, and the entity-by-name attribute is only
            // consulted when the class reference is unset.
            Entity entity = configItem.getEntityByClass().getValue();
            if (entity != null) {
                return entity;
            } else {
                return configItem.getEntityByName().getValue();
            }
        });
    }

    @Override
    public void setEntity(Entity entity) {
        // Writes into whichever form the view already uses. When a class reference exists it is
        // replaced and the name form is removed, and otherwise the name form is set.
        MetadataUtil.wa(() -> {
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
        // A missing attribute reads as false.
        return Boolean.TRUE.equals(MetadataUtil.ra(() -> configItem.getOverwrite().getValue()));
    }

    @Override
    public void setOverwrite(boolean overwrite) {
        MetadataUtil.wa(() -> {
            // False removes the attribute, so only true is ever written.
            if (!overwrite) configItem.getOverwrite().undefine();
            else configItem.getOverwrite().setValue(true);
        });
    }

    @Override
    public boolean isSystemProperties() {
        return Boolean.TRUE.equals(MetadataUtil.ra(() -> configItem.getSystemProperties().getValue()));
    }

    @Override
    public void setSystemProperties(boolean value) {
        // As with overwrite, false undefines the attribute rather than storing false.
        MetadataUtil.wa(() -> {
            if (value) {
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
        // Exactly three reserved names mark a system view, and any other name, including null,
        // gives false.
        String name = getName();
        return "_minimal".equals(name) ||
                "_local".equals(name) ||
                "_base".equals(name);
    }

    @Override
    public String getParentName() {
        // Reads the same parent-view-name attribute as getParentViewName.
        return MetadataUtil.ra(() -> configItem.getParentViewName().getValue());
    }

    @Override
    public void setParentName(String name) {
        MetadataUtil.wa(() -> configItem.getParentViewName().setValue(name));
    }

    @Override
    public List<View$Property> getProperties() {
        // Blank-named property elements are left out, which also guarantees that every returned
        // property has a non-null name.
        return MetadataUtil.ra(() -> {
            List<View$Property> list = new ArrayList<>();
            for (PropertyItem itm : configItem.getProperties()) {
                if (StringUtils.isNotBlank(itm.getName().getValue()))
                    list.add(ViewPsi$PropertyPsi.getInstance(itm));
            }
            return list;
        });
    }

    @Override
    public void setProperties(List<View$Property> properties) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Nullable
    public View$Property getProperty(String name) {
        // Only this view's own properties are searched, and it returns null when none matches.
        for (View$Property prop : getProperties()) {
            if (prop.getName().equals(name)) {
                return prop;
            }
        }
        return null;
    }

    @Override
    public View$Property getPropertyEx(String name) {
        // For example, when this view lacks a name property but its parent has one, the parent's
        // is returned. The lookup continues up the parent chain until a match is found or there is
        // no parent.
        View$Property viewProperty = getProperty(name);
        if (viewProperty == null) {
            View parent = getParent();
            if (parent != null) {
                viewProperty = parent.getPropertyEx(name);
            }
        }
        return viewProperty;
    }

    public ViewItem getConfigItem() {
        return configItem;
    }

    @Override
    public String toString() {
        return getName();
    }

    public View copyFromWithoutConfig(View newView) {
        MetadataUtil.wa(() -> copyProperties(newView));
        return this;
    }

    /**
     * Existing property elements are undefined first so that the copied list replaces them rather
     * than adding to them. The caller must run this inside MetadataUtil.wa, as both copy methods
     * here do.
     */
    public void copyProperties(View newView) {
        configItem.getProperties().forEach(DomElement::undefine);
        setEntity(newView.getEntity());
        setName(newView.getName());
        setOverwrite(newView.isOverwrite());
        setParentName(newView.getParentName());
        setSystemProperties(newView.isSystemProperties());
        setViewConfig(newView.getViewConfig());
        for (View$Property prop : newView.getProperties()) {
            addProperty(prop.getName()).copyFrom(prop);
        }
    }

    @Override
    public View copyFrom(View newView) {
        // Checked only when Java assertions are enabled.
        assert (newView.getViewConfig().equals(this.getViewConfig()))
                : "Unable to copy from view from another view config";

        // Another ViewPsi is copied element to element at the DOM level. Any other View is copied
        // field by field through copyProperties.
        if (newView instanceof ViewPsi) {
            MetadataUtil.wa(() -> configItem.copyFrom(((ViewPsi) newView).configItem));
        } else {
            MetadataUtil.wa(() -> copyProperties(newView));
        }
        return this;
    }

    @Override
    public int compareTo(View o) {
        // Orders views by name, and throws NullPointerException when this view's name is null.
        return getName().compareTo(o.getName());
    }

    public ViewPsi$PropertyPsi addProperty(String name) {
        // Appends a new property element to this view's DOM and returns its cached wrapper with
        // the name already set.
        ViewPsi$PropertyPsi prop = ViewPsi$PropertyPsi.getInstance(configItem.addProperty());
        prop.setName(name);
        return prop;
    }
}
