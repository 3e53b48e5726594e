package com.weltevia.holders;

/**
 * Entry of the home navigation drawer: a title with its normal and selected icons.
 */
public class HomeMenuItem {

    private final String title;
    private final int iconRes;
    private final int selectedIconRes;

    public HomeMenuItem(String title, int iconRes, int selectedIconRes) {
        this.title = title;
        this.iconRes = iconRes;
        this.selectedIconRes = selectedIconRes;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getSelectedIconRes() {
        return selectedIconRes;
    }
}
