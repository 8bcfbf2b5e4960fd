/**
 * Window controller with the given class name, based on AbstractWindow.
 */
${copyright ?: ''}
package ${packageName};

import com.telsaria.cuba.gui.components.AbstractWindow;

${classComment ?: ''}
public class ${className} extends AbstractWindow {
}
