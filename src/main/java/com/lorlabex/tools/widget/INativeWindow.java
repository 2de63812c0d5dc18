package com.lorlabex.tools.widget;

/**
 * A window of the SDK shown over the game.
 */
public interface INativeWindow {
    void closeCurrentWindow();
}
