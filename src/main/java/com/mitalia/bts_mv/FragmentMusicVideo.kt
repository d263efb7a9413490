/*
 * Shows a fixed list of videos in a RecyclerView, filled from the SQLite table bts_mv when it
 * already holds every video, and otherwise by requesting each video's details through Retrofit and
 * downloading its thumbnail. Network callbacks write into the parallel bmp, videoTitle and
 * publishDate lists by position. A download thread then posts that position to DataHandler, which
 * inserts the row on the main thread; once inCounter reaches the number of ids, a thread copies
 * the table into list. That copy, like the cached path in onResume, advances the shared index and
 * sends code 1000 to MainHandler, which refreshes the adapter. onCreate must run before onResume,
 * since it builds the placeholders and the cursor that onResume reads.
 */
package com.mitalia.bts_mv

import android.app.ProgressDialog
import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import java.text.SimpleDateFormat
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class FragmentMusicVideo : Fragment() {

    /**
     * Handed to MainActivity.setNavigationRecentButtonState: false from onPause, true again from
     * onDetach.
     */
    var isButtonEnabled = true

    /**
     * Rows shown by the adapter, one per video id, each a placeholder until its position is
     * replaced.
     */
    var list = ArrayList<RecyclerViewItem>()
    /**
     * Next table position to copy into list. It is shared by both copy loops and only ever
     * incremented, so once it reaches videoIds.size, later copy threads exit at once.
     */
    var index: Int = 0
    lateinit var adapter: RecyclerViewAdapter

    /**
     * Indexed like videoIds and written by loadData; DataHandler reads a position from all three
     * when it inserts that row.
     */
    lateinit var bmp: ArrayList<Bitmap?>
    lateinit var videoTitle: ArrayList<String>
    lateinit var publishDate: ArrayList<String>

    /**
     * Created in onResume with no Looper argument, so both handlers run their messages on the main
     * thread.
     */
    var mMainHandler: MainHandler? = null
    var mDataHandler: DataHandler? = null

    var previewRecyclerView: RecyclerView? = null
    private lateinit var youtubeService: RetrofitYouTubeService
    private lateinit var retrofit: Retrofit
    /**
     * Inclusive range that onResume loads. It is saved and restored with the state, but onResume
     * resets it to the full range.
     */
    var startPosition = 0
    var endPosition = 10

    lateinit var progressDialog: ProgressDialog

    lateinit var videoIds: List<String>
    lateinit var mCursor: Cursor

    var sizeCounter = 0
    /**
     * Rows inserted by DataHandler; the table copy starts when this equals videoIds.size.
     */
    var inCounter = 0

    /**
     * mLayoutManagerSavedState comes from the restored bundle; state is captured in
     * onSaveInstanceState and applied once on the next resume.
     */
    var mLayoutManagerSavedState: Parcelable? = null
    var state: Parcelable? = null


    /**
     * Shared by every instance of this fragment, so a newer instance's onCreate replaces the
     * database an older instance's handlers would write to.
     */
    companion object {
        lateinit var cv: ContentValues
        var database: SQLiteDatabase? = null
        lateinit var dbHelper: DBHelper
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The order of these ids fixes the positions used by list, the parallel lists and the
        // requests; there are 56 of them.
        videoIds = mutableListOf(
                "2N-Fsa9Evo0",
                "RvcP6V4h_q4",
                "yIvb4csSgcs",
                "-5q5mZbe3V8",
                "BflFNMl_UWY",
                "BV2FdDmGiW0",
                "gdZLi9oWNZg",
                "9IHwqdz8Xhw",
                "qGjAWJ2zWWI",
                "0lapF4DQPKQ",
                "mPVDGOVjRQ0",
                "gwMa6gpoE9I",
                "LmApDbvNCXg",
                "vGbuUFRdYqU",
                "PV1gCvzpSy0",
                "CInMhOtzb3U",
                "BfVt5jRGWCo",
                "iWCGayIOEGQ",
                "Smmx-FzT3DQ",
                "ZUg0mRpU-hk",
                "eXBu09fwe3I",
                "XsX3ATc3FbA",
                "62E_xyj_oDA",
                "CxnJf0tWu48",
                "G9ntaxClfrA",
                "F8wI5ZosdRA",
                "Cvb76hBX_Oc",
                "K1scjjbfNsk",
                "pBuZEGYXA6E",
                "7C2z4GqqS5E",
                "D_6QmL6rExk",
                "p8npDG2ulKQ",
                "8O_MwlZ2dEg",
                "OK3GJ0WIQ8s",
                "8mBHDHIb-kM",
                "MBdVXkSdhwU",
                "7OX7dIRReSA",
                "9DwzBICPhdM",
                "9rAyprZdo7o",
                "xEeFrLSkMm8",
                "hmE9f-TEutc",
                "_Zgc12yL5ss",
                "3Y_Eiyg4bfk",
                "GZjt_sA2eso",
                "4ujQOR2DMFM",
                "wKysONrSmew",
                "LYAcYSmaLoc",
                "H8lYMWZD5P8",
                "jjskoRh8GTE",
                "Hhph0_CdUHg",
                "43r6lXilbcQ",
                "dzAwJW107nk",
                "LHHjp3IMjMk",
                "r5GaAEHvHj0",
                "rBG5L7UsUxA",
                "lE9lkSdtZeQ"

        )

        // Adds one placeholder per id, so list, bmp, videoTitle and publishDate always match
        // videoIds.size. set(index, ...) and [start] writes rely on that.
        if (list.size == 0) {

            bmp = ArrayList<Bitmap?>()
            videoTitle = ArrayList<String>()
            publishDate = ArrayList<String>()

            // Placeholder rows, filled in once the data is available
            for (i in videoIds.indices) {
                list.add(RecyclerViewItem(0,"" ,null,"","", 0))
                bmp.add(null)
                videoTitle.add("")
                publishDate.add("")
            }
        }


        // The table's columns are read by position: 1 id, 2 thumbnail bytes, 3 title bytes, 4
        // date.
        dbHelper = DBHelper(context, "btsmv.dp", null, 2)
        database = dbHelper.writableDatabase
        // This cursor is only used for its row count in onResume; the copy loops open fresh
        // cursors.
        mCursor = database?.query("bts_mv", null, null, null, null, null, null)!!
        progressDialog = ProgressDialog(context)
        // An incomplete cache is discarded and reloaded from the network
        if (mCursor.count < videoIds.size) {
            // Reopening the helper and querying again makes the count zero, so onResume takes the
            // network path. For example, 40 cached rows out of 56 are all deleted, not topped up.
            database?.execSQL("delete from bts_mv")
            mCursor.close()
            dbHelper.close()
            dbHelper = DBHelper(context, "btsmv.dp", null, 2)
            database = dbHelper.writableDatabase
            mCursor = database?.query("bts_mv", null, null, null, null, null, null)!!
        }


}

    override fun onSaveInstanceState(outState: Bundle) {
        // The parcel goes into the bundle under "key" and also stays in state, so onResume can
        // restore the scroll position when the fragment is not recreated.
        state = (previewRecyclerView?.layoutManager as LinearLayoutManager).onSaveInstanceState()
        outState.putParcelable("key", state)
        outState.putInt("start", startPosition)
        outState.putInt("end", endPosition)
        super.onSaveInstanceState(outState)
    }

    /**
     * Runs before onResume, so startPosition and endPosition read here are overwritten there.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if(savedInstanceState != null) {
            mLayoutManagerSavedState = savedInstanceState.getParcelable("key")
            startPosition = savedInstanceState.getInt("start")
            endPosition = savedInstanceState.getInt("end")
        }
        if(mLayoutManagerSavedState != null)
        {
            previewRecyclerView?.layoutManager?.onRestoreInstanceState(mLayoutManagerSavedState)
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_recent, container, false)
        previewRecyclerView = view.findViewById<RecyclerView>(R.id.recycler_preview)
        previewRecyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }
        })
        return view
    }

    override fun onResume() {
        super.onResume()
        // Cleared after use so the same saved position is applied only once.
        if (state != null) {
            previewRecyclerView?.layoutManager?.onRestoreInstanceState(state)
            state = null
        }
            sizeCounter = 0
            retrofit = RetrofitYouTubeData.getInstance()
            youtubeService = retrofit.create(RetrofitYouTubeService::class.java)
            mMainHandler = MainHandler()
            mDataHandler = DataHandler()
            // Each resume builds a new adapter over the same list, so rows filled earlier stay
            // visible.
            adapter = RecyclerViewAdapter(list)
            previewRecyclerView?.adapter = adapter


            startPosition = 0
            // The range is inclusive, so 0..55 requests every id.
            endPosition = videoIds.size - 1


        lateinit var videoId: String
        lateinit var image: ByteArray
        lateinit var videotitle: ByteArray
        lateinit var date: String
        var favoriteCheck = 0
            // The count is the one taken in onCreate. It is zero, 56 or left from the delete; a
            // table filled later in this fragment's life is not seen here.
            mCursor.moveToFirst()
            // Three cases: an empty table with nothing copied yet loads from the network, a
            // complete table is copied into list, and anything else, such as a count of zero with
            // index above zero, does nothing.
            if (index == 0 && mCursor.getCount() == 0) {
                loading()
                // Each call only enqueues a request, so all 56 run at once and their results
                // arrive in any order.
                for (i in startPosition..endPosition) {
                    loadData(i)
                }
            } else if (mCursor.getCount() == videoIds.size) {
                loadingEnd()

                // Fill the list from the cached rows
                val thread: Thread = object : Thread() {
                    // One rebuild at a time, so a second resume can't move index past the end
                    override fun run() = synchronized(this@FragmentMusicVideo) {
                        while (index != videoIds.size) {
                            // The row at position index is used, so item numbers follow table
                            // order, and rows were inserted in the order their downloads finished.
                            val c = database?.query("bts_mv", null, null, null, null, null, null)!!

                            c.moveToPosition(index)
                            // A null column leaves the value read from the previous row in the
                            // local.
                            if (c.getString(1) != null) {
                                videoId = c.getString(1)
                            }
                            if (c.getBlob(2) != null) {
                                image = c.getBlob(2)
                            }
                            if (c.getBlob(3) != null) {
                                videotitle = c.getBlob(3)
                            }
                            if (c.getString(4) != null) {
                                date = c.getString(4)
                            }
                            c.close()
                            // The title was stored as UTF-8 bytes by toByteArray, and
                            // String(bytes) reads them back as UTF-8.
                            list.set(index, RecyclerViewItem(index + 1, videoId, byteArrayToBitmap(image), String(videotitle), date, favoriteCheck))
                            // 1000 is the only code MainHandler reacts to. The list is filled on
                            // this worker thread, and the adapter is refreshed on the main thread.
                            mMainHandler?.sendEmptyMessage(1000)
                            index++
                        }
                    }
                }
                thread.start()
            }
        }




    /**
     * Pausing disables the activity's navigation button tied to this screen, and detaching
     * re-enables it.
     */
    override fun onPause() {
        super.onPause()
        isButtonEnabled = false
        (activity as MainActivity).setNavigationRecentButtonState(isButtonEnabled)
    }

    override fun onDetach() {
        super.onDetach()
        isButtonEnabled = true
        (activity as MainActivity).setNavigationRecentButtonState(isButtonEnabled)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The dialog and the cursor from onCreate are closed here; the database in the companion
        // stays open.
        progressDialog.dismiss()
        mCursor.close()


    }
    /**
     * Skips positions whose row already has an image. publishedAt is parsed with a quoted literal
     * Z, and both formats use the default time zone, so the yyyy-MM-dd part comes out exactly as
     * written in the response.
     */
    fun loadData(start: Int) {
        if(list[start].image == null ) {
            youtubeService.requestVideoInformation(videoIds[start]).enqueue(object : Callback<Video?> {
                override fun onResponse(call: Call<Video?>, response: Response<Video?>) {
                    // An unsuccessful response or an empty item list stores nothing and only
                    // closes the dialog.
                    if (response.isSuccessful && !response.body()?.items.isNullOrEmpty()) {
                        val video: Video? = response.body()
                        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                        val publishedDateRaw = video?.items?.get(0)?.snippet?.publishedAt
                        val date = format.parse(publishedDateRaw)
                        val dateReformat = SimpleDateFormat("yyyy-MM-dd").format(date)
                        // The !! throws if the title is missing.
                        videoTitle[start] = video?.items?.get(0)?.snippet?.title!!
                        publishDate[start] = dateReformat
                        // Download the thumbnail until it decodes, then hand it to DataHandler
                        val thread: Thread = object : Thread() {
                            override fun run() {
                                // The download repeats while decoding returns null, three times at
                                // most. The position is posted to DataHandler only after bmp[start]
                                // holds a bitmap; without one the video is never stored, and the
                                // loading ends here.
                                var attempts = 0
                                do {
                                    val url = video?.items?.get(0)?.snippet?.thumbnails?.high?.url
                                    if(url != null) {
                                        bmp[start] = try {
                                            URL(url).openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
                                        } catch (e: IOException) { null }
                                    }
                                } while (bmp[start] == null && ++attempts < 3)
                                if (bmp[start] != null) mDataHandler?.sendEmptyMessage(start) else loadingEnd()
                            }
                        }
                        thread.start()
                    } else {
                        loadingEnd()
                    }
                }

                // A failed request stores nothing, so inCounter stays below videoIds.size and the
                // rebuild in DataHandler does not start; the loading ends here.
                override fun onFailure(call: Call<Video?>, t: Throwable) {
                    loadingEnd()
                }
            })
        }
    }

    /**
     * Compresses as JPEG at quality 100; the result is whatever the stream holds, empty if
     * compress wrote nothing.
     */
    fun bitmapToByteArray(bitmap: Bitmap): ByteArray? {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        return stream.toByteArray()
    }

    /**
     * Returns null when the bytes do not decode, which leaves that row's image null.
     */
    fun byteArrayToBitmap(byteArray: ByteArray): Bitmap? {
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
    }

    /**
     * Handler() binds to the calling thread, the main thread when called from onResume, and a
     * delay of 0 shows the dialog after the current work finishes.
     */
    fun loading() {
        Handler().postDelayed(object : Runnable {
            override fun run() {
                progressDialog.setIndeterminate(true)
                progressDialog.setMessage(getString(R.string.loading))
                progressDialog.show()
                progressDialog.setCancelable(false)
            }
        }, 0)
    }


    // Also called from download threads, so the dialog is closed on the main thread
    fun loadingEnd() {
        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            override fun run() {
                progressDialog.dismiss()
            }
        }, 0)
    }


    /**
     * Messages come from download threads but run here on the main thread, so inserts and
     * inCounter updates happen one at a time.
     */
    inner class DataHandler : Handler() {
        override fun handleMessage(msg: Message) {


            // msg.what is the position of a fully loaded video; store it in the cache, unless it is
            // there already (requested again on a resume) or this fragment was removed and the
            // shared table belongs to the one that replaced it
            if (msg.what >= 0 && isAdded && DatabaseUtils.queryNumEntries(database, "bts_mv", "videoid = ?", arrayOf(videoIds[msg.what])) == 0L) {
                cv = ContentValues()
                cv.put("videoid", videoIds[msg.what])
                cv.put("thumbnail", bitmapToByteArray(bmp[msg.what]!!))
                cv.put("videotitle", videoTitle[msg.what].toByteArray())
                // The date is stored under the viewcount column, which the copy loops read back as
                // column 4.
                cv.put("viewcount", publishDate[msg.what])
                database?.insert("bts_mv", null, cv)
                inCounter++
            }
            // Checked on every message, even one that inserted nothing. The 56th insert makes
            // inCounter 56 and starts the copy; a later duplicate message starts another thread,
            // which finds index at the end and exits.
            if (inCounter == videoIds.size) {
                loadingEnd()
                lateinit var videoId: String
                lateinit var image: ByteArray
                lateinit var videotitle: ByteArray
                lateinit var date: String
                var favoriteCheck = 0
                val thread: Thread = object : Thread() {
                    // Same copy loop as the cached path in onResume, locked on the fragment so the
                    // two never advance index together.
                    override fun run() = synchronized(this@FragmentMusicVideo) {
                        while (index != videoIds.size) {
                            val c = database?.query("bts_mv", null, null, null, null, null, null)!!

                            c.moveToPosition(index)
                            if (c.getString(1) != null) {
                                videoId = c.getString(1)
                            }
                            if (c.getBlob(2) != null) {
                                image = c.getBlob(2)
                            }
                            if (c.getBlob(3) != null) {
                                videotitle = c.getBlob(3)
                            }
                            if (c.getString(4) != null) {
                                date = c.getString(4)
                            }
                            c.close()
                            list.set(index, RecyclerViewItem(index + 1, videoId, byteArrayToBitmap(image), String(videotitle), date, favoriteCheck))
                            mMainHandler?.sendEmptyMessage(1000)
                            index++
                        }
                    }
                }
                thread.start()
            }
        }
    }

    /**
     * Each 1000 message redraws the whole list, once per copied row.
     */
    inner class MainHandler : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == 1000) {
                adapter.notifyDataSetChanged()

            }
        }
    }


}
