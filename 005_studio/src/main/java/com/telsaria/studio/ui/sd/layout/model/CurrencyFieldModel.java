/*
 * Maps CurrencyField to the currencyField XML tag with unchanged ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

import com.telsaria.studio.ui.sd.layout.gui.impl.CurrencyField;

@ForComponent(classes = CurrencyField.class,
        name = "currencyField")
public class CurrencyFieldModel  extends ComponentModel {
}
