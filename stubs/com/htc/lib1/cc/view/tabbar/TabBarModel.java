// Stand-in for HTC common controls' TabBarModel: the model of a tab bar's items. TabItemSource
// adds, to the items' titles and badges (TabItemProvider), their checked and enabled states in
// the tab editor.
package com.htc.lib1.cc.view.tabbar;

public class TabBarModel {

    public interface TabItemSource extends TabItemProvider {

        boolean isItemChecked(int position);

        boolean isItemEnabled(int position);

        /** Returns false when the item refuses the change. */
        boolean setItemChecked(int position, boolean checked);
    }
}
