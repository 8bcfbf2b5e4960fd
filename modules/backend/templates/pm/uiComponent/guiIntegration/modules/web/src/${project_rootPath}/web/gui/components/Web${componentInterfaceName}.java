/*
 * Wraps a Vaadin component as the GUI component. The constructor creates the wrapped instance and
 * stores it in the inherited component field.
 */
package ${project_rootPackage}.web.gui.components;

import com.telsaria.cuba.web.gui.components.WebAbstractComponent;

public class Web${componentInterfaceName} extends WebAbstractComponent<${vaadinComponentFQN}>
        implements ${componentInterfaceName} {

    public Web${componentInterfaceName}() {
        component = new ${vaadinComponentFQN}();
    }
}
