// Stand-in for the context menu type the screens receive in ActionBarSherlock's naming
// (ActionBarSherlock 4.4.0 itself has no such class). An ActionBarSherlock Menu with a header.
package com.actionbarsherlock.view;

public interface ContextMenu extends Menu {

    ContextMenu setHeaderTitle(CharSequence title);
}
