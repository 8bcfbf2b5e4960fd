/*
 * Holds an immutable group, artifact and version triple that is read from a colon-separated
 * "group:artifact:version" string by parse and written back in that form by toString. equals and
 * hashCode use all three fields. equalsIgnoreVersion and checkName compare only group and
 * artifact, so callers can match the same artifact at any version.
 */
package com.telsaria.studio.intellij.appcomponents.util;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class ArtifactCoordinates {

    @NotNull
    public final String myGroupId;
    @NotNull
    public final String myArtifactId;
    @NotNull
    public final String myVersion;

    public ArtifactCoordinates(@NotNull String groupId,
                               @NotNull String artifactId,
                               @NotNull String version) {
        myGroupId = groupId;
        myArtifactId = artifactId;
        myVersion = version;
    }

    /**
     * The input must split into exactly three parts or an IllegalArgumentException is thrown, so
     * "com.x:lib:1.0" works and both "com.x:lib" and "a:b:c:d" fail. String.split drops trailing
     * empty strings, so "com.x:lib:" gives two parts and fails. "com.x::1.0" gives three parts and
     * yields an empty artifact id.
     */
    public static ArtifactCoordinates parse(@NotNull String coordinates) {
        String[] parts = coordinates.split(":");
        if (parts.length != 3) {
            throw new IllegalArgumentException(
                    String.format("Invalid artifact coordinates record '%s'", coordinates));
        }
        return new ArtifactCoordinates(parts[0], parts[1], parts[2]);
    }

    /**
     * Versions are ignored, so "g:a:1.0" and "g:a:2.0" count as equal here even though equals says
     * they differ.
     */
    public boolean equalsIgnoreVersion(ArtifactCoordinates other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        return Objects.equals(myGroupId, other.myGroupId) &&
                Objects.equals(myArtifactId, other.myArtifactId);
    }

    public boolean checkName(@NotNull String groupId,
                             @NotNull String artifactId) {
        return myGroupId.equals(groupId) && myArtifactId.equals(artifactId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ArtifactCoordinates that = (ArtifactCoordinates) o;

        if (!Objects.equals(myGroupId, that.myGroupId)) {
            return false;
        }
        if (!Objects.equals(myArtifactId, that.myArtifactId)) {
            return false;
        }
        return Objects.equals(myVersion, that.myVersion);
    }

    @Override
    public int hashCode() {
        // The fields are declared non-null, so their hashCode is called directly. The
        // 31-multiplier combination uses the same three fields as equals, which keeps the two
        // consistent.
        int result = myGroupId.hashCode();
        result = 31 * result + myArtifactId.hashCode();
        result = 31 * result + myVersion.hashCode();
        return result;
    }

    /**
     * The string goes through parse first, so malformed input throws IllegalArgumentException
     * instead of returning false.
     */
    public boolean equalsIgnoreVersion(@NotNull String coordinates) {
        return equalsIgnoreVersion(parse(coordinates));
    }

    @Override
    public String toString() {
        return myGroupId + ":" + myArtifactId + ":" + myVersion;
    }

}
