/*
 * Desktop module with artifact name ccpayments-desktop; it adds nothing to DesktopModule.
 */
package com.telsaria.studio.common.model.base;

public class CcPaymentsDesktopModule extends DesktopModule {
    public CcPaymentsDesktopModule(BaseProject baseProject) {
        super(baseProject, "ccpayments-desktop");
    }
}
