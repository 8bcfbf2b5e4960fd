/*
 * Forms the base of a tree of editable values that mirrors XML elements: each model has ordered
 * attribute properties, ordered child models and an optional tag name. fromXml reads attributes
 * and then lets the subclass build children. toXml adds a tag and writes the index, attributes and
 * children, skipping anything in PARENT state. isEqual compares trees by class, property values
 * and children in order, and copy clones a tree through serialization.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.backend.util.StudioXml;
import com.telsaria.studio.ui.sd.layout.model.IdentifiableModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.util.CubaXmlUtil;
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
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;

public abstract class ValueModel implements IdentifiableModel<ValueModel>, Serializable {
    public static final String ID = "id";

    /**
     * Insertion order is kept, so attributes are written back in the order they were read or set.
     */
    private Map<String, PropertyValue> properties = new LinkedHashMap<>();
    /**
     * Order matters: isEqual compares children position by position, and toXml writes them in this
     * order.
     */
    private List<ValueModel> children = new ArrayList<>();
    protected InheritanceState inheritanceState = InheritanceState.NEW;
    /**
     * A null name marks a container that has no tag of its own and whose children sit directly in
     * the enclosing tag.
     */
    protected String xmlName;
    protected String namespaceUri;
    protected String namespacePrefix;

    protected ValueModel ancestorModel;

    /**
     * Position taken from an ext:index attribute; when it is null, no index is written.
     */
    protected Integer index;

    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState = inheritanceState;
    }


    /**
     * A model in PARENT state writes nothing at all, including its children.
     */
    public void toXml(XmlTag parent) {
        if(InheritanceState.PARENT != inheritanceState) {
            // without an xml name the children are written straight into the parent tag
            XmlTag currentTag = parent;
            if(xmlName != null) {
                currentTag = CubaXmlUtil.addSubTag(parent, namespaceUri, getXmlName());
            }
            // For a container, the index attribute lands on the enclosing tag itself.
            addIndexAttribute(currentTag);
            if(xmlName != null) {
                writeProperties(currentTag);
            }
            writeChildren(currentTag);
        }
    }

    /**
     * Before ext:index is set, the file's root tag gets an xmlns:ext declaration for the project's
     * platform version if it has none, so the prefix is bound.
     */
    protected void addIndexAttribute(XmlTag xmlTag) {
        if (getIndex() != null) {
            XmlTag rootTag = CubaXmlUtil.getFileRootTag(xmlTag);
            if (Strings.emptyToNull(rootTag.getAttributeValue("xmlns:ext")) == null)
                rootTag.setAttribute("xmlns:ext", StudioXml.getExtNamespace(PlatformVersion.getMajorMinorNN(PlatformVersion.getVersion(xmlTag.getProject()))));

            xmlTag.setAttribute("ext:index", index.toString());
        }
    }

    protected void writeProperties(XmlTag parent) {
        for (String propertyName : properties.keySet()) {
            PropertyValue propertyValue = properties.get(propertyName);
            if(!unusedProperties().contains(propertyName)) {
                // Inherited values are skipped except the id; for example, id="t1" and
                // caption="X", both in PARENT state, yield only id="t1".
                if(propertyValue.getState() != InheritanceState.PARENT || propertyName.equals(ID) ) {
                    final Object propValue = propertyValue.getValue();
                    // Null values and values whose text form is empty produce no attribute.
                    if(propValue != null && !propValue.toString().equals("")) {
                        parent.setAttribute(propertyName, propValue.toString());
                    }
                }
            }
        }
    }

    /**
     * Subclasses list property names here to keep them out of the written attributes.
     */
    protected  Collection<String> unusedProperties() {
        return Collections.emptyList();
    }

    protected void writeChildren(XmlTag parent) {
        for (ValueModel child : getChildren()) {
            child.toXml(parent);
        }
    }



    /**
     * Containers read no attributes; only readChildren runs for them.
     */
    public void fromXml(XmlTag xmlTag) {
        if(xmlName != null) {
            readProperties(xmlTag);
        }
        readChildren(xmlTag);
    }

    protected void readProperties(XmlTag xmlTag) {
        for (XmlAttribute attribute : xmlTag.getAttributes()) {
            // a namespaced ext:index attribute sets the index instead of becoming a property
            if (Objects.equals("ext:index", attribute.getName()) && StringUtils.isNotBlank(attribute.getNamespace())) {
                // A missing value, or one that is not a whole number, leaves the index null.
                setIndex(Ints.tryParse(StringUtils.defaultString(attribute.getValue())));
            } else {
                properties.put(attribute.getName(), new PropertyValue(attribute.getValue()));
            }
        }
    }

    /**
     * Subclasses build their child models from the tag here; fromXml calls this after
     * readProperties.
     */
    protected abstract void readChildren(XmlTag xmlTag);

    public List<ValueModel> getChildren() {
        return children;
    }

    public Map<String, PropertyValue> getProperties() {
        return properties;
    }

    @Override
    public String getId() {
        PropertyValue pv = properties.get(ID);
        if (pv != null) {
            return (String) pv.getValue();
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
     * For example, prefix ext with tag name column gives ext:column, while an empty prefix gives
     * just column.
     */
    protected String getQualifiedName() {
        return !Strings.isNullOrEmpty(namespacePrefix) ? namespacePrefix + ":" + getXmlName() : getXmlName();
    }

    /**
     * Models of different classes are never equal, and children must match in count and pairwise
     * in order.
     */
    @Override
    public boolean isEqual(ValueModel model) {
        if(model == null) {
            return false;
        }
        if(!model.getClass().equals(getClass())) {
            return false;
        }
        Map<String, PropertyValue> modelProperties = model.getProperties();
        // The keys of both maps are walked; a key absent from the other side compares as empty, so
        // a blank value equals a missing one.
        for (Map.Entry<String, PropertyValue> entry : this.properties.entrySet()) {
            if(!equalsPropertyValue(modelProperties.get(entry.getKey()), entry.getValue())) {
                return false;
            }
        }
        // For example, if this model has no caption while the other has caption " ", the blank
        // value counts as empty, so they stay equal.
        for (Map.Entry<String, PropertyValue> entry : modelProperties.entrySet()) {
            if(!this.properties.containsKey(entry.getKey()) && !isEmptyPropertyValue(entry.getValue())) {
                return false;
            }
        }
        if(this.children.size() == model.getChildren().size()) {
            for (int i = 0; i < this.children.size(); i++) {
                if(!children.get(i).isEqual(model.getChildren().get(i))) {
                    return false;
                }
            }
        }
        else {
            return false;
        }

        return true;
    }

    /**
     * Two empty values match, including null against blank; otherwise both must exist, and their
     * values are compared by StudioUtils.equalsTrimmed.
     */
    private boolean equalsPropertyValue(PropertyValue v1, PropertyValue v2) {
        if(isEmptyPropertyValue(v1) && isEmptyPropertyValue(v2)) {
            return true;
        }
        if(v1 == null || v2 == null) {
            return false;
        }
        return StudioUtils.equalsTrimmed(v2.getValue(), v1.getValue());
    }


    /**
     * Null wrappers, null values and blank strings count as empty; a non-string value is empty
     * only when it is null.
     */
    public boolean isEmptyPropertyValue(PropertyValue propertyValue) {
        if(propertyValue == null) {
            return true;
        }
        Object value = propertyValue.getValue();
        return value == null
                || (value instanceof String && StringUtils.isBlank((String) value));
    }

    /**
     * The cast is unchecked, so asking for the wrong type fails with ClassCastException where the
     * caller uses the result, not here.
     */
    @Nullable
    public <T> T getPropertyValue(String propertyName) {
        PropertyValue pv = getProperties().get(propertyName);
        if (pv == null) {
            return null;
        }
        return (T) pv.getValue();
    }

    /**
     * Replaces any earlier PropertyValue under this name with a new one wrapping the value.
     */
    public void setPropertyValue(String propertyName, Object value) {
        properties.put(propertyName, new PropertyValue(value));
    }

    public ValueModel getAncestorModel() {
        return ancestorModel;
    }

    /**
     * A non-null ancestor passes its internal id on through setInternalId, which subclasses may
     * override.
     */
    public void setAncestorModel(ValueModel ancestorModel) {
        this.ancestorModel = ancestorModel;
        if(ancestorModel != null) {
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
    public void setInternalId(UUID uuid) {

    }

    @Override
    public UUID getInternalId() {
        return null;
    }

    /**
     * Makes a deep copy by Java serialization: everything reachable, including ancestorModel, is
     * cloned, and any stored value that is not serializable makes the clone fail.
     */
    public ValueModel copy() {
       return (ValueModel) SerializationUtils.clone(this);
    }
}
