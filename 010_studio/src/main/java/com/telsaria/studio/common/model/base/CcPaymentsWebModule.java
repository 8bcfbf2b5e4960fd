/*
 * Web module named "ccpayments-web" whose build dependency list holds only a compile line for its
 * own coordinates.
 */
package com.telsaria.studio.common.model.base;

import com.telsaria.studio.common.model.Project;

import java.util.ArrayList;
import java.util.List;

public class CcPaymentsWebModule extends WebModule {
    public CcPaymentsWebModule(BaseProject project) {
        super(project, "ccpayments-web");
    }

    @Override
    public List<String> getDependencies(Project project) {
        // The list is built fresh, so nothing from the superclass dependencies is included; the
        // result is a single line such as compile("<coordinates>").
        List<String> result = new ArrayList<>();
        result.add("compile(\"" + getCoordinates(project) + "\")");
        return result;
    }
}
