package net.minecraft;

/**
 * Stand-in for OrderedText: one line of a wrapped text.
 */
public record class_5481(class_2561 text) {
}
