package com.mitalia.bts_mv

import android.app.ProgressDialog
import android.content.ContentValues
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** Jobs 2 to 6: each list loads from the API stand-in on an empty table, and from its table when complete. */
@RunWith(RobolectricTestRunner::class)
class VideoListsTest {
    private val stub = ApiStub()

    @After
    fun stopStub() = stub.close()

    /** Opens the list behind [button] once the start list has loaded, and checks it against the stand-in's data. */
    private fun assertListLoads(button: Int, ids: (MainActivity) -> List<String>, database: String) {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        if (button != R.id.navigation_recent) {
            waitForList(activity)
            activity.findViewById<View>(button)!!.performClick()
        }
        val rows = waitForList(activity)
        val videoIds = ids(activity)
        assertEquals(videoIds.map { stubVideos[it]!!.second to stubVideos[it]!!.first }.toSet(),
            rows.map { it.title to it.date }.toSet())
        assertEquals((1..videoIds.size).map { "$it" }, rows.map { it.number })
        assertTrue(rows.all { it.thumbnail == "480x360" })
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
        val loaded = waitForList(Robolectric.setupActivity(MainActivity::class.java))
        stub.close()
        assertEquals(loaded, waitForList(Robolectric.setupActivity(MainActivity::class.java)))
    }

    @Test
    fun shortTableIsWipedAndReloaded() {
        val helper = DBHelper(RuntimeEnvironment.getApplication(), "btsmv.dp", null, 2)
        helper.writableDatabase.insert("bts_mv", null, ContentValues().apply { put("videoid", "left-over") })
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        val rows = waitForList(activity)
        val table = helper.readableDatabase.rawQuery("select videoid from bts_mv", null)
        val ids = List(table.count) { table.moveToPosition(it); table.getString(0) }
        val videoIds = (shown(activity) as FragmentMusicVideo).videoIds
        assertEquals(videoIds.size, rows.size)
        assertEquals(videoIds.sorted(), ids.sorted())
    }
}
