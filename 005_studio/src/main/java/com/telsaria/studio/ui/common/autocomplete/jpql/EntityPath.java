package com.telsaria.studio.ui.common.autocomplete.jpql;

import java.util.Arrays;

/**
 * A dotted path typed in an expression, split for completion: "e.customer.na" has the variable
 * "e", the traversed fields ["customer"] and the field pattern "na" being typed.
 */
public class EntityPath {

    public String topEntityVariableName;
    public String[] traversedFields = new String[0];
    public String lastEntityFieldPattern = "";

    public static EntityPath parseEntityPath(String input) {
        EntityPath result = new EntityPath();
        // -1 keeps a trailing empty part, so "e.customer." ends with an empty pattern.
        String[] parts = input.split("\\.", -1);
        result.topEntityVariableName = parts[0];
        if (parts.length > 1) {
            result.traversedFields = Arrays.copyOfRange(parts, 1, parts.length - 1);
            result.lastEntityFieldPattern = parts[parts.length - 1];
        }
        return result;
    }
}
