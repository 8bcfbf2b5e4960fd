package com.telsaria.studio.common.model;

/**
 * A version control system the studio can register new and removed project files with, by
 * running its command line tool, e.g. "git add file". The fields are the display name, the
 * command, the arguments for adding and for removing a file, whether existing (not new) files are
 * added too, and the name the IDE uses for it.
 */
public class Vcs {

    public final String name;
    public final String command;
    public final String addArguments;
    public final String removeArguments;
    public final boolean addIfNotNew;
    public final String ideName;

    public Vcs(String name, String command, String addArguments, String removeArguments,
               boolean addIfNotNew, String ideName) {
        this.name = name;
        this.command = command;
        this.addArguments = addArguments;
        this.removeArguments = removeArguments;
        this.addIfNotNew = addIfNotNew;
        this.ideName = ideName;
    }

    @Override
    public String toString() {
        return name;
    }
}
