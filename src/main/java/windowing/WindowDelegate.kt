package windowing

import menu.MenuItemHolder

/** Hears a window's menu opening and closing under a feature id. */
interface WindowCallback {
    fun onMenuOpened(featureId: Int, menu: MenuItemHolder): Boolean

    fun onPanelClosed(featureId: Int, menu: MenuItemHolder)
}

class Window(@JvmField val callback: WindowCallback?)

class WindowDelegate(@JvmField val window: Window) {
    fun closeMenu(menu: MenuItemHolder) {
        // With no callback, closing does nothing.
        window.callback?.onPanelClosed(108, menu)
    }
}
