package com.zalvilor.component.tagLayout;

/**
 * What one layout pass hands to the properties it calculates.
 */
public class TagLayoutContext {
}
