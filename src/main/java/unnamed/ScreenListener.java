package unnamed;

/**
 * Told by a Menu when an item is chosen: the menu's id and the index of the focused item.
 */
public interface ScreenListener {
    void onItemSelected(int menuId, int itemIndex);
}
