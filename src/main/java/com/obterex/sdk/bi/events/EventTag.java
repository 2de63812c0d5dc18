package com.obterex.sdk.bi.events;

/**
 * The BI streams. name() is the key under which pending lines are saved; the suffix is appended to
 * the app tag to form the collector's tag.
 */
public enum EventTag {
    Core(".core"),
    Finance(".finance"),
    Custom(".custom"),
    Action(".action");

    private final String tagSuffix;

    EventTag(String tagSuffix) {
        this.tagSuffix = tagSuffix;
    }

    public String getTagSuffix() {
        return tagSuffix;
    }
}
