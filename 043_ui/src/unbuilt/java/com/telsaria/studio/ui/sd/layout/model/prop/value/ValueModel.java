/*
 * Holds one node of a tree of attribute values and child nodes, and writes it to or reads it from
 * IntelliJ XML tags. toXml skips a node whose inheritance state is PARENT. For any other node it
 * opens a subtag when xmlName is set, adds an ext:index attribute when an index is set, writes
 * properties only for named nodes, and then recurses into the children. fromXml mirrors this,
 * except that reading children is left to each subclass. isEqual compares two trees structurally,
 * treating missing and blank values alike. copy deep-clones through Java serialization, so every
 * object reachable from the node must be serializable.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.backend.util.StudioXml;
import com.telsaria.studio.ui.sd.layout.model.IdentifiableModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlTag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class ValueModel implements IdentifiableModel<ValueModel>, Serializable {
    /**
     * Key of the id attribute; getId reads it, and writeProperties writes it even when its value's
     * state is PARENT.
     */
    public static final String ID = "id";

    /**
     * Insertion-ordered, so attributes are written back in the order they were read or first set.
     */
    private Map<String, PropertyValue> properties = new LinkedHashMap<>();

    private List<ValueModel> children = new ArrayList<>();

    /**
     * NEW unless changed; PARENT makes toXml drop this node and all its children.
     */
    protected InheritanceState inheritanceState = InheritanceState.NEW;

    /**
     * A null name makes the node a pass-through: no subtag is created, no attributes are read or
     * written, and only the children are handled.
     */
    protected String xmlName;
    protected String namespaceUri;
    protected String namespacePrefix;
    protected ValueModel ancestorModel;
    protected Integer index;

    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState = inheritanceState;
    }

    public void toXml(XmlTag parentTag) {
        if (InheritanceState.PARENT == inheritanceState) {
            return;
        }

        XmlTag tag;
        if (xmlName == null) {
            tag = parentTag;
        } else {
            tag = CubaXmlUtil.addSubTag(parentTag, namespaceUri, getXmlName());
        }
        // The index goes on whichever tag was chosen, so for an unnamed node it lands on the
        // parent tag.
        addIndexAttribute(tag);

        if (xmlName != null) {
            writeProperties(tag);
        }
        writeChildren(tag);
    }

    /**
     * The ext namespace is declared on the file's root tag only when it is absent or empty there,
     * using the project's platform major.minor version; it is never redeclared.
     */
    protected void addIndexAttribute(XmlTag tag) {
        if (getIndex() != null) {
            XmlTag fileRootTag = CubaXmlUtil.getFileRootTag(tag);
            if (Strings.emptyToNull(fileRootTag.getAttributeValue("xmlns:ext")) == null) {
                fileRootTag.setAttribute("xmlns:ext",
                        StudioXml.getExtNamespace(
                                PlatformVersion.getMajorMinorNN(
                                        PlatformVersion.getVersion(tag.getProject()))));
            }
            tag.setAttribute("ext:index", index.toString());
        }
    }

    /**
     * An attribute is written only if it is not excluded, its state is not PARENT (id is exempt),
     * and its value's toString is non-empty. For example, caption="" is skipped, while id with
     * state PARENT is still written.
     */
    protected void writeProperties(XmlTag tag) {
        for (String propName : properties.keySet()) {
            PropertyValue propertyValue = properties.get(propName);
            if (!unusedProperties().contains(propName)
                    && (propertyValue.getState() != InheritanceState.PARENT || propName.equals(ID))
                    && propertyValue.getValue() != null && !propertyValue.getValue().toString().equals("")) {
                tag.setAttribute(propName, propertyValue.getValue().toString());
            }
        }
    }

    /**
     * Hook for subclasses to name properties that are kept in the model but never written.
     */
    protected Collection<String> unusedProperties() {
        return Collections.emptyList();
    }

    protected void writeChildren(XmlTag parentTag) {
        List<ValueModel> children = getChildren();
        for (ValueModel child : children) {
            child.toXml(parentTag);
        }
    }

    /**
     * The tag must be the one this node maps to; readChildren decides how child nodes are found
     * and built.
     */
    public void fromXml(XmlTag tag) {
        if (xmlName != null) {
            readProperties(tag);
        }
        readChildren(tag);
    }

    protected void readProperties(XmlTag tag) {
        for (XmlAttribute xmlAttribute : tag.getAttributes()) {
            // Only a prefixed ext:index whose namespace resolves counts as the index. tryParse
            // yields null for text such as "abc", and a null value becomes "", which also parses
            // to null, so either case clears the index.
            if (Objects.equals("ext:index", xmlAttribute.getName())
                    && StringUtils.isNotBlank(xmlAttribute.getNamespace())) {
                setIndex(Ints.tryParse(StringUtils.defaultString(xmlAttribute.getValue())));
            } else {
                // Stored as a string; a repeated name replaces the value but keeps its first
                // position in the map.
                properties.put(xmlAttribute.getName(),
                        new PropertyValue(xmlAttribute.getValue()));
            }
        }
    }

    protected abstract void readChildren(XmlTag tag);

    /**
     * Returns the live list, so callers that add or remove entries change this model directly.
     */
    public List<ValueModel> getChildren() {
        return children;
    }

    public Map<String, PropertyValue> getProperties() {
        return properties;
    }

    @Override
    public String getId() {
        PropertyValue idValue = properties.get(ID);
        if (idValue != null) {
            // The cast fails with ClassCastException if the id was set to a value that is not a
            // String.
            return (String) idValue.getValue();
        }
        return null;
    }

    @Override
    public String getXmlName() {
        return xmlName;
    }

    public void setXmlName(String xmlName) {
        this.xmlName = xmlName;
    }

    /**
     * With prefix "ext" and name "table" this gives "ext:table"; a null or empty prefix gives just
     * "table".
     */
    protected String getQualifiedName() {
        return Strings.isNullOrEmpty(namespacePrefix) ? getXmlName() :
                namespacePrefix + ":" + getXmlName();
    }

    @Override
    public boolean isEqual(ValueModel other) {
        if (other == null)
            return false;

        // The classes must match exactly, so an instance of a subclass never equals an instance of
        // its superclass.
        if (!other.getClass().equals(getClass()))
            return false;

        // The keys of both maps are walked. A key absent on the other side counts as an empty
        // value. Children must match pairwise in the same order.
        Map<String, PropertyValue> otherProperties = other.getProperties();
        Set<Map.Entry<String, PropertyValue>> propertiesSet = properties.entrySet();
        for (Map.Entry<String, PropertyValue> entry : propertiesSet) {
            PropertyValue otherpropValue = otherProperties.get(entry.getKey());
            PropertyValue propValue = entry.getValue();
            if (!equalsPropertyValue(otherpropValue, propValue))
                return false;
        }
        for (Map.Entry<String, PropertyValue> entry : otherProperties.entrySet()) {
            if (!properties.containsKey(entry.getKey()) && !isEmptyPropertyValue(entry.getValue()))
                return false;
        }
        if (children.size() != other.getChildren().size())
            return false;
        for (int i = 0; i < children.size(); i++) {
            if (!children.get(i).isEqual(other.getChildren().get(i)))
                return false;
        }
        return true;
    }

    /**
     * Two empty values are equal, for example null and "  ". Otherwise both must be present and
     * pass equalsTrimmed, so null against "x" is unequal.
     */
    private boolean equalsPropertyValue(PropertyValue prop1val, PropertyValue prop2val) {
        if (isEmptyPropertyValue(prop1val) && isEmptyPropertyValue(prop2val))
            return true;
        return prop1val != null && prop2val != null
                && StudioUtils.equalsTrimmed(prop2val.getValue(), prop1val.getValue());
    }

    /**
     * Only a missing wrapper, a null value or a blank string counts as empty; a non-string value
     * such as 0 does not.
     */
    public boolean isEmptyPropertyValue(PropertyValue propertyValue) {
        if (propertyValue == null)
            return true;
        Object value = propertyValue.getValue();
        return value == null || (value instanceof String && org.apache.commons.lang3.StringUtils.isBlank((String) value));
    }

    @Nullable
    public <T> T getPropertyValue(String propertyName) {
        PropertyValue pv = getProperties().get(propertyName);
        return pv == null ? null : (T) pv.getValue();
    }

    public void setPropertyValue(String propertyName, Object value) {
        properties.put(propertyName, new PropertyValue(value));
    }

    public ValueModel getAncestorModel() {
        return ancestorModel;
    }

    /**
     * The ancestor's internal id is taken over only for a non-null ancestor; passing null leaves
     * the current id as it is.
     */
    public void setAncestorModel(ValueModel ancestorModel) {
        this.ancestorModel = ancestorModel;
        if (ancestorModel != null) {
            setInternalId(ancestorModel.getInternalId());
        }
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    @Override
    public void setInternalId(UUID ancestorInternalId) {

    }

    @Override
    public UUID getInternalId() {
        return null;
    }

    /**
     * ancestorModel is a serialized field, so the clone gets its own copy of the ancestor rather
     * than sharing it.
     */
    public ValueModel copy() {
        return SerializationUtils.clone(this);
    }
}
