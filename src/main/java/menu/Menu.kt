package menu

/** A menu. */
interface MenuItemHolder

interface ConfigHolder {
    fun dispatchItem(item: MenuItemHolder, b: Boolean)

    fun onMenuOpened(menu: MenuItemHolder): Boolean
}
