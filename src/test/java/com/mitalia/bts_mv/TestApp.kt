/*
 * Helpers shared by the Robolectric tests. ApiStub runs stubs/YouTubeApiStub.java in its own JVM
 * and points the app's system properties at it. The other functions find the shown list, pump the
 * main looper until a condition holds, and read rows back from their views by scrolling and laying
 * out by hand.
 */
package com.mitalia.bts_mv

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View.MeasureSpec
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.robolectric.Shadows.shadowOf

/** The stand-in stubs/YouTubeApiStub.java on a free loopback port, with the app's settings pointing at it. */
class ApiStub : AutoCloseable {
    /**
     * Port 0 makes the system pick a free port; the socket is closed at once so the stub can bind
     * that number.
     */
    private val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    /**
     * Runs the source file with this JVM's java launcher; the paths are relative, so tests must
     * run from the folder holding stubs. Merged error output lets readLine below also return on a
     * start failure.
     */
    private val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
        "stubs/YouTubeApiStub.java", "$port", "stubs/videos.tsv").redirectErrorStream(true).start()

    init {
        // The stand-in prints one line once it listens
        process.inputStream.bufferedReader().readLine()
        // Set only after the stub listens; RetrofitYouTubeData reads them at each build and
        // request.
        System.setProperty("youtube.api.url", "http://127.0.0.1:$port/youtube/v3/")
        System.setProperty("youtube.api.key", "key")
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

/** id to (publishedAt date, title), from the stand-in's data file. */
val stubVideos: Map<String, Pair<String, String>> = File("stubs/videos.tsv").readLines(Charsets.UTF_8)
    .map { it.split("\t") }.associate { it[0] to Pair(it[1].substring(0, 10), it[2]) }

/** A row as the screen shows it: number, title, date and the thumbnail's size. */
data class Row(val number: String, val title: String, val date: String, val thumbnail: String)

/** The list fragment that MainActivity shows. */
fun shown(activity: FragmentActivity) = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

fun recycler(activity: FragmentActivity): RecyclerView = activity.findViewById(R.id.recycler_preview)!!

/** Runs the main looper until [done] holds, and fails with [failure] after [seconds]. */
fun runLooperUntil(seconds: Int, failure: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        // idle runs queued main-thread work, including results posted from background loading; the
        // 20 ms sleep lets those threads progress.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // Checked after done, so a condition that is already true never times out; seconds 60
        // gives about 60 000 ms of passes.
        check(System.currentTimeMillis() < end) { failure }
        Thread.sleep(20)
    }
}

/** Runs the main looper until the shown list has no placeholder row left. */
fun waitForList(activity: FragmentActivity): List<Row> {
    var rows = emptyList<Row>()
    runLooperUntil(60, "the list did not fill") {
        rows = rows(activity)
        // Ready means at least one row and none numbered 0; rows keeps the last read, so the
        // caller gets the rows that passed.
        rows.isNotEmpty() && rows.none { it.number == "0" }
    }
    return rows
}

/** Scrolls the shown list through all its rows and reads each from its views. */
fun rows(activity: FragmentActivity): List<Row> {
    val recycler = recycler(activity)
    val layoutManager = recycler.layoutManager as LinearLayoutManager
    val count = recycler.adapter?.itemCount ?: 0
    layout(recycler)
    // -1 when nothing is laid out, hence maxOf when scrolling back at the end.
    val first = layoutManager.findFirstVisibleItemPosition()
    val rows = (0 until count).map { position ->
        layoutManager.scrollToPositionWithOffset(position, 0)
        layout(recycler)
        val view = recycler.findViewHolderForAdapterPosition(position)!!.itemView
        val bitmap = (view.findViewById<ImageView>(R.id.item_thumbnail)!!.drawable as? BitmapDrawable)?.bitmap
        Row(view.findViewById<TextView>(R.id.item_number)!!.text.toString(),
            view.findViewById<TextView>(R.id.item_title)!!.text.toString(),
            view.findViewById<TextView>(R.id.item_date)!!.text.toString(),
            bitmap?.let { "${it.width}x${it.height}" } ?: "none")
    }
    layoutManager.scrollToPositionWithOffset(maxOf(first, 0), 0)
    layout(recycler)
    return rows
}

/** Lays the list out on a 1080 x 1920 screen, as a frame would. */
fun layout(recycler: RecyclerView) {
    recycler.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
    recycler.layout(0, 0, 1080, 1920)
}
