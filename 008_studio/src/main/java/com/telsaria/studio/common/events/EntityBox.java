/*
 * Pairs a View with the object given as its source; the View can be replaced later, but the source
 * cannot.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.View;

public class EntityBox {

  private View entity;
  private Object source;

  public EntityBox(View entity, Object source) {
    this.entity = entity;
    this.source = source;
  }

  public View getEntity() {
    return entity;
  }

  public void setEntity(View entity) {
    this.entity = entity;
  }

  public Object getSource() {
    return source;
  }
}
