/*
 * Supplies a tab header's title with a count. setCount stores the number and schedules the
 * header's update on the Swing event thread.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import com.intellij.openapi.util.Computable;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

/**
 * A tab title followed by a count, when it is above zero.
 */
public class CountTabName implements Computable<String> {
    private final TabHeaderComponent myHeader;
    private final String myName;
    private volatile int myCount;

    public CountTabName(@NotNull TabHeaderComponent header, @NotNull String name) {
        myHeader = header;
        myName = name;
    }

    public void setCount(int count) {
        myCount = count;
        SwingUtilities.invokeLater(myHeader::update);
    }

    @Override
    public String compute() {
        // E.g. name "Installed" with count 3 gives "Installed 3"; a count of 0 or below gives the
        // bare name.
        return myCount > 0 ? myName + " " + myCount : myName;
    }
}
