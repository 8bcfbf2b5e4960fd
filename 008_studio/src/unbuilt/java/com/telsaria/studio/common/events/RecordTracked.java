package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ClassInfo;

/**
 * Tracks a ClassInfo with no state beyond the base snapshot.
 */
public class RecordTracked extends Tracked<ClassInfo> {

  public RecordTracked(ClassInfo object, Object source) {
    super(object, source);
  }
}
