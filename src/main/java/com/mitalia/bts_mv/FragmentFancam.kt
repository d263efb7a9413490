/*
 * Shows a fixed set of YouTube videos in a RecyclerView, each with its title, publish date and
 * high thumbnail, and caches them in the SQLite table bts_mv. onCreate sets up one empty slot per
 * id and wipes a partial cache. onResume then either requests every video through the Retrofit
 * service or, when the table holds one row per id, fills list from the table. Each finished
 * download sends a DataHandler message that inserts one row; once this instance has inserted a row
 * for every id, a background thread reads the rows back into list. Both read-back threads share
 * index, lock on the fragment, and send message 1000 to MainHandler after each row so the adapter
 * refreshes on the main thread.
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
import java.text.DateFormat
import java.text.SimpleDateFormat

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class FragmentFancam : Fragment() {
    private lateinit var retrofit: Retrofit
    private lateinit var youtubeService: RetrofitYouTubeService
    lateinit var videoIds: List<String>
    var sizeCounter = 0
    lateinit var bmp: ArrayList<Bitmap?>
    lateinit var videoTitle:ArrayList<String>
    lateinit var publishDate:ArrayList<String>
    var previewRecyclerView: RecyclerView? = null
    lateinit var adapter: RecyclerViewAdapter
    var mMainHandler: MainHandler? = null
    var mDataHandler: DataHandler? = null
    /**
     * Passed to MainActivity: false while the fragment is paused, true again once it is detached.
     */
    var isButtonEnabled = true
    var list: ArrayList<RecyclerViewItem?> = arrayListOf()
    /**
     * startPosition and endPosition are saved and restored with the instance state, but onResume
     * always resets them to 0 and videoIds.size - 1 before loading.
     */
    var startPosition = 0
    var endPosition = 10
    /**
     * Layout-manager state taken in onSaveInstanceState; onResume applies it once and then clears
     * it.
     */
    var state: Parcelable? = null
    lateinit var mCursor: Cursor
    lateinit var progressDialog: ProgressDialog
    var mLayoutManagerSavedState: Parcelable? = null
    /**
     * Next table row to copy into list. It only grows, so once it reaches videoIds.size later
     * read-backs end at once and the download path in onResume is skipped.
     */
    var index = 0
    /**
     * Counts only rows this instance inserted; the read-back in DataHandler waits until it equals
     * videoIds.size.
     */
    var inCounter = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The position of each id in this list is the slot index used by list, bmp, videoTitle and
        // publishDate.
        videoIds = mutableListOf( "AX0CIHA2f1M","dBDEu4eMSv0", "H98eBtKh8pg","Dhg89MpeSA8","VWrUO8NPs7c","cshgujuPhAM","8vAC1Ko5Q8o", "w5XxXWJrARU","B29UAZFkk_M","_UagXHUrroU", "VEAl4KjrQDA", "eOJ1bAEgcRg", "r3NHiiIhEoc","y8G3D1cYScQ","M22FEIlUzKM", "E-K8mB15KGI", "2DKJO8YBWas", "UX-MqQgiJZ0","sO0ncAOGJqI","TwATvTTGMSg","nM2MyEN0_oo","0kDXcRujwXg","6dMFVewztjU")
        // The list is a property that keeps its contents if onCreate runs again. Placeholders are
        // added only when it is empty, so list, bmp, videoTitle and publishDate always have one slot
        // per entry in videoIds.
        if (list.size==0){
            bmp = arrayListOf()
            videoTitle = arrayListOf()
            publishDate = arrayListOf()
            for (i in videoIds.indices){
                list.add(RecyclerViewItem(0, "",null, "","",0))
                bmp.add(null)
                videoTitle.add("")
                publishDate.add("")
            }
        }
        dbHelper = DBHelper(context, "btsfan.dp", null, 2)
        database = dbHelper.writableDatabase
        mCursor = database?.query("bts_mv", null, null, null, null, null, null)!!
        progressDialog = ProgressDialog(context)
        // An incomplete cache is discarded and rebuilt from scratch
        if (mCursor.count < videoIds.size){
            database?.execSQL("delete from bts_mv")
            mCursor.close()
            dbHelper.close()
            dbHelper = DBHelper(context, "btsfan.dp", null, 2)
            database = dbHelper.writableDatabase
            // The reopened cursor sees the emptied table, so onResume takes the download path.
            mCursor = database?.query("bts_mv", null, null, null, null, null, null)!!
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The cast requires the RecyclerView to use a LinearLayoutManager. The state is also kept
        // in state, so onResume can reapply it.
        state = (previewRecyclerView?.layoutManager as LinearLayoutManager).onSaveInstanceState()
        outState.putParcelable("key", state)
        outState.putInt("start", startPosition)
        outState.putInt("end", endPosition)
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            // The keys match the ones written in onSaveInstanceState.
            mLayoutManagerSavedState = savedInstanceState.getParcelable("key")
            startPosition = savedInstanceState.getInt("start")
            endPosition =savedInstanceState.getInt("end")
        }
        if (mLayoutManagerSavedState != null) {
            previewRecyclerView?.layoutManager?.onRestoreInstanceState(mLayoutManagerSavedState)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_recent, container, false)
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
        if (state != null) {
            previewRecyclerView?.layoutManager?.onRestoreInstanceState(state)
            state = null
        }
        sizeCounter = 0
        retrofit = RetrofitYouTubeData.getInstance()
        youtubeService = retrofit.create(RetrofitYouTubeService::class.java)
        // Both handlers are created here on the main thread, so their handleMessage runs there
        // whichever thread sends the message.
        mMainHandler = MainHandler()
        mDataHandler = DataHandler()
        // The adapter wraps list itself, so later writes to list slots appear after
        // notifyDataSetChanged.
        adapter = RecyclerViewAdapter(list)
        previewRecyclerView?.adapter = adapter
        startPosition = 0
        // With the 23 ids this is 22, and the inclusive loop below requests slots 0 to 22.
        endPosition = videoIds.size - 1
        mCursor.moveToFirst()
        // Empty cache: fetch everything from the network
        if (index == 0){
            if (mCursor.count == 0) {
                loading()
                if (startPosition <= endPosition) {
                    for (i in startPosition..endPosition) {
                        loadData(i)
                    }
                }
                return
            }
        }
        // Complete cache: fill the list from the database
        if (mCursor.count == videoIds.size) {
            var id: String? = null
            var image: ByteArray? = null
            var title: ByteArray? = null
            var date: String? = null
            var cursor: Cursor? = null
            // Every item built from the table gets 0 here.
            val favoriteCheck = 0
            loadingEnd()
            Thread(object : Runnable {
                // One rebuild at a time, so a second resume can't move index past the end
                override fun run() = synchronized(this@FragmentFancam) {
                    // Each pass queries the table again and reads the row at position index of the
                    // unordered query. Because id, image, title and date are declared outside the
                    // loop, a null column keeps the value from the row before.
                    while (index != videoIds.size) {
                        // Positions 1 to 4 are read as id, thumbnail, title and date, matching
                        // the columns written by DataHandler.
                        cursor = database?.query("bts_mv", null, null, null, null, null, null)!!
                        cursor?.moveToPosition(index)
                        if (cursor?.getString(1) != null) {
                            id = cursor?.getString(1)
                        }
                        if (cursor?.getBlob(2) != null) {
                            image = cursor?.getBlob(2)
                        }
                        if (cursor?.getBlob(3) != null) {
                            title = cursor?.getBlob(3)
                        }
                        if (cursor?.getString(4) != null) {
                            date = cursor?.getString(4)
                        }
                        cursor?.close()
                        // String(title) and toByteArray() in DataHandler both use UTF-8 by
                        // Kotlin's default, so the title survives the round trip.
                        list[index] = RecyclerViewItem(index+1, id!!, byteArrayToBitmap(image!!), String(title!!), date!!,favoriteCheck)
                        // Sent after every row, so the list redraws as each item arrives rather
                        // than once at the end.
                        mMainHandler?.sendEmptyMessage(1000)
                        index++
                    }
                }
            }).start()
        }
    }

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
        // Closes the dialog and the cursor opened in onCreate. The read-back threads open and
        // close their own cursors.
        progressDialog.dismiss()
        mCursor.close()
    }

    fun loadData(start: Int) {
        // Slots whose item already has an image are not requested again.
        if (list[start]?.image == null){
            youtubeService.requestVideoInformation(videoIds[start]).enqueue(object : Callback<Video> {
                override fun onResponse(call: Call<Video>, response: Response<Video>) {
                    // An error status, an empty items list and a network failure all just close
                    // the loading dialog, leaving the slot's placeholder in place.
                    if (response.isSuccessful && !response.body()?.items.isNullOrEmpty()) {
                        val video = response.body()
                        // 'T' and 'Z' are matched as literal text, and parsing and formatting both
                        // use the default time zone, so "2020-02-21T23:30:00Z" becomes
                        // "2020-02-21" in any zone.
                        val simpleFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                        val date = simpleFormat.parse(video?.items?.get(0)?.snippet?.publishedAt)
                        // Only the yyyy-MM-dd part of the published timestamp is kept. It is
                        // stored in publishDate.
                        val publishedAt = SimpleDateFormat("yyyy-MM-dd").format(date)
                        videoTitle[start] = video?.items?.get(0)?.snippet?.title!!
                        publishDate[start] = publishedAt

                        // Retry the thumbnail download until a bitmap is decoded, three times at most
                        Thread(object : Runnable {
                            override fun run() {
                                for (attempt in 1..3) {
                                    val thumbnailURL = video?.items?.get(0)?.snippet?.thumbnails?.high?.url
                                    if (thumbnailURL != null) {
                                        bmp[start] = try {
                                            // use closes the stream. An IOException yields null
                                            // and the next attempt runs. decodeStream also returns
                                            // null for data it can't decode.
                                            URL(thumbnailURL).openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
                                        } catch (e: IOException) { null }
                                    }
                                    if (bmp[start] != null) {
                                        // The slot number is the message code; DataHandler uses it
                                        // to pick the id, bitmap, title and date.
                                        mDataHandler?.sendEmptyMessage(start)
                                        break
                                    }
                                }
                                // With no thumbnail this video is never stored, so the loading ends here
                                if (bmp[start] == null) loadingEnd()
                            }
                        }).start()
                    } else {
                        loadingEnd()
                    }
                }

                override fun onFailure(call: Call<Video>, t: Throwable) {
                    loadingEnd()
                }
            })
        }
    }

    fun bitmapToByteArray( bitmap : Bitmap ) : ByteArray {
        val stream = ByteArrayOutputStream()
        // JPEG at quality 100; JPEG keeps no alpha channel.
        bitmap.compress( Bitmap.CompressFormat.JPEG, 100, stream)
        return stream.toByteArray()
    }

    fun byteArrayToBitmap(byteArray: ByteArray ): Bitmap? {
        // BitmapFactory returns null when the bytes can't be decoded.
        return BitmapFactory.decodeByteArray( byteArray, 0, byteArray.size )
    }

    companion object{
        /**
         * These are shared by every instance, so a new fragment's onCreate replaces the helper and
         * database that an earlier one used.
         */
        lateinit var dbHelper: DBHelper
        var database: SQLiteDatabase? = null
        lateinit var  cv: ContentValues
    }

    fun loading() {
        // Handler() binds to the calling thread's looper; here that is the main thread, through
        // onResume. Even with a 0 delay, the block runs after the current message.
        Handler().postDelayed({
            progressDialog.setIndeterminate(true)
            progressDialog.setMessage(getString(R.string.loading))
            progressDialog.show()
            progressDialog.setCancelable(false)
        }, 0)
    }

    fun loadingEnd() {
        // Also called from download threads, so the dialog is closed on the main thread
        Handler(Looper.getMainLooper()).postDelayed({
            progressDialog.dismiss()
        }, 0)
    }

    inner class MainHandler : Handler() {
        /**
         * Only code 1000 is handled; the read-back threads send it after each row they copy.
         */
        override fun handleMessage(msg: Message) {
            if (msg.what == 1000)
                adapter.notifyDataSetChanged()
        }
    }

    // Stores each downloaded video in the database; once all are stored, fills the list from it
    inner class DataHandler : Handler(){
        override fun handleMessage(msg: Message) {
            // A video that is in the table already (requested again on a resume) is not stored
            // twice, and a fragment that was removed stores nothing in the table that is shared
            // with the one that replaced it.
            if (msg.what >=0 && isAdded && DatabaseUtils.queryNumEntries(database, "bts_mv", "videoid = ?", arrayOf(videoIds[msg.what])) == 0L) {
                // cv is a companion field and is replaced for every insert.
                cv = ContentValues()
                cv.put("videoid", videoIds[msg.what])
                cv.put("thumbnail", bitmapToByteArray(bmp[msg.what]!!))
                cv.put("videotitle", videoTitle[msg.what].toByteArray())
                // The publish date string is stored in the column named viewcount, which the
                // read-back reads as column 4.
                cv.put("viewcount", publishDate[msg.what])
                database?.insert("bts_mv", null, cv)
                inCounter++
            }

            // Checked on every message, including ones that inserted nothing. Rows that were
            // already in the table don't count, so only a full set of inserts by this instance
            // starts the read-back.
            if (inCounter==videoIds.size) {
                loadingEnd()
                var cursor: Cursor? = null
                var id: String? = null
                var image: ByteArray? = null
                var title: ByteArray? = null
                var date: String? = null
                val favoriteCheck = 0
                Thread(object : Runnable {
                    // The same locked read-back as in onResume. Whichever thread runs second finds
                    // index at videoIds.size and stops at once.
                    override fun run() = synchronized(this@FragmentFancam) {
                        while (index != videoIds.size) {
                            cursor = database?.query("bts_mv", null, null, null, null, null, null)!!
                            cursor?.moveToPosition(index)
                            if (cursor?.getString(1) != null) {
                                id = cursor?.getString(1)
                            }
                            if (cursor?.getBlob(2) != null) {
                                image = cursor?.getBlob(2)
                            }
                            if (cursor?.getBlob(3) != null) {
                                title = cursor?.getBlob(3)
                            }
                            if (cursor?.getString(4) != null) {
                                date = cursor?.getString(4)
                            }
                            cursor?.close()
                            list[index] = RecyclerViewItem(
                                index + 1,
                                id!!,
                                byteArrayToBitmap(image!!),
                                String(title!!),
                                date!!,
                                favoriteCheck
                            )
                            mMainHandler?.sendEmptyMessage(1000)
                            index++
                        }
                    }
                }).start()
            }
        }
    }
}
