/*
 * Plain data holder for one drawer row; the constructor used decides its kind: a name and icon, a
 * spinner flag, or a section title.
 */
package org.cybemex.birthdaymanager.navigationdrawer;

public class DrawerItem {
    public String itemName;
    public int imgResId;
    public String title;
    public boolean spinner;

    public DrawerItem(String itemName, int imgResID) {
        super();
        this.itemName = itemName;
        this.imgResId = imgResID;
    }

    /**
     * The spinner and title constructors chain to the name/icon one with null and 0, so those
     * items have no name and an imgResId of 0.
     */
    public DrawerItem(boolean isSpinner) {
        this(null, 0);
        this.spinner = isSpinner;
    }

    public DrawerItem(String title) {
        this(null, 0);
        this.title = title;
    }

    public int getImgResID() {
        return imgResId;
    }

    public String getItemName() {
        return itemName;
    }

    public boolean isSpinner() {
        return spinner;
    }

    public void setImgResID(int imgResID) {
        this.imgResId = imgResID;
    }

    public String getTitle() {
        return title;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
