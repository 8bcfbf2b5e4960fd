/*
 * Shared state of the JavaScript component; it declares no fields.
 */
package ${project_rootPackage}.web.toolkit.ui.${componentPackageName};

import com.vaadin.shared.ui.JavaScriptComponentState;

public class ${stateClassName} extends JavaScriptComponentState {
}
