/*
 * Binds RelatedEntities to "relatedEntities" with only inherited ComponentModel behavior.
 */
package com.telsaria.studio.ui.sd.layout.model;

@ForComponent(classes = com.telsaria.studio.ui.sd.layout.gui.impl.RelatedEntities.class, name = "relatedEntities")
public class RelatedEntitiesModel extends ComponentModel {
}
