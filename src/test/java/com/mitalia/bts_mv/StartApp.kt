/*
 * Asserts nothing, though a missing view or a list that never fills still makes it fail. use stops
 * the stub process even when a step throws. Each list prints its button label, then one
 * tab-separated line per row: number, title, date and thumbnail size.
 */
package com.mitalia.bts_mv

import android.widget.Button
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command runs this (mvn test -Dtest=StartApp): MainActivity under Robolectric
 * against the API stand-in. It taps each navigation button in turn and prints the rows that list shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        ApiStub().use {
            val activity = Robolectric.setupActivity(MainActivity::class.java)
            for (button in listOf(R.id.navigation_recent, R.id.navigation_time, R.id.navigation_fancam)) {
                val navigation = activity.findViewById<Button>(button)!!
                navigation.performClick()
                println(navigation.text)
                for (row in waitForList(activity)) {
                    println("${row.number}\t${row.title}\t${row.date}\t${row.thumbnail}")
                }
            }
        }
    }
}
