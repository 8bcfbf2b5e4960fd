/*
 * Desktop module for the ccpayments project, named "ccpayments-desktop".
 */
package com.telsaria.studio.common.model.project;

public class CcPaymentsDesktopModule extends DesktopModule {

    public CcPaymentsDesktopModule(BaseProject project) {
        super(project, "ccpayments-desktop");
    }

}
