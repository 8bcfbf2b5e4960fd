/**
 * Editor controller named after the entity plus Edit, typed by that entity.
 */
${copyright ?: ''}
package ${packageName};

import com.telsaria.cuba.gui.components.AbstractEditor;
import ${entity.fqn};

${classComment ?: ''}
public class ${entity.className}Edit extends AbstractEditor<${entity.className}> {
}
