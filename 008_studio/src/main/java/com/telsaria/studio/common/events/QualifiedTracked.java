/*
 * Tracks an EntityListenerConfig through the base class snapshot, with no extra state or name
 * handling.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.EntityListenerConfig;

public class QualifiedTracked extends Tracked<EntityListenerConfig> {

  public QualifiedTracked(EntityListenerConfig object, Object source) {
    super(object, source);
  }
}
