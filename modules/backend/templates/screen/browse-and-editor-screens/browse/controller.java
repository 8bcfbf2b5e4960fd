/**
 * Lookup screen controller on AbstractLookup, adding no behaviour of its own.
 */
${copyright ?: ''}
package ${packageName};

import com.telsaria.cuba.gui.components.AbstractLookup;

${classComment}
public class ${browseControllerName} extends AbstractLookup {
}
