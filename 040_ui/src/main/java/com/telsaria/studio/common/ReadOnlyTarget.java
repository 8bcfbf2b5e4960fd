package com.telsaria.studio.common;

import java.nio.file.Path;

/**
 * A workspace that a session may open read-only: ReadOnlySessionManager sets it read-only when it
 * cannot be written or the session asks for read-only access; the repository editor skips its
 * network check for a read-only one, and the workspace browser starts at its folder.
 */
public interface ReadOnlyTarget {

    /** Whether the workspace's files can be written. */
    boolean isWritable();

    boolean isReadOnly();

    void setReadOnly(boolean readOnly);

    /** The workspace's root folder. */
    Path getWorkspaceDir();
}
