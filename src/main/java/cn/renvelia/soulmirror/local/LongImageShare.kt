/*
 * Draws a WebView's full scaled content height into white-backed bitmaps on the calling thread,
 * one per (top, height) slice from ShareSlices.plan capped at MAX_SLICE rows. A background thread
 * empties the cache share folder, writes each bitmap as PNG and recycles them all. It then reports
 * through done on the UI thread before opening the system chooser with FileProvider URIs.
 */
package cn.renvelia.soulmirror.local

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import androidx.core.content.FileProvider
import java.io.File

/**
 * 长图分享：把整个 WebView 按真实高度（contentHeight * scale）用 Canvas.draw 渲成图片，
 * 超长时按固定高度切成多张，存到缓存目录（覆盖式清理），再用 FileProvider 弹系统分享。
 */
object LongImageShare {

    private const val DIR = "share"

    // 单张切片的最大高度（像素）
    const val MAX_SLICE = 12000

    /** done(成功, 提示文案)；成功后自动弹系统分享 */
    fun share(act: Activity, web: WebView, title: String, done: (Boolean, String) -> Unit) {
        val w = web.width
        // contentHeight is unscaled, so it is multiplied by scale to get drawn pixels, e.g. 3000
        // at scale 2.0 gives 6000 rows.
        val contentHeight = (web.contentHeight * web.scale).toInt()
        val slices = ShareSlices.plan(contentHeight, MAX_SLICE)
        // A zero width (view not laid out) or an empty slice plan stops here without drawing.
        if (w <= 0 || slices.isEmpty()) return done(false, "没截成")

        // 强制画面停在顶部，免得 draw 截到滚动偏移
        web.scrollTo(0, 0)

        // 主线程逐片建 bitmap + draw，到工作线程压出 PNG
        val bitmaps = ArrayList<Bitmap>(slices.size)
        try {
            for ((top, height) in slices) {
                val bmp = Bitmap.createBitmap(w, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bmp)
                canvas.drawColor(0xFFFFFFFF.toInt())          // 底色：部分内容透明，留白会穿透
                canvas.translate(0f, -top.toFloat())          // 平移到本片的起始 y，一次 draw 渲该片
                web.draw(canvas)
                bitmaps.add(bmp)
            }
        } catch (e: Throwable) {
            bitmaps.forEach { it.recycle() }
            return done(false, "太长了，没截成")
        }

        // 后台线程编码 PNG（写磁盘耗时），回主线程弹分享
        val dir = File(act.cacheDir, DIR)
        val base = ShareSlices.fileBase(title)
        Thread {
            val files = ArrayList<File>()
            var save: Throwable? = null
            try {
                dir.mkdirs()
                // Removes every earlier file, so the folder holds only this share's images.
                dir.listFiles()?.forEach { it.delete() }   // 覆盖式清理，不攒垃圾
                bitmaps.forEachIndexed { i, bmp ->
                    val f = File(dir, "${if (bitmaps.size == 1) base else "$base-${i + 1}"}.png")
                    f.outputStream().use { out -> bmp.compress(Bitmap.CompressFormat.PNG, 100, out) }
                    files.add(f)
                }
            } catch (e: Throwable) {
                save = e
            }
            // Runs whether or not writing failed, once encoding is finished.
            bitmaps.forEach { it.recycle() }
            act.runOnUiThread {
                // Any write failure reports failure even if some files were already written.
                if (save != null) return@runOnUiThread done(false, "没截成")
                done(true, if (files.size > 1) "太长，分成 ${files.size} 张" else "")
                startChooser(act, files)
            }
        }.start()
    }

    /**
     * Expects at least one file, since uris[0] is read; callers only reach it with one file per
     * slice.
     */
    private fun startChooser(act: Activity, files: List<File>) {
        val authority = "${act.packageName}.updates"
        val uris = files.map { FileProvider.getUriForFile(act, authority, it) }
        val send = if (uris.size == 1) {
            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        }
        send.type = "image/png"
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // ClipData 才能让被分享的 App 拿读权限（多图逐条加）
        send.clipData = ClipData.newUri(act.contentResolver, "image", uris[0]).also { cd ->
            for (i in 1 until uris.size) cd.addItem(ClipData.Item(uris[i]))
        }
        val chooser = Intent.createChooser(send, act.getString(R.string.share_long_image))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // A failed launch is swallowed; done has already reported success.
        runCatching { act.startActivity(chooser) }
    }
}
