package cn.renvelia.soulmirror.local

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareInTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = Rig.app

    /** Shares [i] into the app and waits until the share screen has finished; the screen it opened, if any. */
    private fun share(i: Intent): String? {
        val a: Activity = Robolectric.buildActivity(ShareInActivity::class.java, i).setup().get()
        Rig.await { a.isFinishing }
        return shadowOf(app).nextStartedActivity?.component?.className
    }

    @Test
    fun fileAndTextAreStagedAndOpenSetupOrPanel() {
        Files.served = tmp.newFile("note.txt").apply { writeText("hello") }
        Robolectric.setupContentProvider(Files::class.java, "other.files")
        assertEquals(SetupActivity::class.java.name, share(Intent(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://other.files/note")).putExtra(Intent.EXTRA_TEXT, "see this")))
        val staged = JSONArray(ShareInbox.take(app))
        assertEquals(2, staged.length())
        assertEquals("note.txt", staged.getJSONObject(0).getString("name"))
        assertEquals(5, staged.getJSONObject(0).getInt("size"))
        assertEquals("hello", File(app.filesDir, "share-in/" + staged.getJSONObject(0).getString("id")).readText())
        assertEquals("see this", staged.getJSONObject(1).getString("text"))

        Prefs.setSetupDone(app)
        assertEquals(MainActivity::class.java.name, share(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "more")))
    }

    @Test
    fun emptyShareFinishesSilentlyAndOversizedFileIsRefused() {
        assertNull(share(Intent(Intent.ACTION_SEND)))
        assertNull(ShadowToast.getLatestToast())

        Robolectric.setupContentProvider(Files::class.java, "other.files")
        assertNull(share(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://other.files/big"))))
        assertEquals("movie.mp4 太大了（单个最多 100 MB）", ShadowToast.getTextOfLatestToast())
        assertFalse(ShareInbox.hasPending(app))
    }

    /** Another app's provider: it serves [served] under its name, and reports /big as a file over the limit. */
    class Files : ContentProvider() {
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
                addRow(if (uri.lastPathSegment == "big") arrayOf<Any>("movie.mp4", ShareInbox.MAX_BYTES + 1)
                    else arrayOf<Any>(served.name, served.length()))
            }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(served, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
        companion object { lateinit var served: File }
    }
}
