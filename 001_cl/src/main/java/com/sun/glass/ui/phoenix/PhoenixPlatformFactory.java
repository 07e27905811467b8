/*
 * Glass PlatformFactory that creates the PhoenixApplication backend and returns null for the menu
 * bar, menu, menu item and clipboard delegates. Each call logs one line to standard output. Code
 * that asks for one of those delegates receives null, not an object.
 */
package com.sun.glass.ui.phoenix;

import com.sun.glass.ui.Application;
import com.sun.glass.ui.Menu;
import com.sun.glass.ui.MenuBar;
import com.sun.glass.ui.MenuItem;
import com.sun.glass.ui.PlatformFactory;
import com.sun.glass.ui.delegate.ClipboardDelegate;
import com.sun.glass.ui.delegate.MenuBarDelegate;
import com.sun.glass.ui.delegate.MenuDelegate;
import com.sun.glass.ui.delegate.MenuItemDelegate;

public final class PhoenixPlatformFactory extends PlatformFactory {
    public PhoenixPlatformFactory() {
        System.out.println("[PhoenixFX] PhoenixPlatformFactory initialized");
    }

    @Override
    public Application createApplication() {
        System.out.println("[PhoenixFX] Creating PhoenixApplication");
        // Each call returns a new instance, and that instance has its own running flag and event
        // queue.
        return new PhoenixApplication();
    }

    @Override
    public MenuBarDelegate createMenuBarDelegate(final MenuBar menubar) {
        System.out.println("[PhoenixFX] Native MenuBar not implemented");
        return null;
    }

    @Override
    public MenuDelegate createMenuDelegate(final Menu menu) {
        System.out.println("[PhoenixFX] Native Menu not implemented");
        return null;
    }

    @Override
    public MenuItemDelegate createMenuItemDelegate(final MenuItem menuItem) {
        System.out.println("[PhoenixFX] Native MenuItem not implemented");
        return null;
    }

    @Override
    public ClipboardDelegate createClipboardDelegate() {
        System.out.println("[PhoenixFX] Native Clipboard not implemented");
        return null;
    }
}
