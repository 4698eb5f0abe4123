/*
 * Receives a system share without showing its own UI. It collects the shared URIs and, for
 * ACTION_SEND, the text extra, then hands them to ShareInbox on a background thread. Back on the
 * UI thread it reports errors, opens MainActivity or SetupActivity depending on setup state,
 * notifies MainActivity and finishes.
 */
package cn.renvelia.soulmirror.local

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

/**
 * 系统分享的落点（无界面）：拿到文件/文字就交给 [ShareInbox]，再打开主界面
 * （未完成设置时打开 [SetupActivity]）。
 */
class ShareInActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uris = ShareInbox.urisOf(intent)
        // Text is taken only from single-item sends; other actions contribute URIs only.
        val text = if (intent?.action == Intent.ACTION_SEND)
            intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty() else ""
        // Nothing usable was shared, so the activity closes silently.
        if (uris.isEmpty() && text.isBlank()) {
            finish()
            return
        }
        // 先给反馈，再在后台线程交给 ShareInbox
        Toast.makeText(this, "正在交给灵镜…", Toast.LENGTH_SHORT).show()
        Thread {
            val res = ShareInbox.accept(this, uris, text)
            runOnUiThread {
                // Only the first oversized name is shown. The unreadable message appears only when
                // some item failed and nothing was added.
                if (res.tooBig.isNotEmpty()) Toast.makeText(this,
                    "${res.tooBig.first()} 太大了（单个最多 100 MB）",
                    Toast.LENGTH_LONG).show()
                else if (res.failed > 0 && res.added == 0)
                    Toast.makeText(this, "这个文件读不出来", Toast.LENGTH_LONG).show()
                // Navigation happens only when a file was added or text was accepted; failures
                // alone just finish.
                if (res.added > 0 || res.text) {
                    val target = if (Prefs.setupDone(this)) MainActivity::class.java
                        else SetupActivity::class.java
                    startActivity(Intent(this, target)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
                    MainActivity.notifyShareIn()   // 通知主界面有新的分享
                }
                finish()
            }
        }.start()
    }
}
