/*
 * Runs MainActivity under Robolectric against the YouTubeApiStub process that ApiStub starts
 * before each test and stopStub ends after it. Each test calls waitForList so background loading
 * has filled every row before it asserts. Robolectric draws no frames, so the tests call layout
 * whenever they scroll or look up a row's view.
 */
package com.mitalia.bts_mv

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 1 and 7 to 9: start, navigation, recreate and opening a video. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own stub process and fresh system
     * properties.
     */
    private val stub = ApiStub()

    @After
    fun stopStub() = stub.close()

    @Test
    fun launcherStartsWithTheMusicVideoListAndThreeButtons() {
        val context = RuntimeEnvironment.getApplication()
        // Resolves the launcher entry from the manifest, which must name MainActivity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertTrue(shown(activity) is FragmentMusicVideo)
        // All 56 rows are expected to be counted right after setup, before waitForList sees them
        // filled.
        assertEquals(56, recycler(activity).adapter!!.itemCount)
        for (button in listOf(R.id.navigation_recent, R.id.navigation_time, R.id.navigation_fancam)) {
            assertTrue(activity.findViewById<View>(button)!!.isShown)
        }
        waitForList(activity)
    }

    @Test
    fun eachButtonShowsItsListAndTheListsSetTheButtonStates() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val recent = activity.findViewById<View>(R.id.navigation_recent)!!
        val time = activity.findViewById<View>(R.id.navigation_time)!!
        waitForList(activity)
        // While the music video list is paused, its button is expected to be off.
        controller.pause()
        assertFalse(recent.isEnabled)
        controller.resume()

        time.performClick()
        waitForList(activity)
        assertTrue(shown(activity) is FragmentMusicTv)
        // Moving to another list is expected to turn the previous list's button back on.
        assertTrue(recent.isEnabled)
        controller.pause()
        assertFalse(time.isEnabled)
        controller.resume()

        activity.findViewById<View>(R.id.navigation_fancam)!!.performClick()
        waitForList(activity)
        assertTrue(shown(activity) is FragmentFancam)
        assertTrue(time.isEnabled)
        controller.pause()
        assertFalse(recent.isEnabled)
        controller.resume()

        recent.performClick()
        waitForList(activity)
        assertTrue(shown(activity) is FragmentMusicVideo)
        assertTrue(recent.isEnabled)
    }

    @Test
    fun recreateKeepsTheScrollPosition() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val list = recycler(controller.get())
        waitForList(controller.get())
        (list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(30, 0)
        // Lays the list out so the scroll takes effect before the state is saved.
        layout(list)
        // recreate saves state and builds a new activity; MainActivity skips its own show there,
        // so the fragment manager restores the list.
        controller.recreate()
        waitForList(controller.get())
        val restored = recycler(controller.get())
        layout(restored)
        assertEquals(30, (restored.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        // The list's own saved state came back through the fragment, not only the view's
        assertNotNull((shown(controller.get()) as FragmentMusicVideo).mLayoutManagerSavedState)
    }

    @Test
    fun tappingARowOpensItsVideo() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        val row = waitForList(activity)[3]
        val list = recycler(activity)
        (list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(3, 0)
        layout(list)
        // Null unless row 3 has a laid-out view, hence the scroll and layout just above.
        list.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // Rows carry no id, so the id is found by title; single fails if two videos share that
        // title.
        val videoId = stubVideos.entries.single { it.value.second == row.title }.key
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://www.youtube.com/watch?v=$videoId", opened.dataString)
    }
}
