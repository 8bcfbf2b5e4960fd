/*
 * Holds a tree of XML-backed values: each node keeps its attributes as PropertyValue entries in
 * insertion order, plus an ordered list of child nodes. fromXml fills the map from a tag's
 * attributes, and subclasses then read the children; toXml writes the same data back under a
 * sub-tag. A node whose inheritance state is PARENT is left out of the output. A node with no
 * xmlName acts as a transparent wrapper: it neither reads nor writes its own attributes and passes
 * its children straight through. isEqual compares two trees structurally, treating blank and
 * missing values alike.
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

import org.apache.commons.lang.StringUtils;

public abstract class ValueModel implements IdentifiableModel<ValueModel>, Serializable {
    public static final String ID = "id";
    /**
     * A LinkedHashMap keeps attributes in the order they were read, so writeProperties emits them
     * in that same order.
     */
    private Map<String,PropertyValue> properties = new LinkedHashMap<>();
    private List<ValueModel> children = new ArrayList<>();
    /**
     * New models start as NEW; toXml skips any model marked PARENT entirely, including its
     * children.
     */
    protected InheritanceState inheritanceState = InheritanceState.NEW;
    protected String xmlName;
    protected String namespaceUri;
    protected String namespacePrefix;
    protected ValueModel ancestorModel;
    /**
     * Value of the ext:index attribute; null means no index attribute is written.
     */
    protected Integer index;

    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState = inheritanceState;
    }

    public void toXml(XmlTag rootElement){
        if (InheritanceState.PARENT != inheritanceState){
            // With no xmlName, children and the index are written directly into the given tag
            // instead of into a new sub-tag.
            XmlTag tagElement = xmlName == null ? rootElement : CubaXmlUtil.addSubTag(rootElement, namespaceUri, getXmlName());
            addIndexAttribute(tagElement);
            if (xmlName != null) {
                writeProperties(tagElement);
            }
            writeChildren(tagElement);
        }
    }

    protected void addIndexAttribute(XmlTag tagElement){
        if (getIndex() != null) {
            // The ext prefix is declared once on the file's root tag, and only when it is absent
            // or empty. It is derived from the project's platform version and must exist before
            // ext:index is set.
            XmlTag rootTag = CubaXmlUtil.getFileRootTag(tagElement);
            String ns = Strings.emptyToNull(rootTag.getAttributeValue("xmlns:ext"));
            if (ns == null) {
                rootTag.setAttribute("xmlns:ext", StudioXml.getExtNamespace(PlatformVersion.getMajorMinorNN(PlatformVersion.getVersion(tagElement.getProject()))));
            }
            tagElement.setAttribute("ext:index", index.toString());
        }
    }

    protected void writeProperties(XmlTag rootElement){
        for (String propertyName : properties.keySet()) {
            PropertyValue value = properties.get(propertyName);
            // An attribute is skipped if it is listed as unused, inherited from a parent (except
            // id, which is always kept), null, or an empty string. A value of " " is still
            // written, because it is not trimmed here.
            if (!unusedProperties().contains(propertyName) && (value.getState() != InheritanceState.PARENT
                    || propertyName.equals(ID)) && value.getValue() != null && !value.getValue().toString().equals("")) {
                rootElement.setAttribute(propertyName, value.getValue().toString());
            }
        }
    }

    protected Collection<String> unusedProperties() {
        // Subclasses override this to keep specific property names out of the XML.
        return Collections.emptyList();
    }

    protected void writeChildren(XmlTag rootElement) {
        for (ValueModel child : getChildren()) {
            child.toXml(rootElement);
        }
    }

    public void fromXml(XmlTag tagElement) {
        // This mirrors toXml: without an xmlName, only the children are read.
        if (xmlName != null) {
            readProperties(tagElement);
        }
        readChildren(tagElement);
    }

    protected void readProperties(XmlTag tagElement) {
        for (XmlAttribute attribute : tagElement.getAttributes()) {
            // Only a namespaced ext:index goes to index. Ints.tryParse yields null for non-numeric
            // text, and defaultString turns a null value into "", which also yields null rather
            // than throwing.
            if (Objects.equals("ext:index", attribute.getName()) && StringUtils.isNotBlank(attribute.getNamespace())) {
                setIndex(Ints.tryParse(StringUtils.defaultString(attribute.getValue())));
            } else {
                // Every other attribute is stored by its full name and replaces any earlier entry
                // with the same name.
                properties.put(attribute.getName(), new PropertyValue(attribute.getValue()));
            }
        }
    }

    protected abstract void readChildren(XmlTag tagElement);

    public List<ValueModel> getChildren(){
        return children;
    }

    public Map<String, PropertyValue> getProperties(){
        return properties;
    }

    @Override
    public String getId() {
        PropertyValue propertyValue = properties.get(ID);
        if (propertyValue != null) {
            // The id value is expected to be a String.
            return (String) propertyValue.getValue();
        } else {
            return null;
        }
    }

    @Override
    public String getXmlName() {
        return xmlName;
    }

    protected String getQualifiedName() {
        // For example, prefix "ext" and xmlName "button" give "ext:button"; a null or empty prefix
        // gives just the name.
        return !Strings.isNullOrEmpty(namespacePrefix) ? namespacePrefix + ":" + getXmlName() : getXmlName();
    }

    @Override
    public boolean isEqual(ValueModel otherModel) {
        if (otherModel == null) {
            return false;
        }

        // Models of different concrete classes never compare equal, even if their properties
        // match.
        if (!otherModel.getClass().equals(this.getClass())) {
            return false;
        }
        Map<String, PropertyValue> map2 = otherModel.getProperties();
        // Iterates both maps so that keys present in only one map are compared against null.
        // A missing value equals an empty one.
        for (Map.Entry<String, PropertyValue> entry : this.properties.entrySet()) {
            PropertyValue propertyValue = map2.get(entry.getKey());
            if (!equalsPropertyValue(propertyValue, entry.getValue()))
                return false;
        }
        for (Map.Entry<String, PropertyValue> entry : map2.entrySet()) {
            if (!this.properties.containsKey(entry.getKey()) && !isEmptyPropertyValue(entry.getValue()))
                return false;
        }

        // Children must match one for one in the same order, so a reordered child list counts as
        // unequal.
        if (children.size() == otherModel.getChildren().size()) {
            for (int i = 0; i < children.size(); i++) {
                ValueModel model1 = children.get(i);

                if (!model1.isEqual(otherModel.getChildren().get(i))) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    private boolean equalsPropertyValue(PropertyValue first, PropertyValue second) {
        // Null, a null value and a blank string all count as empty, so null versus "  " compares
        // equal. Other values go through StudioUtils.equalsTrimmed.
        if (isEmptyPropertyValue(first) && isEmptyPropertyValue(second)) {
            return true;
        }
        return first != null && second != null && StudioUtils.equalsTrimmed(second.getValue(), first.getValue());
    }

    public boolean isEmptyPropertyValue(PropertyValue propertyValue) {
        if (propertyValue == null) {
            return true;
        }
        Object value = propertyValue.getValue();
        // Only String values are checked for blankness; any non-null non-String value is never
        // empty.
        return value == null || value instanceof String && StringUtils.isBlank((String)value);
    }

    public <T> T getPropertyValue(String name) {
        PropertyValue propertyValue = getProperties().get(name);
        // The cast to T is unchecked, so a type mismatch surfaces as a ClassCastException where
        // the caller uses the result.
        return propertyValue == null ? null : propertyValue.getValue();
    }

    public void setPropertyValue(String name, Object value) {
        // This replaces any existing entry of that name with a fresh PropertyValue.
        properties.put(name, new PropertyValue(value));
    }

    @Override
    public void setInternalId(UUID id) {
    }

    @Override
    public UUID getInternalId() {
        return null;
    }


    public ValueModel getAncestorModel() {
        return ancestorModel;
    }

    /**
     * Both internal-id methods are no-ops in this class, so the copy only takes effect in
     * subclasses that override them.
     */
    public void setAncestorModel(ValueModel ancestorModel) {
        this.ancestorModel = ancestorModel;
        //rewrite id to identify model as child relative it ancestor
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

}
