/*
 * Tracks an EntityAttribute for change detection together with its owning Entity, which is set at
 * construction and can be replaced later.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;

public class SingleOwnerTracked extends Tracked<EntityAttribute> {

  private Entity owner;

  public SingleOwnerTracked(EntityAttribute object, Object source, Entity owner) {
    super(object, source);
    this.owner = owner;
  }

  public Entity getOwner() {
    return owner;
  }

  public void setOwner(Entity owner) {
    this.owner = owner;
  }
}
