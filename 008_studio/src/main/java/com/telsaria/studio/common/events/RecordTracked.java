package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ClassIdentity;

/**
 * Tracks a ClassIdentity with no state beyond the base snapshot.
 */
public class RecordTracked extends Tracked<ClassIdentity> {

  public RecordTracked(ClassIdentity object, Object source) {
    super(object, source);
  }
}
