/*
 * Client widget for the component, a GWT Label with no additions.
 */
package ${project_rootPackage}.web.toolkit.ui.client.${truncCompClassLc};

import com.google.gwt.user.client.ui.Label;

public class ${truncCompClass}Widget extends Label {
}
