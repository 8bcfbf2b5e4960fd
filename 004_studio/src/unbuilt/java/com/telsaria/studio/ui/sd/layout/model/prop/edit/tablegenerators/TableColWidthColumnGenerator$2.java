package com.telsaria.studio.ui.sd.layout.model.prop.edit.tablegenerators;

import com.telsaria.studio.ui.common.validation.base.AbstractNotEmptyValidator;

class TableColWidthColumnGenerator$2 extends AbstractNotEmptyValidator {
    final /* synthetic */ TableColWidthColumnGenerator this$0;

    TableColWidthColumnGenerator$2(TableColWidthColumnGenerator generator, String errorMessage) {
        super(errorMessage);
        this.this$0 = generator;
    }

    @Override
    protected boolean isValidNotEmptyValue(String s) {
        return this.this$0.validateValue(s);
    }
}
