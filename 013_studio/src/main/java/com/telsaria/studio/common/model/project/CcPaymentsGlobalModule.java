/*
 * Global module registered under the fixed suffix "ccpayments-global".
 */
package com.telsaria.studio.common.model.project;

public class CcPaymentsGlobalModule extends GlobalModule{

    public CcPaymentsGlobalModule(BaseProject baseProject) {
        super(baseProject, "ccpayments-global");
    }
}
