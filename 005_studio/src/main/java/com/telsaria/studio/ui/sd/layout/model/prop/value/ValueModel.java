/*
 * Base for value trees that mirror XML elements: each node keeps its attributes as an
 * insertion-ordered map of PropertyValue, its child nodes as a list, an inheritance state and an
 * optional index. fromXml reads attributes through readProperties and then hands child elements to
 * the subclass's readChildren. toXml appends an element, or reuses the parent when xmlName is
 * null, then writes the index, the attributes and the children recursively; the base toXml writes
 * nothing for a node in PARENT state. isEqual compares two trees structurally, treating null and
 * blank values as equal.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.StudioXml;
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
import java.util.UUID;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ValueModel implements IdentifiableModel<ValueModel>, Serializable {

    public static final String ID = "id";

    /**
     * LinkedHashMap keeps keys in the order read or set, so writeProperties visits them in that
     * order.
     */
    private Map<String, PropertyValue> properties = new LinkedHashMap<>();
    private List<ValueModel> children = new ArrayList<>();
    private InheritanceState inheritanceState = InheritanceState.NEW;

    protected String xmlName;
    protected String namespaceUri;
    protected String namespacePrefix;

    protected ValueModel ancestorModel;

    /**
     * Written as the ext:index attribute; null means no index attribute is written.
     */
    protected Integer index;

    @Override
    public UUID getInternalId() {
        // No internal id is kept at this level: this returns null and setInternalId discards its
        // argument.
        return null;
    }

    @Override
    public void setInternalId(UUID id) {

    }

    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState = inheritanceState;
    }

    public void toXml(Element parentEl, App app) {
        if (InheritanceState.PARENT != inheritanceState) {

            // A null xmlName makes this node transparent: its children are written straight into
            // parentEl and its own properties are not written.
            final Element element = (this.xmlName == null) ?
                    parentEl :
                    DomUtil.appendChild(parentEl, namespaceUri, getQualifiedName());

            // When xmlName is null the index attribute lands on parentEl itself.
            addIndexAttribute(element, app);

            if (this.xmlName != null)
                writeProperties(element);
            writeChildren(element, app);
        }
    }

    /**
     * Before setting ext:index, declares the xmlns:ext prefix on the document root if it is not
     * there yet; the namespace comes from StudioXml.getExtNamespace, given what
     * BaseProjectVersions.getMajorMinor derives from the project's platform version, or an empty
     * string when there is no app or no Project bean.
     */
    protected void addIndexAttribute(Element element, App app) {
        if (getIndex() != null) {
            Document doc = element.getOwnerDocument();
            Element rootElement = doc.getDocumentElement();
            // DOM getAttribute returns an empty string for an absent attribute, hence emptyToNull;
            // the declaration is added only when missing or empty, so each document gets it once.
            if (Strings.emptyToNull(rootElement.getAttribute("xmlns:ext")) == null) {
                String platformVersion = "";
                if (app != null) {
                    Project project = app.getBeanOrNull(Project.class);
                    if (project != null) {
                        platformVersion = BaseProjectVersions.getMajorMinor(project.getBaseProjectsGroup().getPlatformVersion());
                    }
                }
                rootElement.setAttribute("xmlns:ext", StudioXml.getExtNamespace(platformVersion));

            }
            element.setAttribute("ext:index", index.toString());
        }
    }

    protected void writeProperties(Element el){
        for (String property : properties.keySet()){
            PropertyValue value = properties.get(property);
            // Skips null and empty-string values and values inherited from the parent, except that
            // id is written even when inherited. Example: {id: PARENT "t1", delay: PARENT "5"}
            // writes only id="t1".
            if ((value.getState() == InheritanceState.PARENT && !property.equals(ID))
                    || (value.getValue() == null) || (value.getValue().toString().equals("")))
                continue;

            el.setAttribute(property, value.getValue().toString());
        }
    }

    protected void writeChildren(Element el, App app){
        for (ValueModel model : getChildren()) {
            model.toXml(el, app);
        }
    }

    /**
     * A null xmlName skips attribute reading, matching toXml, which then writes no properties;
     * readChildren runs in both cases.
     */
    public void fromXml(Element element){
        if (this.xmlName != null)
            readProperties(element);
        readChildren(element);
    }

    protected void readProperties(Element element){
        List<Attr> attributes = DomUtil.getAttributes(element);
        for (Attr attr : attributes) {
            // ext:index is taken out of the attribute map only when the attribute carries a
            // namespace URI, which needs a namespace-aware parse; Ints.tryParse yields null for a
            // non-number, clearing the index. Without a namespace it is kept as an ordinary
            // property.
            if (Objects.equals("ext:index", attr.getName()) && StringUtils.isNotBlank(attr.getNamespaceURI())) {
                setIndex(Ints.tryParse(attr.getValue()));
            } else {
                // Reading into an already filled model overwrites matching keys and keeps the
                // others.
                properties.put(attr.getName(), new PropertyValue(attr.getValue()));
            }
        }
    }

    protected abstract void readChildren(Element element);

    /**
     * Returns the live list; readChildren implementations add to it directly.
     */
    public List<ValueModel> getChildren() {
        return children;
    }

    public Map<String, PropertyValue> getProperties() {
        return properties;
    }

    @Override
    public String getId() {
        // The id value must be a String because of this cast.
        PropertyValue value = properties.get(ID);
        if (value != null) {
            return (String)value.getValue();
        }
        return null;
    }

    @Override
    public String getXmlName(){
        return xmlName;
    }

    protected String getQualifiedName() {
        // Example: prefix "ext" and xmlName "timer" give "ext:timer"; a null or empty prefix gives
        // plain "timer".
        return !Strings.isNullOrEmpty(namespacePrefix) ? namespacePrefix + ":" + getXmlName() : getXmlName();
    }

    @Override
    public boolean isEqual(ValueModel model) {
        if (model == null) {
            return false;
        }
        if (!model.getClass().equals(getClass())) {
            return false;
        }

        Map<String, PropertyValue> modelProperties = model.getProperties();

        //compare properties; a key only the model has must hold an empty value
        for (Map.Entry<String, PropertyValue> entry : properties.entrySet()) {
            // A key missing from model yields null here, which matches only an empty value.
            PropertyValue compValue = modelProperties.get(entry.getKey());
            if (!equalsPropertyValue(compValue, entry.getValue())) {
                return false;
            }
        }
        for (Map.Entry<String, PropertyValue> entry : modelProperties.entrySet()) {
            // Covers keys only the other model has; they must be null or blank to match, so {a:
            // ""} equals {}.
            if (!properties.containsKey(entry.getKey()) && !isEmptyPropertyValue(entry.getValue())) {
                return false;
            }
        }

        //compare children
        if (children.size() == model.getChildren().size()) {
            for (int i = 0; i < children.size(); i++) {
                ValueModel child = children.get(i);
                ValueModel modelChild = model.getChildren().get(i);
                if (!child.isEqual(modelChild)) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    private boolean equalsPropertyValue(PropertyValue value1, PropertyValue value2) {
        //if there are some cases when property value can be null and can not use "equals" method then check it manually.
        if (isEmptyPropertyValue(value1) && isEmptyPropertyValue(value2)) {
            return true;
        }
        return value1 != null && value2 != null && StudioUtils.equalsTrimmed(value2.getValue(), value1.getValue());
    }

    public boolean isEmptyPropertyValue(PropertyValue value) {
        if (value == null) {
            return true;
        }
        final Object valueValue = value.getValue();
        // Only Strings can be blank; any other non-null value, such as 0 or false, counts as
        // non-empty.
        return valueValue == null || valueValue instanceof String && StringUtils.isBlank(((String) valueValue));
    }

    /**
     * The caller chooses T without a check, so a type mismatch surfaces as ClassCastException at
     * the call site.
     */
    public <T> T getPropertyValue(String propertyName) {
        PropertyValue propertyValue = getProperties().get(propertyName);
        return propertyValue == null ? null : propertyValue.getValue();
    }

    public void setPropertyValue(String property, Object value) {
        // Replaces any existing PropertyValue object under the key rather than updating it.
        properties.put(property, new PropertyValue(value));
    }

    public ValueModel getAncestorModel() {
        return ancestorModel;
    }

    public void setAncestorModel(ValueModel ancestorModel) {
        this.ancestorModel = ancestorModel;
        // With the base getInternalId and setInternalId this copy has no effect.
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
