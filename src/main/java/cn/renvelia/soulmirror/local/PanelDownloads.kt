package cn.renvelia.soulmirror.local

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.CookieManager
import android.widget.Toast

/**
 * Bridges WebView downloads to the system [DownloadManager], which saves the file under
 * Downloads and notifies on completion.
 *
 * Owns a receiver keyed on just the ids IT enqueued, so [openFinished] fires only for a completed
 * download this instance started. Registration happens on the first [start] and is undone by
 * [unregister].
 */
class PanelDownloads(private val activity: Activity) {
    private val ours = mutableSetOf<Long>()
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            // Completion is broadcast for every download; only open the ones enqueued here.
            if (id >= 0 && ours.remove(id)) openFinished(id)
        }
    }

    fun register() {
        if (registered) return
        activity.registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        registered = true
    }

    /** Drops the completion receiver. Pending downloads keep running in the system [DownloadManager]. */
    fun unregister() {
        if (!registered) return
        runCatching { activity.unregisterReceiver(receiver) }
        registered = false
    }

    /**
     * Start a download; returns true if enqueued. Forwards the WebView cookies for [url]
     * (`CookieManager`), plus [userAgent] and any [extraHeaders] as request headers.
     */
    fun start(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mime: String?,
        extraHeaders: Map<String, String> = emptyMap(),
    ): Boolean {
        if (!url.startsWith("http://") && !url.startsWith("https://")) return false
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager ?: return false
        val name = DownloadNames.fileName(url, contentDisposition, mime)
        return try {
            val request = DownloadManager.Request(Uri.parse(url))
                .apply {
                    CookieManager.getInstance().getCookie(url)
                        ?.let { addRequestHeader("Cookie", it) }
                    if (!userAgent.isNullOrBlank()) addRequestHeader("User-Agent", userAgent)
                    extraHeaders.forEach { (k, v) -> addRequestHeader(k, v) }
                    // Pin the stored media type to the same mime openFinished opens with; without one,
                    // DownloadManager infers it itself.
                    DownloadNames.viewMime(name, mime)?.let { setMimeType(it) }
                    setTitle(name)
                    setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                    )
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "SoulMirror/$name")
                    } else {
                        setDestinationInExternalFilesDir(
                            activity, Environment.DIRECTORY_DOWNLOADS, "SoulMirror/$name",
                        )
                    }
                }
            ours += dm.enqueue(request)
            register()
            Toast.makeText(activity, activity.getString(R.string.download_started, name), Toast.LENGTH_SHORT).show()
            true
        } catch (e: Exception) {
            Toast.makeText(activity, activity.getString(R.string.download_failed), Toast.LENGTH_SHORT).show()
            false
        }
    }

    private fun openFinished(id: Long) {
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager ?: return
        var success = false
        var displayName = ""
        var mime: String? = null
        dm.query(DownloadManager.Query().setFilterById(id))?.use { c ->
            if (c.moveToFirst()) {
                success = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) ==
                    DownloadManager.STATUS_SUCCESSFUL
                displayName = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE)).orEmpty()
                mime = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_MEDIA_TYPE))
            }
        }
        if (!success) {
            Toast.makeText(activity, activity.getString(R.string.download_failed), Toast.LENGTH_SHORT).show()
            return
        }
        // Hand the saved file to a viewer. Without a view mime or a content uri, the completion
        // notification stays the way to open it.
        val viewMime = DownloadNames.viewMime(displayName, mime) ?: return
        val uri = dm.getUriForDownloadedFile(id) ?: return
        val view = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, viewMime)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            activity.startActivity(view)
        } catch (e: Exception) {
            // No app handles this type — tell the user instead of failing silently.
            Toast.makeText(
                activity, activity.getString(R.string.download_no_app, displayName), Toast.LENGTH_LONG,
            ).show()
        }
    }
}
