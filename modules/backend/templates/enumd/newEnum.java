/**
 * Defines an enum whose constants each hold an id of the enum type, and fromId maps an id back to
 * its constant.
 */
${copyright ?: ''}
package ${packageName};

import com.telsaria.chile.core.datatypes.impl.EnumClass;

import javax.annotation.Nullable;

${classComment ?: ''}
public enum ${enumName} implements EnumClass<${enumType}> {

    ;

    private ${enumType} id;

    ${enumName}(${enumType} value) {
        this.id = value;
    }

    public ${enumType} getId() {
        return id;
    }

    @Nullable
    public static ${enumName} fromId(${enumType} id) {
        // Scans in declaration order, and no match gives null.
        for (${enumName} at : ${enumName}.values()) {
            if (at.getId().equals(id)) {
                return at;
            }
        }
        return null;
    }
}
