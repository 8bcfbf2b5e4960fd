package com.telsaria.studio.backend.polymer.generation.model;

/**
 * One option of a front generator, as the generator's listing describes it (read from JSON).
 * Only the option names, the keys of GeneratorInfo.getOptions, are consulted when the generator
 * command line is built, so no property of the description is read.
 */
public class Option {
}
