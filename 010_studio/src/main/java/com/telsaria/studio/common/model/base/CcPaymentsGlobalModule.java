/*
 * Global module with artifact name ccpayments-global; it adds nothing to GlobalModule.
 */
package com.telsaria.studio.common.model.base;

public class CcPaymentsGlobalModule extends GlobalModule {
    public CcPaymentsGlobalModule(BaseProject baseProject) {
        super(baseProject, "ccpayments-global");
    }
}
