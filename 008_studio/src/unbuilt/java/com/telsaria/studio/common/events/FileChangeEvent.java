/*
 * Reports a change to a file: its Path and the kind of change from FileChangeType, both fixed at
 * construction. The class is annotated with EventMarker.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.EventMarker;

import java.nio.file.Path;

@EventMarker
public class FileChangeEvent {

  private Path path;
  private FileChangeType type;

  public FileChangeEvent(Path path, FileChangeType type) {
    this.path = path;
    this.type = type;
  }

  public Path getPath() {
    return path;
  }

  public FileChangeType getType() {
    return type;
  }

  @Override
  public String toString() {
    return "FileChangeEvent{" +
        "path=" + path +
        ", type=" + type +
        '}';
  }
}
