package com.telsaria.studio.ui.sd.layout.gui.impl;

import org.apache.commons.lang.StringUtils;

/**
 * Text components whose "caseConversion" attribute can be set in the designer.
 */
public interface CaseConversionSupported {

    CaseConversion getCaseConversion();

    void setCaseConversion(CaseConversion caseConversion);

    enum CaseConversion {
        UPPER,
        LOWER,
        NONE;

        /**
         * Matches enum names exactly and case-sensitively, like ResizableDirection.parse. A null,
         * empty or unknown value returns NONE.
         */
        public static CaseConversion parse(String value) {
            for (CaseConversion v : values()) {
                if (StringUtils.equals(value, v.name())) {
                    return v;
                }
            }
            return NONE;
        }
    }
}
