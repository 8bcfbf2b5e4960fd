/*
 * GUI module named "ccpayments-gui", bound to the project passed in.
 */
package com.telsaria.studio.common.model.base;

public class CcPaymentsGuiModule extends GuiModule {
    public CcPaymentsGuiModule(BaseProject project) {
        super(project, "ccpayments-gui");
    }
}
