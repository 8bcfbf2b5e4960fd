/*
 * Generates a Vaadin Label subclass that acts as a GuiComponent. It has fixed fields for id,
 * internal id, inheritance state, enabled, visible and style name. Further fields are chosen by
 * the names in standardProperties, and each customProperties entry adds one field, initialised
 * with its formattedDefaultValue when that is set. Each field's getter and setter are emitted
 * under the same condition as the field.
 */
package ${componentPackage};

import com.telsaria.studio.common.model.InheritanceState;
import com.telsaria.studio.ui.sd.layout.gui.AttributeDataAware;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.DisplayName;
import com.telsaria.studio.ui.sd.layout.gui.GuiComponent;
import com.vaadin.ui.Label;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
<% def has = { standardProperties.contains(it) }
   /**
    * Interfaces are listed in standardProperties order, so [caption, property] yields
    * GuiComponent, GuiComponent.HasCaption, AttributeDataAware, and the same has checks below emit
    * the matching fields and accessors.
    */
   def interfaces = [editable: 'GuiComponent.Editable', icon: 'GuiComponent.HasIcon', caption: 'GuiComponent.HasCaption',
                     datasource: 'DataAware', property: 'AttributeDataAware'] %>
@DisplayName("${componentName}")
public class ${componentClassName} extends Label implements GuiComponent${standardProperties.collect { ', ' + interfaces[it] }.join('')} {

    private String componentId;
    private UUID internalId;
    private InheritanceState inheritanceState;
    // Starts empty, and setInheritanceMap replaces the map reference itself rather than copying
    // entries into it.
    private Map<String, InheritanceState> inheritanceMap = new HashMap<String, InheritanceState>();
    private boolean componentEnabled = true;
    private boolean componentVisible = true;
    private String componentStyleName;
<% if (has('editable')) { %>    private boolean editable = true;
<% }; if (has('icon')) { %>    private String iconString;
<% }; if (has('caption')) { %>    private String componentCaption;
<% }; if (has('datasource') || has('property')) { %>    private String datasource;
<% }; if (has('property')) { %>    private String property;
<% }; customProperties.each { p -> %>    private ${p.propertyType} ${p.name}${p.formattedDefaultValue ? ' = ' + p.formattedDefaultValue : ''};
<% } %>
    public ${componentClassName}() {
        // The Label shows the component name as its text.
        super("${componentName}");
    }

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public UUID getInternalId() {
        return internalId;
    }

    public void setInternalId(UUID internalId) {
        this.internalId = internalId;
    }

    public InheritanceState getInheritanceState() {
        return inheritanceState;
    }

    public void setInheritanceState(InheritanceState inheritanceState) {
        this.inheritanceState = inheritanceState;
    }

    public Map<String, InheritanceState> getInheritanceMap() {
        return inheritanceMap;
    }

    public void setInheritanceMap(Map<String, InheritanceState> inheritanceMap) {
        this.inheritanceMap = inheritanceMap;
    }

    public boolean isComponentEnabled() {
        return componentEnabled;
    }

    public void setComponentEnabled(boolean componentEnabled) {
        this.componentEnabled = componentEnabled;
        // Also pushes the flag onto the Label, so the shown component is enabled or disabled along
        // with it.
        setEnabled(componentEnabled);
    }

    public boolean isComponentVisible() {
        return componentVisible;
    }

    public void setComponentVisible(boolean componentVisible) {
        this.componentVisible = componentVisible;
        // Likewise keeps the Label's visibility in step with the flag.
        setVisible(componentVisible);
    }

    public String getComponentStyleName() {
        return componentStyleName;
    }

    public void setComponentStyleName(String componentStyleName) {
        // Unlike enabled and visible, the style name is only stored and is not applied to the
        // Label.
        this.componentStyleName = componentStyleName;
    }
<% if (has('editable')) { %>
    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
<% }; if (has('icon')) { %>
    public String getIconString() {
        return iconString;
    }

    public void setIconString(String iconString) {
        this.iconString = iconString;
    }
<% }; if (has('caption')) { %>
    public String getComponentCaption() {
        return componentCaption;
    }

    public void setComponentCaption(String componentCaption) {
        this.componentCaption = componentCaption;
    }
<% }; if (has('datasource') || has('property')) { %>
    public String getDatasource() {
        // Emitted when either datasource or property is listed, so a component with only property
        // still gets datasource accessors.
        return datasource;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }
<% }; if (has('property')) { %>
    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }
<% }; customProperties.each { p -> %>
    public ${p.propertyType} ${p.propertyType == 'boolean' ? 'is' : 'get'}${p.nameUpperCase}() {
        // For a custom property with name width, nameUpperCase Width and type int, this emits
        // getWidth and setWidth. Only the exact type string boolean gets an is prefix, so Boolean
        // still gets get.
        return ${p.name};
    }

    public void set${p.nameUpperCase}(${p.propertyType} ${p.name}) {
        this.${p.name} = ${p.name};
    }
<% } %>}
