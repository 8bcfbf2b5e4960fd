/*
 * Server side of a JavaScript component. @JavaScript loads the connector script, and getState
 * narrows the inherited shared state to the state class.
 */
package ${project_rootPackage}.web.toolkit.ui.${componentPackageName};

import com.vaadin.annotations.JavaScript;
import com.vaadin.ui.AbstractJavaScriptComponent;

@JavaScript("${connectorFileName}.js")
public class ${componentClassName} extends AbstractJavaScriptComponent {

    @Override
    protected ${stateClassName} getState() {
        return (${stateClassName}) super.getState();
    }
}
