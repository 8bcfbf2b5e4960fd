// Stand-in for the IntelliJ Gradle plug-in's
// org.jetbrains.plugins.gradle.service.execution.cmd.GradleCommandLineOptionsConverter (not served):
// written from its caller, which parses one Gradle command line with Gradle's own CommandLineParser
// and reads the system properties (-D, long name "system-prop") out of the converted options. The
// converter teaches the parser that option and lets every other word through as an extra argument;
// convert gives each option it knows and the line holds, by long name, with its values.
package org.jetbrains.plugins.gradle.service.execution.cmd;

import java.util.List;
import java.util.Map;

import org.gradle.cli.CommandLineParser;
import org.gradle.cli.ParsedCommandLine;
import org.jetbrains.annotations.NotNull;

public class GradleCommandLineOptionsConverter {

    private static final String SYSTEM_PROP = "system-prop";

    public void configure(@NotNull CommandLineParser parser) {
        parser.allowUnknownOptions();
        parser.allowMixedSubcommandsAndOptions();
        parser.option("D", SYSTEM_PROP).hasArguments();
    }

    @NotNull
    public Map<String, List<String>> convert(@NotNull ParsedCommandLine options, @NotNull Map<String, List<String>> receiver) {
        if (options.hasOption(SYSTEM_PROP)) {
            receiver.put(SYSTEM_PROP, options.option(SYSTEM_PROP).getValues());
        }
        return receiver;
    }
}
