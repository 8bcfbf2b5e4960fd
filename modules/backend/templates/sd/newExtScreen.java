/**
 * Screen controller extending the given ancestor controller, imported from its package.
 */
${copyright ?: ''}
package ${packageName};

import ${ancestorControllerPack};

${classComment ?: ''}
public class ${className} extends ${ancestorControllerName} {
}
