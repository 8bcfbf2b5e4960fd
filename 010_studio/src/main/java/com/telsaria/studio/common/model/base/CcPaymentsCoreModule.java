/*
 * Core module ccpayments-core whose dependency list extends CoreModule's compile entry with a
 * dbscripts entry pointing at the module's db zip.
 */
package com.telsaria.studio.common.model.base;

import java.util.List;

public class CcPaymentsCoreModule extends CoreModule {
    public CcPaymentsCoreModule(BaseProject baseProject) {
        super(baseProject, "ccpayments-core");
    }

    @Override
    public List<String> getDependencies() {
        List<String> list = super.getDependencies();
        // Adds the db zip, for example
        // com.telsaria.ccpayments:ccpayments-core:$cubaVersion:db@zip.
        list.add("dbscripts(\"" + getGAV() + ":db@zip\")");
        return list;
    }
}
