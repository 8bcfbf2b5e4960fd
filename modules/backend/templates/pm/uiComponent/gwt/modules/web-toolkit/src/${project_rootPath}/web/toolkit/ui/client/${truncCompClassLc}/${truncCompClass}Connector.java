/*
 * Client-side connector tied by @Connect to the server component class. getWidget narrows the
 * inherited widget to the Widget class, and the cast throws ClassCastException for any other
 * widget.
 */
package ${project_rootPackage}.web.toolkit.ui.client.${truncCompClassLc};

import ${project_rootPackage}.web.toolkit.ui.${vaadinCompClass};
import com.vaadin.client.ui.AbstractComponentConnector;
import com.vaadin.shared.ui.Connect;

@Connect(${vaadinCompClass}.class)
public class ${truncCompClass}Connector extends AbstractComponentConnector {

    @Override
    public ${truncCompClass}Widget getWidget() {
        return (${truncCompClass}Widget) super.getWidget();
    }
}
