/*
 * Gui module registered under the fixed suffix "ccpayments-gui".
 */
package com.telsaria.studio.common.model.project;

public class CcPaymentsGuiModule extends GuiModule{

    public CcPaymentsGuiModule(BaseProject baseProject) {
        super(baseProject, "ccpayments-gui");
    }
}
