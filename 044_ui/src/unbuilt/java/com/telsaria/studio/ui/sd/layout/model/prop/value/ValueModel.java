/*
 * Base for layout models that mirror an XML element: attributes live in an insertion-ordered map
 * of PropertyValue, nested elements in a child list, and each subclass decides in readChildren
 * which subtags become children. fromXml reads attributes, then children; toXml writes the element
 * under a parent tag, skipping nodes inherited from a parent, then writes index, attributes and
 * children recursively. A null xmlName makes a node skip attribute handling and write its children
 * straight into the parent tag.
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
     * LinkedHashMap keeps attributes in read order, which is the order writeProperties emits them;
     * putting an existing key again keeps its position.
     */
    private Map<String, PropertyValue> properties = new LinkedHashMap<>();
    private List<ValueModel> children = new ArrayList<>();

    /**
     * New models start as NEW; PARENT makes toXml skip the whole node.
     */
    protected InheritanceState inheritanceState = InheritanceState.NEW;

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

    public void toXml(XmlTag parentElement) {
        // An inherited node is not written at all, children included.
        if (InheritanceState.PARENT == inheritanceState) {
            return;
        }

        XmlTag tag;
        if (xmlName == null) {
            tag = parentElement;
        } else {
            // Attributes and children go into the tag returned by CubaXmlUtil.addSubTag for
            // namespaceUri and the unprefixed xml name.
            tag = CubaXmlUtil.addSubTag(parentElement, namespaceUri, getXmlName());
        }

        addIndexAttribute(tag);

        if (xmlName != null) {
            writeProperties(tag);
        }
        writeChildren(tag);
    }

    protected void addIndexAttribute(XmlTag tag) {
        // The xmlns:ext declaration is first added to the file root when missing or empty, with a
        // namespace chosen from the platform's major.minor version, so the ext prefix written
        // below is declared.
        if (getIndex() != null) {
            XmlTag rootTag = CubaXmlUtil.getFileRootTag(tag);

            if (Strings.emptyToNull(rootTag.getAttributeValue("xmlns:ext")) == null) {
                String currentVersion = PlatformVersion.getVersion(tag.getProject());

                rootTag.setAttribute("xmlns:ext",
                        StudioXml.getExtNamespace(PlatformVersion.getMajorMinor(currentVersion)));
            }
            tag.setAttribute("ext:index", index.toString());
        }
    }

    protected void writeProperties(XmlTag tag) {
        for (String propertyName : properties.keySet()) {
            PropertyValue propertyValue = properties.get(propertyName);

            // An attribute is written only if the subclass does not list it as unused, it is not
            // inherited (id is kept even then), and its text is non-empty; e.g. id "f1" PARENT,
            // caption "X" PARENT and width "" give just id="f1".
            if ((!unusedProperties().contains(propertyName))
                    && (!(propertyValue.getState() == InheritanceState.PARENT) || propertyName.equals(ID))
                    && propertyValue.getValue() != null && !propertyValue.getValue().toString().equals("")) {
                tag.setAttribute(propertyName, propertyValue.getValue().toString());
            }
        }
    }

    /**
     * Subclasses override this to keep named attributes out of the written tag; here nothing is
     * excluded.
     */
    protected Collection<String> unusedProperties() {
        return Collections.emptyList();
    }

    protected void writeChildren(XmlTag tag) {
        for (ValueModel child : getChildren()) {
            child.toXml(tag);
        }
    }

    public void fromXml(XmlTag rootTag) {
        if (xmlName != null) {
            readProperties(rootTag);
        }
        readChildren(rootTag);
    }

    protected void readProperties(XmlTag rootTag) {
        for (XmlAttribute attribute : rootTag.getAttributes()) {
            // ext:index counts as the index only when the attribute has a namespace; a non-numeric
            // value gives a null index, and without a namespace it is stored as an ordinary
            // property.
            if (Objects.equals("ext:index", attribute.getName())
                    && StringUtils.isNotBlank(attribute.getNamespace())) {
                setIndex(Ints.tryParse(StringUtils.defaultString(attribute.getValue())));
            } else {
                // Keys are full attribute names including any prefix and values are stored as
                // strings; the map is not cleared here, so a repeated read overwrites values but
                // keeps keys absent from the new tag.
                properties.put(attribute.getName(), new PropertyValue(attribute.getValue()));
            }
        }
    }

    protected abstract void readChildren(XmlTag rootTag);

    public List<ValueModel> getChildren() {
        return children;
    }

    public Map<String, PropertyValue> getProperties() {
        return properties;
    }

    @Override
    public String getId() {
        PropertyValue id = properties.get(ID);
        // The cast expects id to be stored as a String, as readProperties does.
        return id != null ? (String) id.getValue() : null;
    }

    @Override
    public String getXmlName() {
        return xmlName;
    }

    protected String getQualifiedName() {
        if (!Strings.isNullOrEmpty(namespacePrefix)) {
            // E.g. prefix "ext" and name "column" give "ext:column"; a null or empty prefix gives
            // the bare name.
            return namespacePrefix + ":" + getXmlName();
        }
        return getXmlName();
    }

    /**
     * Deep compare
     *
     * @return {@code true} if the compared XML nodes are deep equal
     */
    @Override
    public boolean isEqual(ValueModel other) {
        if (other == null)
            return false;

        if (!other.getClass().equals(this.getClass()))
            return false;

        Map<String, PropertyValue> checkedProperties = other.getProperties();
        // Both maps are iterated, so a key on one side only is compared against null. Because
        // an absent value and a blank value count as equal, extra blank attributes don't break
        // equality. State, index and xmlName are not compared.
        for (Map.Entry<String, PropertyValue> ownProperty : this.properties.entrySet()) {
            PropertyValue clone = checkedProperties.get(ownProperty.getKey());
            if (!equalsPropertyValue(clone, ownProperty.getValue())) {
                return false;
            }
        }
        for (Map.Entry<String, PropertyValue> checked : checkedProperties.entrySet()) {
            if (!this.properties.containsKey(checked.getKey()) && !isEmptyPropertyValue(checked.getValue())) {
                return false;
            }
        }

        // Children must match in count and pairwise in order, so reordered children make the trees
        // unequal.
        if (this.children.size() == other.getChildren().size()) {
            for (int i = 0; i < this.children.size(); i++) {
                if (!this.children.get(i).isEqual(other.getChildren().get(i))) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    private boolean equalsPropertyValue(PropertyValue first, PropertyValue second) {
        // A missing entry, a null value and a blank string all count as empty, so absent and "  "
        // are equal; otherwise both must exist and StudioUtils.equalsTrimmed decides.
        if (isEmptyPropertyValue(first) && isEmptyPropertyValue(second)) {
            return true;
        } else {
            return first != null && second != null && StudioUtils.equalsTrimmed(second.getValue(), first.getValue());
        }
    }

    public boolean isEmptyPropertyValue(PropertyValue value) {
        if (value == null) {
            return true;
        } else {
            Object o = value.getValue();
            // Only Strings can be blank; a non-String value such as a Float is never empty.
            return o == null ||
                    (o instanceof String && StringUtils.isBlank((String) o));
        }
    }

    public <T> T getPropertyValue(String name) {
        PropertyValue propertyValue = getProperties().get(name);
        // The cast to T is unchecked, so a mismatch surfaces at the caller; e.g. reading
        // GridColumnValue's Float flex into a String variable throws ClassCastException there.
        return propertyValue == null ? null : (T) propertyValue.getValue();
    }

    public void setPropertyValue(String name, Object value) {
        // Replaces the previous PropertyValue object for the name, including its state, while the
        // key keeps its map position.
        properties.put(name, new PropertyValue(value));
    }

    public ValueModel getAncestorModel() {
        return ancestorModel;
    }

    public void setAncestorModel(ValueModel ancestorModel) {
        this.ancestorModel = ancestorModel;

        if (ancestorModel != null) {
            // Passes the ancestor's internal id to setInternalId, which, like getInternalId, does
            // nothing in this base class.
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
    public void setInternalId(UUID internalId) {
    }

    @Override
    public UUID getInternalId() {
        return null;
    }
}
