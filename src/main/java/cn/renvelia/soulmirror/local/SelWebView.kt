/*
 * Swaps the WebView's floating text-selection toolbar for a three-item menu when bubbleTouch is
 * set, wrapping the platform callback so its create, prepare and destroy steps still run. Menu
 * taps become JavaScript calls into the page, and window.__smNativeSel is true only while the
 * wrapped menu is open. All script is posted to the view's thread, and errors are dropped.
 */
package cn.renvelia.soulmirror.local

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView

/**
 * 把控原生选区操作栏的 WebView。
 *
 * 当 bubbleTouch 为 true 时，浮动选区操作栏换成 复制 / 引用 / 全选，
 * 点击经页面 JS 的 `mSelAct` 处理；否则走系统默认操作栏。
 */
class SelWebView(
    context: Context,
    attrs: AttributeSet,
) : WebView(context, attrs) {

    /**
     * Read only when an action mode starts, so changing it leaves an already-open menu as it is.
     */
    @Volatile
    var bubbleTouch: Boolean = false

    override fun startActionMode(callback: ActionMode.Callback, type: Int): ActionMode? {
        // Only floating modes are wrapped; other types keep the callback unchanged.
        val cb = if (type == ActionMode.TYPE_FLOATING && bubbleTouch) BubbleSelCallback(callback) else callback
        return super.startActionMode(cb, type)
    }

    /**
     * Runs on the view's thread; the result is ignored and any exception is swallowed.
     */
    private fun js(code: String) = post { runCatching { evaluateJavascript(code, null) } }

    private inner class BubbleSelCallback(private val base: ActionMode.Callback) : ActionMode.Callback2() {

        private fun fill(menu: Menu) {
            menu.clear()
            menu.add(0, ID_COPY, 0, "复制")
            menu.add(0, ID_QUOTE, 1, "引用")
            menu.add(0, ID_ALL, 2, "全选")
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Base runs first and its return value still decides whether the mode starts; fill
            // then replaces whatever items base added.
            val r = base.onCreateActionMode(mode, menu)
            fill(menu)
            js("window.__smNativeSel=true;typeof mSelMenuSync==='function'&&mSelMenuSync()")
            return r
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Returns true because the menu is rebuilt on every prepare.
            base.onPrepareActionMode(mode, menu); fill(menu); return true
        }

        /**
         * Returning true marks the tap handled without finishing the mode; unknown ids go to base.
         */
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = when (item.itemId) {
            ID_COPY -> { js("typeof mSelAct==='function'&&mSelAct('copy')"); true }
            ID_QUOTE -> { js("typeof mSelAct==='function'&&mSelAct('quote')"); true }
            ID_ALL -> { js("typeof mSelAct==='function'&&mSelAct('all')"); true }
            else -> base.onActionItemClicked(mode, item)
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            base.onDestroyActionMode(mode); js("window.__smNativeSel=false")
        }

        /**
         * Falls back to the default content rect when base is not a Callback2.
         */
        override fun onGetContentRect(mode: ActionMode, view: View, outRect: Rect) {
            (base as? ActionMode.Callback2)?.onGetContentRect(mode, view, outRect)
                ?: super.onGetContentRect(mode, view, outRect)
        }
    }

    private companion object {
        const val ID_COPY = 0x5E1001
        const val ID_QUOTE = 0x5E1002
        const val ID_ALL = 0x5E1003
    }
}
