/*
 * Declares the GUI component type, whose NAME the loader hands to the factory.
 */
package ${project_rootPackage}.web.gui.components;

import com.telsaria.cuba.gui.components.Component;

public interface ${componentInterfaceName} extends Component {
    String NAME = "${xmlComponentName}";
}
