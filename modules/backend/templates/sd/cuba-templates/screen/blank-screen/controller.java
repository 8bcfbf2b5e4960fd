${copyright ?: ''}
package ${packageName};

import com.telsaria.cuba.gui.components.AbstractWindow;

${classComment ?: ''}
public class ${controllerName} extends AbstractWindow {
}
