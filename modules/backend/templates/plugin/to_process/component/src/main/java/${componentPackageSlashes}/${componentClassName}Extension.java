/*
 * Describes the generated component to the plugin: its name, the fully qualified component and
 * model class names, and an icons folder under the plugins path named by id.
 */
package ${componentPackage};

import com.telsaria.studio.common.Studio;
import com.telsaria.studio.ui.plugin.CustomComponent;
import com.telsaria.studio.ui.sd.layout.model.baseprop.*;

public class ${componentClassName}Extension implements CustomComponent {

    public String getName() {
        return "${componentName}";
    }

    public String getComponentClassName() {
        return "${componentPackage}.${componentClassName}";
    }

    public String getModelClassName() {
        return "${componentPackage}.${componentModelClassName}";
    }

    // For each custom property, constructs its property class with the name, the default cast to
    // its type or else null, and the component class.
    public void initComponentProperties() {
<% customProperties.each { p -> %>        new ${p.propertyClass}("${p.name}", ${p.formattedDefaultValue ? '(' + p.propertyType + ') ' + p.formattedDefaultValue : 'null'}, ${componentClassName}.class);
<% } %>    }

    public String getIconsDirectoryPath() {
        return Studio.getPluginsPath().resolve("${id}").resolve("icons").toString();
    }
}
