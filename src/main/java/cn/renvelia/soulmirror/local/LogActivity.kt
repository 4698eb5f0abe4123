/*
 * Shows the last 64KB of the daemon log. load reads the tail on a new worker thread and posts it
 * to the main looper, where it is rendered and kept in current. Refresh reruns load. Share sends
 * whatever current holds through a system chooser.
 */
package cn.renvelia.soulmirror.local

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import cn.renvelia.soulmirror.local.databinding.ActivityLogBinding

/**
 * 守护进程滚动日志查看。只显示**尾部**，不全量读进内存；
 * 「分享」= 把当前显示的尾部丢给系统分享面板。
 */
class LogActivity : AppCompatActivity() {

    private lateinit var b: ActivityLogBinding
    private lateinit var paths: AppPaths
    private val ui = Handler(Looper.getMainLooper())
    /**
     * This stays empty until the first load posts back, so sharing before then sends an empty
     * text.
     */
    private var current = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityLogBinding.inflate(layoutInflater)
        setContentView(b.root)
        // This must be set before load(), because the worker thread reads paths.daemonLog.
        paths = AppPaths(this)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        load()
    }

    private fun load() {
        // Every load starts its own thread, so quick repeated refreshes can overlap, and the last
        // post to arrive wins.
        Thread({
            // 在工作线程读尾部，贴回主线程渲染
            val text = RotatingLog.tail(paths.daemonLog, TAIL_BYTES)
            ui.post {
                // Drops the result if the activity is closing, so no text goes into a view that is
                // being torn down.
                if (isFinishing || isDestroyed) return@post
                current = text
                // A blank log shows a placeholder string, while current keeps the raw text for
                // sharing.
                b.logText.text = text.ifBlank { getString(R.string.log_empty) }
                // Posted so the scroll runs after the new text is laid out and fullScroll sees the
                // full height.
                b.logScroll.post { b.logScroll.fullScroll(View.FOCUS_DOWN) }  // 默认看最新
            }
        }, "soulmirror-log-load").start()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, MENU_REFRESH, 0, R.string.log_refresh)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, MENU_SHARE, 1, R.string.log_share)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_REFRESH -> load()
            MENU_SHARE -> {
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, getString(R.string.log_title))
                    putExtra(Intent.EXTRA_TEXT, current)
                }
                // 没有可分享的目标时吞掉异常，不崩
                try { startActivity(Intent.createChooser(send, getString(R.string.log_share))) } catch (_: Exception) {}
            }
            // The action-bar up arrow just closes this screen.
            android.R.id.home -> finish()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    companion object {
        private const val TAIL_BYTES = 64 * 1024  // 只读尾部 64KB
        private const val MENU_REFRESH = 1
        private const val MENU_SHARE = 2
    }
}
