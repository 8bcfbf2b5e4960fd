package com.telsaria.studio.ui.sd.layout.model.baseprop;

/** Service properties are not shown in the GUI and are used for some internal
 * calculations only. */
public interface ServiceProperty {
	
}
