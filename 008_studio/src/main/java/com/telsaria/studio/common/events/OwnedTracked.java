/*
 * Tracks an EntityAttribute for change detection, along with the Entity that owns it and a flag.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;

public class OwnedTracked extends Tracked<EntityAttribute> {

  private boolean flagged = false;
  private Entity owner;

  /**
   * The shorter constructors chain to the four-argument one, passing a null owner and a false
   * flag.
   */
  public OwnedTracked(EntityAttribute object, Object source) {
    this(object, source, null, false);
  }

  public OwnedTracked(EntityAttribute object, Object source, Entity owner) {
    this(object, source, owner, false);
  }

  public OwnedTracked(EntityAttribute object, Object source, Entity owner, boolean flagged) {
    super(object, source);
    this.owner = owner;
    this.flagged = flagged;
  }

  public boolean isFlagged() {
    return flagged;
  }

  public Entity getOwner() {
    return owner;
  }

  /**
   * Only the owner can be replaced afterwards; the flag stays as constructed.
   */
  public void setOwner(Entity owner) {
    this.owner = owner;
  }
}
