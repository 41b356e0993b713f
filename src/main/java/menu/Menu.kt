package menu

/** A menu. */
interface MenuItemHolder

interface ConfigHolder {
    /**
     * In MultiHandler this closes menu through the window's callback, with feature id 108.
     */
    fun dispatchItem(menu: MenuItemHolder, b: Boolean)

    fun onMenuOpened(menu: MenuItemHolder): Boolean
}
