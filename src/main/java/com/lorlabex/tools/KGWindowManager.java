package com.lorlabex.tools;

import android.view.View;

import com.lorlabex.tools.widget.KGViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's open windows (KGViewGroups shown over the game), in the order they were opened. A
 * window registers itself when it is attached and leaves when it is detached.
 */
public final class KGWindowManager {
    private static final List<KGViewGroup> WINDOWS = new ArrayList<>();

    private KGWindowManager() {
    }

    public static void addWindow(KGViewGroup window) {
        if (!WINDOWS.contains(window)) WINDOWS.add(window);
    }

    public static void removeWindow(KGViewGroup window) {
        WINDOWS.remove(window);
    }

    /** The last opened window that is an instance of the class, or null. */
    @SuppressWarnings("unchecked")
    public static <T> T getNativeWindow(Class<T> clazz) {
        for (int i = WINDOWS.size() - 1; i >= 0; i--) {
            if (clazz.isInstance(WINDOWS.get(i))) return (T) WINDOWS.get(i);
        }
        return null;
    }

    /** The last opened window with this identifier, or null. */
    public static KGViewGroup getNativeWindow(String identifier) {
        for (int i = WINDOWS.size() - 1; i >= 0; i--) {
            if (identifier.equals(WINDOWS.get(i).getWindowIdentifier())) return WINDOWS.get(i);
        }
        return null;
    }

    public static int getNativeWindowCount() {
        return WINDOWS.size();
    }

    public static void closeWindow(Class<?> clazz) {
        for (KGViewGroup window : new ArrayList<>(WINDOWS)) {
            if (clazz.isInstance(window)) window.closeCurrentWindow();
        }
    }

    public static void closeWindow(String identifier) {
        for (KGViewGroup window : new ArrayList<>(WINDOWS)) {
            if (identifier.equals(window.getWindowIdentifier())) window.closeCurrentWindow();
        }
    }

    public static void cleanAllNativeWindow() {
        for (KGViewGroup window : new ArrayList<>(WINDOWS)) window.closeCurrentWindow();
    }

    public static void hideWindow(String identifier) {
        for (KGViewGroup window : WINDOWS) {
            if (identifier.equals(window.getWindowIdentifier())) window.setVisibility(View.GONE);
        }
    }

    public static void hideWindowByGroup(String group) {
        for (KGViewGroup window : WINDOWS) {
            if (group.equals(window.getWindowGroup())) window.setVisibility(View.GONE);
        }
    }

    public static void showWindowByGroup(String group) {
        for (KGViewGroup window : WINDOWS) {
            if (group.equals(window.getWindowGroup())) window.setVisibility(View.VISIBLE);
        }
    }
}
