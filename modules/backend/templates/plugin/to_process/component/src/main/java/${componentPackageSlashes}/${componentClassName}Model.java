/*
 * Declares a layout component model with no members, bound by @ForComponent to the component
 * class, its element name and its XML namespace URI and prefix.
 */
package ${componentPackage};

import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.ForComponent;

@ForComponent(classes = ${componentClassName}.class, name = "${componentName}",
        namespaceUri = "${componentNamespaceUri}", namespacePrefix = "${componentNamespacePrefix}")
public class ${componentModelClassName} extends ComponentModel {
}
