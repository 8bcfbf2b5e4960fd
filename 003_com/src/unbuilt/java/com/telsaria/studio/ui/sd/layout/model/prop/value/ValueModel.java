/*
 * Base for models of one XML element in a layout descriptor: attributes are read into an
 * insertion-ordered property map, nested elements become child models built by each subclass's
 * readChildren, and toXml writes both back. fromXml reads properties and then children; toXml
 * creates the element, adds the optional ext:index attribute, writes properties, then recurses
 * into the children. A null xmlName makes the model a transparent container that neither reads nor
 * writes its own attributes and hangs its children directly on the parent. A model in PARENT
 * inheritance state is not written at all.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.Namespaces;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.sd.layout.model.IdentifiableModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ValueModel implements IdentifiableModel<ValueModel>, Serializable {

    public static final String ID = "id";

    /**
     * Keys are attribute names, plus extra keys some subclasses add, such as "text"; the
     * LinkedHashMap keeps read order, and writeProperties follows it.
     */
    private Map<String, PropertyValue> properties = new LinkedHashMap<>();

    /**
     * Returned live by getChildren: subclasses append to it while reading, and this order is the
     * order written out and compared by isEqual.
     */
    private List<ValueModel> children = new ArrayList<>();

    private InheritanceState inheritanceState = InheritanceState.NEW;

    protected String xmlName;

    protected String namespaceUri;

    protected String namespacePrefix;

    protected ValueModel ancestorModel;

    /**
     * Position read from and written as the ext:index attribute; null means no such attribute is
     * written.
     */
    protected Integer index;

    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState = inheritanceState;
    }

    public void toXml(Element parent, App app) {
        // A PARENT state skips the whole subtree, its properties and children included.
        if (InheritanceState.PARENT != inheritanceState) {

            // With no element name, the parent itself receives the index attribute and the
            // children.
            Element propEl = xmlName == null ?
                    parent : DomUtil.appendChild(parent, namespaceUri, getQualifiedName());

            addIndexAttribute(propEl, app);

            if (xmlName != null)
                writeProperties(propEl);

            writeChildren(propEl, app);
        }
    }

    protected void addIndexAttribute(Element propEl, App app) {
        if (getIndex() != null) {
            Document doc = propEl.getOwnerDocument();
            Element documentElement = doc.getDocumentElement();
            // The ext prefix is declared once on the document root; later indexed models find it
            // already set and only add their own attribute.
            if (Strings.emptyToNull(documentElement.getAttribute("xmlns:ext")) == null) {
                String coreNamespacePrefix = "";
                if (app != null) {
                    Project project = app.getService(Project.class);
                    if (project != null) {
                        // Without an app service or project, the empty string is passed to
                        // Namespaces.namespaceFor instead of a formatted platform version.
                        coreNamespacePrefix = ProjectGroups.formatPlatformVersion(project.getBaseProjectsGroup().getPlatformVersion());
                    }
                }
                documentElement.setAttribute("xmlns:ext", Namespaces.namespaceFor(coreNamespacePrefix));
            }
            // setAttribute with a prefixed name creates a plain attribute named "ext:index", which
            // relies on the root declaration above for its prefix.
            propEl.setAttribute("ext:index", index.toString());
        }
    }

    protected void writeProperties(Element propEl) {
        Set<String> propertyNames = properties.keySet();
        for (String name : propertyNames) {
            PropertyValue propValue = properties.get(name);

            // PARENT-state values are skipped except id, and null or empty-string values never
            // produce an attribute, so caption="" read from XML is dropped on write.
            if ((propValue.getState() != InheritanceState.PARENT || name.equals(ID))
                    && propValue.getValue() != null && !propValue.getValue().toString().equals("")) {

                propEl.setAttribute(name, propValue.getValue().toString());
            }
        }
    }

    protected void writeChildren(Element propEl, App app) {
        for (ValueModel child : getChildren()) {
            child.toXml(propEl, app);
        }
    }

    /**
     * Nothing is cleared first, so a second call on the same instance adds the children again;
     * call it once on a fresh instance.
     */
    @SuppressWarnings({"unchecked"})
    public void fromXml(Element element) {
        if (xmlName != null)
            readProperties(element);

        readChildren(element);
    }

    protected void readProperties(Element element) {
        List<Attr> attrs = DomUtil.getAttributes(element);
        for (Attr attr : attrs) {

            // An ext:index attribute is taken as the index only if it has a namespace URI, and
            // Ints.tryParse leaves the index null for non-numeric text such as "a"; otherwise the
            // attribute is kept as an ordinary property.
            if (Objects.equals("ext:index", attr.getName())
                    && StringUtils.isNotBlank(attr.getNamespaceURI())) {
                setIndex(Ints.tryParse(attr.getValue()));
            } else {
                properties.put(attr.getName(), new PropertyValue(attr.getValue()));
            }
        }
    }

    protected abstract void readChildren(Element element);

    public List<ValueModel> getChildren() {
        return children;
    }

    public Map<String, PropertyValue> getProperties() {
        return properties;
    }

    @Override
    public String getId() {
        // The id property is cast to String, so it must have been stored as a string.
        PropertyValue prop = properties.get(ID);
        return prop != null ? (String) prop.getValue() : null;
    }

    @Override
    public String getXmlName() {
        return xmlName;
    }

    protected String getQualifiedName() {
        // With prefix "ext" and name "column" this gives "ext:column"; a null or empty prefix
        // gives the bare name.
        return !Strings.isNullOrEmpty(namespacePrefix) ?
                (namespacePrefix + ":" + getXmlName()) : getXmlName();
    }

    /**
     * Compares only the exact class, the properties and the children; xmlName, index, inheritance
     * state and ancestor are not compared.
     */
    @Override
    public boolean isEqual(ValueModel other) {
        if (other == null) {
            return false;
        }

        if (!other.getClass().equals(this.getClass())) {
            return false;
        }

        // The keys of both maps are walked; a key missing from the other map compares as an
        // empty value.
        Map<String, PropertyValue> otherProperties = other.getProperties();
        for (Map.Entry<String, PropertyValue> entry : this.properties.entrySet()) {
            PropertyValue otherPropValue = otherProperties.get(entry.getKey());
            if (!equalsPropertyValue(otherPropValue, entry.getValue())) {
                return false;
            }
        }
        for (Map.Entry<String, PropertyValue> entry : otherProperties.entrySet()) {
            if (!this.properties.containsKey(entry.getKey()) && !isEmptyPropertyValue(entry.getValue())) {
                return false;
            }
        }

        // Children are compared pairwise by position, so the same children in another order are
        // unequal.
        if (children.size() != other.getChildren().size()) {
            return false;
        }
        for (int i = 0; i < children.size(); i++) {
            ValueModel child = children.get(i);
            if (!child.isEqual(other.getChildren().get(i))) {
                return false;
            }
        }

        return true;
    }

    private boolean equalsPropertyValue(PropertyValue thisValue, PropertyValue otherValue) {
        if (isEmptyPropertyValue(thisValue) && isEmptyPropertyValue(otherValue))
            return true;

        // Reached only when at least one side is non-empty, so a missing side on either end means
        // unequal.
        if (thisValue == null || otherValue == null) {
            return false;
        }
        if (!ExceptionFormatter.objectsEqual(otherValue.getValue(), thisValue.getValue())) {
            return false;
        }
        return true;
    }

    /**
     * A null entry, a null value and a whitespace-only string all count as empty, so caption=" "
     * matches a missing caption; a non-string value such as 0 never counts as empty.
     */
    public boolean isEmptyPropertyValue(PropertyValue propertyValue) {
        if (propertyValue == null)
            return true;

        Object value = propertyValue.getValue();
        return value == null || value instanceof String && StringUtils.isBlank((String) value);
    }

    /**
     * The cast is unchecked: a wrong T fails with ClassCastException where the caller uses the
     * result, and a missing key gives null.
     */
    @SuppressWarnings({"unchecked"})
    public <T> T getPropertyValue(String propertyName) {
        PropertyValue value = getProperties().get(propertyName);
        return value == null ? null : (T) value.getValue();
    }

    public void setPropertyValue(String propertyName, Object propertyValue) {
        // Any existing entry is replaced by a fresh PropertyValue, so the earlier object and its
        // state are discarded.
        properties.put(propertyName, new PropertyValue(propertyValue));
    }

    public ValueModel getAncestorModel() {
        return ancestorModel;
    }

    public void setAncestorModel(ValueModel ancestorModel) {
        this.ancestorModel = ancestorModel;
        // In this class the copy has no effect, because setInternalId is empty and getInternalId
        // returns null.
        if (ancestorModel != null)
            setInternalId(ancestorModel.getInternalId());
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    @Override
    public void setInternalId(UUID internalId) {
        // do nothing
    }

    @Override
    public UUID getInternalId() {
        return null;
    }
}
