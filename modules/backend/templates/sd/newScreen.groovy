${copyright ?: ''}
package ${packageName}

import com.telsaria.cuba.gui.components.AbstractWindow

${classComment ?: ''}
class ${className} extends AbstractWindow {
}
