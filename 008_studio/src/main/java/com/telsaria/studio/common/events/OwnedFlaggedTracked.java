package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ClassIdentity;
import com.telsaria.studio.common.model.NameValuePair;

/**
 * Tracked NameValuePair with its owning ClassIdentity and a flag, both fixed at construction.
 */
public class OwnedFlaggedTracked extends Tracked<NameValuePair> {

  private ClassIdentity owner;
  private boolean flagged;

  public OwnedFlaggedTracked(NameValuePair object, Object source, ClassIdentity owner, boolean flagged) {
    super(object, source);
    this.owner = owner;
    this.flagged = flagged;
  }

  public ClassIdentity getOwner() {
    return owner;
  }

  public boolean isFlagged() {
    return flagged;
  }
}
