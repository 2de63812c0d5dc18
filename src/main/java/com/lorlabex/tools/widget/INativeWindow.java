package com.lorlabex.tools.widget;

public interface INativeWindow {
    void closeCurrentWindow();
}
