/*
 * Tracks a Project through the Tracked base change snapshot, in a class annotated with AsyncEvent.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;
import com.telsaria.studio.common.model.Project;

@AsyncEvent
public class AnnotatedTracked extends Tracked<Project> {

  public AnnotatedTracked(Project object, Object source) {
    super(object, source);
  }
}
