package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ViewDescriptor;

/**
 * Pairs a ViewDescriptor with its source. The entity can be replaced later; the source cannot.
 */
public class EntityBox {

  private ViewDescriptor entity;
  private Object source;

  public EntityBox(ViewDescriptor entity, Object source) {
    this.entity = entity;
    this.source = source;
  }

  public ViewDescriptor getEntity() {
    return entity;
  }

  public void setEntity(ViewDescriptor entity) {
    this.entity = entity;
  }

  public Object getSource() {
    return source;
  }
}
