/*
 * Server-side Vaadin component with no state or behaviour of its own.
 */
package ${project_rootPackage}.web.toolkit.ui;

import com.vaadin.ui.AbstractComponent;

public class ${vaadinCompClass} extends AbstractComponent {
}
