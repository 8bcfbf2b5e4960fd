${copyright ?: ''}
package ${packageName}

import ${ancestorControllerPack}

${classComment ?: ''}
class ${className} extends ${ancestorControllerName} {
}
