/*
 * Pairs a file Path with an EntityChangeType, both fixed at construction and both printed by
 * toString.
 */
package com.telsaria.studio.common.events;

import java.nio.file.Path;

public class InternalFileChangeEvent {

  private Path path;
  private EntityChangeType type;

  public InternalFileChangeEvent(Path path, EntityChangeType type) {
    this.path = path;
    this.type = type;
  }

  public Path getPath() {
    return path;
  }

  public EntityChangeType getType() {
    return type;
  }

  @Override
  public String toString() {
    return "FileChangeInternallyEvent{" +
        "path=" + path +
        ", type=" + type +
        '}';
  }
}
