/*
 * Loads the component from its layout XML element. createComponent asks the factory for an
 * instance by the interface's NAME and sets its id from the element. loadComponent reads nothing
 * further.
 */
package ${project_rootPackage}.web.gui.xml.layout.loaders;

import ${project_rootPackage}.web.gui.components.${componentInterfaceName};
import com.telsaria.cuba.gui.xml.layout.loaders.AbstractComponentLoader;

public class ${componentInterfaceName}Loader extends AbstractComponentLoader<${componentInterfaceName}> {

    @Override
    public void createComponent() {
        resultComponent = factory.createComponent(${componentInterfaceName}.NAME);
        loadId(resultComponent, element);
    }

    @Override
    public void loadComponent() {
    }
}
