/**
 * Editor screen controller on AbstractEditor, typed by the edited entity class.
 */
${copyright ?: ''}
package ${packageName};

import com.telsaria.cuba.gui.components.AbstractEditor;
import ${entity.fqn};

${classComment}
public class ${editControllerName} extends AbstractEditor<${entity.className}> {
}
