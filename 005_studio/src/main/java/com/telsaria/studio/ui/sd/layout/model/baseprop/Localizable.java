package com.telsaria.studio.ui.sd.layout.model.baseprop;

/** Indicates a property containing message key, localized value of which can be shown in preview */
public interface Localizable {

}
