/*
 * Checks how each list fills: from the stub on an empty table, from its SQLite table once that is
 * complete, and after a short table is cleared. Other tests check that a missing video, an
 * unreachable thumbnail or no server still closes the loading dialog, and that a pause or recreate
 * during the first load stores each video once.
 */
package com.mitalia.bts_mv

import android.app.Dialog
import android.app.ProgressDialog
import android.content.ContentValues
import android.database.DatabaseUtils
import android.os.Looper
import android.view.View
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Jobs 2 to 6: each list loads from the API stand-in on an empty table, and from its table when complete. */
@RunWith(RobolectricTestRunner::class)
class VideoListsTest {
    /**
     * One test closes it early, so close runs twice there; destroying and waiting on a process
     * that has ended just return.
     */
    private val stub = ApiStub()

    @After
    fun stopStub() = stub.close()

    /** Opens the list behind [button] once the start list has loaded, and checks it against the stand-in's data. */
    private fun assertListLoads(button: Int, ids: (MainActivity) -> List<String>, database: String) {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        // Other lists are opened only after the start list has filled, so the two loads do not
        // overlap.
        if (button != R.id.navigation_recent) {
            waitForList(activity)
            activity.findViewById<View>(button)!!.performClick()
        }
        val rows = waitForList(activity)
        val videoIds = ids(activity)
        // Compared as sets of (title, date), since only the numbers below must follow shown order:
        // 3 ids expect 1, 2, 3.
        assertEquals(videoIds.map { stubVideos[it]!!.second to stubVideos[it]!!.first }.toSet(),
            rows.map { it.title to it.date }.toSet())
        assertEquals((1..videoIds.size).map { "$it" }, rows.map { it.number })
        // Every row is expected to show the high size, which is 480 x 360 in the stub.
        assertTrue(rows.all { it.thumbnail == "480x360" })
        // The list's own file must hold exactly one row per video id.
        val table = DBHelper(activity, database, null, 2).readableDatabase.rawQuery("select videoid from bts_mv", null)
        assertEquals(videoIds.size, table.count)
        val dialog = ShadowDialog.getLatestDialog() as ProgressDialog
        assertFalse(dialog.isShowing)
    }

    @Test
    fun musicVideoListLoadsFromTheApi() =
        assertListLoads(R.id.navigation_recent, { (shown(it) as FragmentMusicVideo).videoIds }, "btsmv.dp")

    @Test
    fun musicTvListLoadsFromTheApi() =
        assertListLoads(R.id.navigation_time, { (shown(it) as FragmentMusicTv).videoIds }, "btstv.dp")

    @Test
    fun fancamListLoadsFromTheApi() =
        assertListLoads(R.id.navigation_fancam, { (shown(it) as FragmentFancam).videoIds }, "btsfan.dp")

    @Test
    fun completeTableFillsTheListWithTheStandInStopped() {
        // The first run fills the table from the stub; once the stub process is gone, the second
        // run's identical rows can only come from the table.
        val loaded = waitForList(Robolectric.setupActivity(MainActivity::class.java))
        stub.close()
        assertEquals(loaded, waitForList(Robolectric.setupActivity(MainActivity::class.java)))
    }

    @Test
    fun shortTableIsWipedAndReloaded() {
        val helper = DBHelper(RuntimeEnvironment.getApplication(), "btsmv.dp", null, 2)
        // A single row with only a videoid leaves the table shorter than the list, which must then
        // be emptied and reloaded.
        helper.writableDatabase.insert("bts_mv", null, ContentValues().apply { put("videoid", "left-over") })
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        val rows = waitForList(activity)
        val table = helper.readableDatabase.rawQuery("select videoid from bts_mv", null)
        val ids = List(table.count) { table.moveToPosition(it); table.getString(0) }
        val videoIds = (shown(activity) as FragmentMusicVideo).videoIds
        assertEquals(videoIds.size, rows.size)
        assertEquals(videoIds.sorted(), ids.sorted())
    }

    /** Runs the main looper until the loading dialog that the shown list opened is closed again. */
    private fun waitForTheLoadingToEnd(previous: Dialog?): Dialog {
        val dialog = ShadowDialog.getLatestDialog()
        // A new dialog must exist; the previous one, already closed, would end the wait at once.
        assertNotSame(previous, dialog)
        runLooperUntil(20, "the loading dialog stays") { !dialog.isShowing }
        return dialog
    }

    @Test
    fun eachListEndsItsLoadingWhenAVideoCannotBeHad() {
        var answer = ""
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/youtube/v3/videos") { exchange ->
            val body = answer.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        // Only the base URL is redirected; the key property still holds the value ApiStub set.
        System.setProperty("youtube.api.url", "$base/youtube/v3/")
        // A removed video, a thumbnail address that answers 404, then no server at all
        var dialog: Dialog? = null
        // Case one has no item; case two has one whose thumbnail path matches no context, so
        // HttpServer answers 404; null stops the server, so every request fails to connect.
        for (case in listOf("""{"items":[]}""", """{"items":[{"snippet":{"publishedAt":"2020-01-01T00:00:00Z",
                "title":"t","thumbnails":{"high":{"url":"$base/none.jpg"}}}}]}""", null)) {
            if (case == null) server.stop(0) else answer = case
            val activity = Robolectric.setupActivity(MainActivity::class.java)
            dialog = waitForTheLoadingToEnd(dialog)
            for (button in listOf(R.id.navigation_time, R.id.navigation_fancam)) {
                activity.findViewById<View>(button)!!.performClick()
                // Runs the fragment transaction so the new list opens its dialog before
                // getLatestDialog is read.
                shadowOf(Looper.getMainLooper()).idle()
                dialog = waitForTheLoadingToEnd(dialog)
            }
        }
    }

    @Test
    fun pauseOrRecreateDuringTheFirstLoadStoresEachVideoOnce() {
        val helper = DBHelper(RuntimeEnvironment.getApplication(), "btsmv.dp", null, 2)
        for (disturb in listOf<(ActivityController<MainActivity>) -> Unit>({ it.pause().resume() }, { it.recreate() })) {
            // Deleting the rows rather than the file keeps the table, so the first load starts
            // from zero rows.
            helper.writableDatabase.delete("bts_mv", null, null)
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            disturb(controller)
            val rows = waitForList(controller.get())
            // 56 distinct titles on screen and 56 table rows mean no video is shown or stored
            // twice.
            assertEquals(56, rows.map { it.title }.toSet().size)
            assertEquals(56, DatabaseUtils.queryNumEntries(helper.readableDatabase, "bts_mv"))
        }
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }
}
