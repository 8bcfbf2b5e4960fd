/*
 * Base of the layout-model tree. The ForComponent annotation on each subclass ties it to component
 * classes, an XML element name and an optional namespace. fromXml reads the id, every property
 * valid for all component classes, and the leftover attributes, then builds child models through
 * the factory, so parsing recurses down the tree. toXml writes the tree back, skipping models
 * inherited unchanged from a parent. setProperty keeps each value's inheritance state in step with
 * edits.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.pm.ProjectGroups;
import com.telsaria.studio.common.R;
import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.frame.FrameTags;
import com.telsaria.studio.ui.sd.layout.ComponentModelFactory;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.prop.UnknownComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public abstract class ComponentModel implements IdentifiableModel<ComponentModel>, Serializable {
	private static final long serialVersionUID = -8723275540293215187L;	
	
	protected Logger log = LoggerFactory.getLogger(getClass());
	
	/**
	 * Index 0 is what getComponentClass and getClassName report; isValid requires a property to
	 * fit every entry.
	 */
	protected Class[] componentClasses;
	protected String xmlName;
	protected UUID internalId;
	protected InheritanceState inheritanceState = InheritanceState.NEW;
	protected String componentId;
	/**
	 * A TreeMap, so properties are stored and written out in ComponentProperty's natural order
	 * rather than in insertion order.
	 */
	protected Map<ComponentProperty, PropertyValue> properties = new TreeMap<ComponentProperty, PropertyValue>();
	protected List<ComponentModel> childComponents = new ArrayList<ComponentModel>();
	protected ComponentModel parent;
	protected Integer index;
    protected final String namespaceUri;
    protected final String namespacePrefix;

    /**
     * Reads the annotation of the concrete subclass, so a subclass without ForComponent fails here
     * with IllegalStateException; IFrameModel's element name is replaced by
     * FrameTags.getFrameTag(false).
     */
    public ComponentModel() {
		Class<? extends ComponentModel> modelClass = this.getClass();
		ForComponent annotation = modelClass.getAnnotation(ForComponent.class);
		if (annotation == null)
			throw new IllegalStateException("Class " + modelClass.getName() + " isn't annotated with " + ForComponent.class.getName());
		componentClasses = annotation.classes();
		xmlName = annotation.name();
		namespaceUri = annotation.namespaceUri();
		namespacePrefix = annotation.namespacePrefix();

		if (modelClass == IFrameModel.class)
			xmlName = FrameTags.getFrameTag(false);
	}

	/**
	 * Instantiates modelClass through its no-argument constructor and copies the properties, child
	 * list and component id into it. The map and list are new containers, but the PropertyValue
	 * and child objects are shared, and the children keep this model as their parent. internalId,
	 * index, parent and inheritance state are not copied, so the new model starts in state NEW.
	 */
	public ComponentModel castTo(Class<? extends ComponentModel> modelClass){
		ComponentModel model;
		try {
			model = modelClass.newInstance();			
		} catch (InstantiationException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		model.properties = new TreeMap<>(properties);
		model.setChildComponents(new ArrayList<>(childComponents));

		model.componentId = this.componentId;

		return model;
	}	
	
	@Override
	public UUID getInternalId() {
		return internalId;
	}
	
	@Override
	public void setInternalId(UUID id) {
		internalId = id;
	}
	
	@Override
	public String getXmlName() {
		return xmlName;
	}

    /**
     * With prefix "x" and name "grid" this gives "x:grid"; with no prefix it gives the bare name.
     */
    protected String getQualifiedName() {
        return !Strings.isNullOrEmpty(namespacePrefix) ? namespacePrefix + ":" + getXmlName() : getXmlName();
    }

    public InheritanceState getInheritanceState() {
		return inheritanceState;
	}
	
	public void setInheritanceState(InheritanceState inheritanceState) {
		this.inheritanceState = inheritanceState;
	}	
	
	public Class<?> getComponentClass(){
		return this.componentClasses[0];
	}
	
	/**
	 * Empty here, so calls have no effect unless a subclass such as GroupBoxModel overrides it.
	 */
	public void setComponentClass(Class<?> componentClass){		
	}

	public String getClassName(){
		return this.componentClasses[0].getName();
	}

	@Override
	public String getId() {
		return componentId;
	}
	
	public String getIdOrName(){
		return componentId != null ? componentId : xmlName;
	}	
	
	public void setComponentId(String id) {
		componentId = id;
	}

	public ComponentModel getParent() {
		return parent;
	}

	public void setParent(ComponentModel parent) {
		this.parent = parent;
	}

	/**
	 * Read-only view: outside callers must change values through setProperty, while subclasses
	 * write the field directly.
	 */
	public Map<ComponentProperty, PropertyValue> getProperties() {
		return Collections.unmodifiableMap(properties);
	}
	
	/**
	 * A null value removes the property, for any type, and marks the removed PropertyValue
	 * MODIFIED if it was PARENT. A LAYOUT property set to its default is removed instead of
	 * stored. A non-null SPECIAL value is ignored. Otherwise an existing value is updated in
	 * place, with PARENT turning into MODIFIED, or a new value is added as NEW.
	 */
	public void setProperty(ComponentProperty property, Object newValue) {
		if (newValue == null) {
			PropertyValue propValue = properties.remove(property);
			if (propValue != null && InheritanceState.PARENT == propValue.getState()) {
				propValue.setState(InheritanceState.MODIFIED);
			}
		} else if (property.getType() == ComponentProperty.Type.LAYOUT
				&& property.isDefaultValue(newValue, this)) {
 			properties.remove(property);
 		} else if (property.getType() != ComponentProperty.Type.SPECIAL) {
			PropertyValue propValue = properties.get(property);
			if (propValue != null) {
				propValue.setValue(newValue);
				if (InheritanceState.PARENT == propValue.getState()) {
					propValue.setState(InheritanceState.MODIFIED);
				}
			} else {
				properties.put(property, new PropertyValue(newValue, InheritanceState.NEW));
			}
		}
	}

	public PropertyValue getProperty(ComponentProperty property) {
		return properties.get(property);
	}

	public String getStringProperty(ComponentProperty property){
		PropertyValue value = properties.get(property);
		return value == null ? null : value.getValue().toString();
	}
	
	/**
	 * Stores the given list itself and does not set the children's parent.
	 */
	public void setChildComponents(List<ComponentModel> childComponents) {
		this.childComponents = childComponents;
	}

	public List<ComponentModel> getChildComponents() {
		return childComponents;
	}

	/**
	 * Returns null for a model in PARENT state; a model in any other state is written by _toXml.
	 */
	public Element toXml(Element element, App app) {
		if (getInheritanceState() == InheritanceState.PARENT)
			return null;		

		return _toXml(element, app);
	}

	protected Element appendChild(Element element, App app) {
		appendNamespaceToRootElement(element);
        return DomUtil.appendChild(element, Strings.isNullOrEmpty(namespaceUri) ? null : namespaceUri, getQualifiedName());
	}

    /**
     * The xmlns:prefix declaration is added to the document root only when the root has no
     * non-empty value for it, so repeated components declare it once.
     */
    protected void appendNamespaceToRootElement(Element element) {
        if (!Strings.isNullOrEmpty(namespaceUri)) {
            Element rootElement = element.getOwnerDocument().getDocumentElement();
            String xmlnsAttr = "xmlns:" + namespacePrefix;
            String uri = rootElement.getAttribute(xmlnsAttr);
            if (Strings.isNullOrEmpty(uri)) {
                rootElement.setAttributeNS("http://www.w3.org/2000/xmlns/", xmlnsAttr, namespaceUri);
            }
        }
    }

	/**
	 * Writes the id, then properties in map order, then each child through its own toXml, so
	 * PARENT children are omitted, and finally ext:index.
	 */
	protected Element _toXml(Element element, App app) {
		Element componentElement = appendChild(element, app);

		if (!Strings.isNullOrEmpty(componentId))
			componentElement.setAttribute("id", componentId);
		
		for (ComponentProperty property : properties.keySet()) {			
			property.toXml(componentElement, properties.get(property), this, app);
		}
		
		for (ComponentModel childComponent : childComponents) {			
			childComponent.toXml(componentElement, app);
		}
		
		addIndexAttribute(componentElement, app);
		
		return componentElement;
	}
	
	/**
	 * Declares the ext namespace on the root once. Its URI comes from R.getExtNamespace, called
	 * with the formatted platform version of the app's Project, or with an empty string when there
	 * is no app or project.
	 */
	protected void addIndexAttribute(Element componentElement, App app){
		if (this.getIndex() != null){
			Element rootElement = componentElement.getOwnerDocument().getDocumentElement();
			String namespace = Strings.emptyToNull(rootElement.getAttribute("xmlns:ext"));
			if (namespace == null){
				String defaultSet = "";
				if (app != null){
					Project project = app.getModel(Project.class);
					if (project != null)					
						defaultSet = ProjectGroups.formatVersion(project.getBaseProjectsGroup().getPlatformVersion());					
				}
				rootElement.setAttribute("xmlns:ext", R.getExtNamespace(defaultSet));
			}
			componentElement.setAttribute("ext:index", this.index.toString());
		}		
	}

	/**
	 * A null element leaves the model untouched. Each parsed id is also added to componentIds,
	 * which is shared across the whole tree, and each call assigns a fresh random internalId. The
	 * tags and attributes of every checked property are collected even when the property has no
	 * value, so children parsing and the unknown-attribute capture both exclude them.
	 */
	public void fromXml(Element element, ComponentModelFactory modelFactory, Set<String> componentIds){
		if (element == null)
			return;

		String componentId = (String) ComponentProperties.ID.fromXml(element);
		if (componentId != null){
			setComponentId(componentId);
			componentIds.add(componentId);
		}

		setInternalId(UUID.randomUUID());

		List<String> childrenTags = new ArrayList<>();
		List<String> modelAttributes = new ArrayList<>(ComponentProperties.ID.usedXmlAttributes());

		for (ComponentProperty property : ComponentProperties.getProperties()){
			if (property == ComponentProperties.ID || !isValid(property))
				continue;

			Object value = property.fromXml(element);
			if (value != null)
				properties.put(property, new PropertyValue(value));
			childrenTags.addAll(property.usedXmlTags());
			modelAttributes.addAll(property.usedXmlAttributes());
		}

		// Attributes not claimed by any checked property are bundled into the single UNKNOWN
		// property.
		String unknownProperty = UnknownComponentProperty.extractFromXml(element, modelAttributes);
		if (unknownProperty != null)
			properties.put(ComponentProperties.UNKNOWN, new PropertyValue(unknownProperty));

		createChildrenFromXml(element, modelFactory, componentIds, childrenTags);
	}

	/**
	 * True only if the property accepts every class in componentClasses; an empty array yields
	 * true.
	 */
	protected boolean isValid(ComponentProperty property){
		boolean result = true;
		for (Class componentClass : componentClasses) {
			if (!property.isValid(componentClass)){
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Children are matched against property tags by full tag name but created by local name. Each
	 * new child is linked to this parent before its own fromXml runs.
	 */
	protected void createChildrenFromXml(Element element, ComponentModelFactory modelFactory, Set<String> componentIds, List<String> childrenTags){
		for (Element el : DomUtil.getChildren(element)) {
			if (!childrenTags.contains(el.getTagName())){
				ComponentModel childComponent = modelFactory.createModel(el.getLocalName());
				childComponents.add(childComponent);
				childComponent.setParent(this);
				childComponent.fromXml(el, modelFactory, componentIds);
			}			
		}
	}	

	/**
	 * Iterates the larger property map and looks up each key in the other, so an extra key on
	 * either side returns false. ValueModel values use their own isEqual, and other values use
	 * null-safe ObjectUtils.equals. Children must match in count and pairwise in order. Ids,
	 * internalId, inheritance state and index are not compared.
	 */
	@Override
	public boolean isEqual(ComponentModel model){
		if (model == null)
			return false;
		if (!ObjectUtils.equals(this.xmlName, model.getXmlName()))
			return false;
		Map<ComponentProperty, PropertyValue> scrollModelProperties;
		Map<ComponentProperty, PropertyValue> compareModelProperties;
		if (this.properties.size() > model.getProperties().size()){
			scrollModelProperties = this.properties;
			compareModelProperties = model.getProperties();
		} else {
			scrollModelProperties = model.getProperties();
			compareModelProperties = this.properties;
		}		
		for (Map.Entry<ComponentProperty, PropertyValue> entry : scrollModelProperties.entrySet()){
			PropertyValue compPropValue = compareModelProperties.get(entry.getKey());
			PropertyValue propertyValue = entry.getValue();
			if (compPropValue == null)
				return false;
			else if (propertyValue.getValue() instanceof ValueModel){
				if (!((ValueModel)propertyValue.getValue()).isEqual((ValueModel)compPropValue.getValue()))
					return false;					
			} else {
				if (!ObjectUtils.equals(propertyValue.getValue(), compPropValue.getValue()))
					return false;
			}			
		}
		if (this.childComponents.size() == model.getChildComponents().size()){
			for (int i = 0; i < this.childComponents.size(); i++){
				if (!this.childComponents.get(i).isEqual(model.getChildComponents().get(i)))
					return false;
			}
		} else 
			return false;
		return true;		
	}

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(getClassName())
		  .append(" ")
		  .append(getId());
		sb.append("\n");
		for (ComponentProperty property : properties.keySet()) {			
			sb.append("  ").append(property.getProperty()).append("=").append(properties.get(property)).append("\n");
		}
		sb.append("\n");
		for (ComponentModel childComponent : getChildComponents()) {			
			sb.append(childComponent.toString()).append("\n");
		}
		return sb.toString();
	}	
}
