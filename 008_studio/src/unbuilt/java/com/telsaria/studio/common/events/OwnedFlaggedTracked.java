package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ClassInfo;
import com.telsaria.studio.common.model.NameValuePair;

/**
 * Tracked NameValuePair with its owning ClassInfo and a flag, both fixed at construction.
 */
public class OwnedFlaggedTracked extends Tracked<NameValuePair> {

  private ClassInfo owner;
  private boolean flagged;

  public OwnedFlaggedTracked(NameValuePair object, Object source, ClassInfo owner, boolean flagged) {
    super(object, source);
    this.owner = owner;
    this.flagged = flagged;
  }

  public ClassInfo getOwner() {
    return owner;
  }

  public boolean isFlagged() {
    return flagged;
  }
}
