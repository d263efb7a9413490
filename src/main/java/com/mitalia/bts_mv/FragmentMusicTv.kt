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

class FragmentMusicTv : Fragment() {
    // 각 유투브 ID값을 관리하는 변수
    lateinit var videoIds: MutableList<String>

    // DB데이터 Load를 위한 변수
    lateinit var mCursor: Cursor

    companion object {
        // SQLite DB 및 각 테이블 변수
        var database: SQLiteDatabase? = null
        lateinit var dbHelper: DBHelper
        lateinit var cv: ContentValues
    }

    // RecyclerView 및 관련 변수
    var previewRecyclerView: RecyclerView? = null

    // 각 유튜브 썸네일 이미지, 음악명, 게시일 저장 변수
    lateinit var bmp: ArrayList<Bitmap?>
    lateinit var videoTitle: ArrayList<String>
    lateinit var publishDate: ArrayList<String>

    // loadData()후 업데이트에 동기화된 RecyclerView Item
    var list: ArrayList<RecyclerViewItem> = ArrayList()

    // Handler 및 관련 변수
    var mMainHandler: MainHandler? = null
    lateinit var adapter: RecyclerViewAdapter
    var mDataHandler: DataHandler? = null


    var mLayoutManagerSavedState: Parcelable? = null


    // 재생시간 버튼 상태 변수
    var isButtonEnabled = true

    // 로딩시 사용되는 변수
    lateinit var progressDialog: ProgressDialog

    // DB에 저장된 개수 저장 변수
    var inCounter = 0

    // Resume 재시작시 저장위치 복원을 위한 상태 저장
    override fun onSaveInstanceState(outState: Bundle) {
        // Kept in the state field as well, so onResume can restore the scroll position even when
        // no bundle is passed back.
        state = (previewRecyclerView?.layoutManager as LinearLayoutManager).onSaveInstanceState()
        outState.putParcelable("key", state)
        outState.putInt("start", startPosition)
        outState.putInt("end", endPosition)
        super.onSaveInstanceState(outState)
    }

    // Resume 재시작시 저장위치 복원
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (savedInstanceState != null) {
            mLayoutManagerSavedState = savedInstanceState.getParcelable("key")
            startPosition = savedInstanceState.getInt("start")
            endPosition = savedInstanceState.getInt("end")
        }
        // The position can come from the bundle or from an earlier restore.
        if (mLayoutManagerSavedState != null) {
            previewRecyclerView?.layoutManager?.onRestoreInstanceState(mLayoutManagerSavedState)
        }
    }

    // onCreate : initailize
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        videoIds =
            mutableListOf(
                "3tq-XYLcMT0",
                "D5lz6K_Hyxo",
                "Wo6jH__udl0",
                "oo1lrWcu3bQ",
                "vwNJt5yvku4",
                "S9WAPGF3jJk",
                "zHwp0_UJnPk",
                "7uhj6N5eZK8",
                "g70nl70cH-4",
                "k0UyAktDPXk",
                "H92gij8vHds",
                "eWW6fv3tPqE",
                "GIdU-jtUr-A",
                "FHjcvPoM8oI",
                "Jdy7dy54TgM",
                "vkPp2QwiVRY",
                "e9C1WWiAdgo",
                "XPTx4BjdyV4",
                "cMqmnhgNLXY"
            )

        // RecyclerView Item 처음 생성시 빈 값으로 채워둠
        if (list.size == 0) {
            bmp = ArrayList()
            videoTitle = ArrayList()
            publishDate = ArrayList()

            for (i in videoIds.indices) {
                // A placeholder for every ID keeps list, bmp, videoTitle and publishDate the same
                // length as videoIds, so set(index) and bmp[idx] stay in range.
                list.add(RecyclerViewItem(0, "", null, "", "", 0))
                bmp.add(null)
                videoTitle.add("")
                publishDate.add("")
            }
        }

        // DB생성 부분
        dbHelper = DBHelper(context, "btstv.dp", null, 2)
        database = dbHelper.writableDatabase
        mCursor = database?.query("bts_mv", null, null, null, null, null, null)!!
        progressDialog = ProgressDialog(context)

        // 저장된 데이터가 부족하면 테이블을 비우고 다시 조회
        if (mCursor.count < videoIds.size) {
            database?.execSQL("delete from bts_mv")
            mCursor.close()
            dbHelper.close()
            dbHelper = DBHelper(context, "btstv.dp", null, 2)
            database = dbHelper.writableDatabase
            mCursor = database?.query("bts_mv", null, null, null, null, null, null)!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? { // UI 구현 (data는 onResume에서 작업)
        val rootView = inflater.inflate(R.layout.fragment_recent, container, false)

        previewRecyclerView = rootView.findViewById<RecyclerView>(R.id.recycler_preview)
        previewRecyclerView?.also {
            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                }
            })
        }
        return rootView
    }

    // onResume : initizalize 후 호출
    //  - DB가 비어 있으면 loadData()로 썸네일 이미지, 음악명, 게시일 데이터 Loading
    //  - DB에 모든 데이터가 있으면 DB에서 읽어 index 를 이용하여 recyclerVIew Display
    override fun onResume() {
        super.onResume()
        if (state != null) {
            previewRecyclerView?.layoutManager?.onRestoreInstanceState(state)
            state = null
        }

        sizeCounter = 0
        retrofit = RetrofitYouTubeData.getInstance()
        youtubeService = retrofit.create(RetrofitYouTubeService::class.java)

        // Handler생성 및 adapter생성 부분
        mMainHandler = MainHandler()
        mDataHandler = DataHandler()
        adapter =
            RecyclerViewAdapter(list)
        previewRecyclerView?.adapter = adapter
        startPosition = 0
        // The whole ID list is loaded. For example, 19 IDs give positions 0 to 18.
        endPosition = videoIds.size - 1
        mCursor.moveToFirst()
        // Only two states lead to work: an empty table with nothing read yet, or a complete table.
        // A table with more rows than IDs matches neither branch, and the list keeps its
        // placeholders.
        if (index == 0 && mCursor.count == 0) {
            // 로딩중 ProgressDialog
            loading()
            // start부터 end까지 loadData() 호출
            for (i in startPosition..endPosition) {
                loadData(i)
            }
        } else if (mCursor.count == videoIds.size) {
            lateinit var videoId: String
            lateinit var thumbnail: ByteArray
            lateinit var title: ByteArray
            lateinit var date: String
            lateinit var cursor: Cursor
            var favoriteCheck = 0
            // 로딩중지 ProgressDialog
            loadingEnd()
            // One rebuild at a time, so a second resume can't move index past the end
            val loadThread = Thread { synchronized(this@FragmentMusicTv) {

                // 매 반복마다 DB를 다시 조회하여 index 위치의 항목을 읽음
                while (index != videoIds.size) {
                    cursor = database?.query("bts_mv", null, null, null, null, null, null)!!
                    // Rows are inserted as downloads finish, so row order can differ from videoIds
                    // order. Each item takes its videoId from the row, not from videoIds[index].
                    cursor.moveToPosition(index)
                    // A null column keeps the value read from the previous row.
                    if (cursor.getString(1) != null) {
                        videoId = cursor.getString(1)
                    }
                    if (cursor.getBlob(2) != null) {
                        thumbnail = cursor.getBlob(2)
                    }
                    if (cursor.getBlob(3) != null) {
                        title = cursor.getBlob(3)
                    }
                    if (cursor.getString(4) != null) {
                        date = cursor.getString(4)
                    }
                    cursor.close()
                    list.set(
                        index, RecyclerViewItem(
                            index + 1,
                            videoId,
                            byteArrayToBitmap(thumbnail),
                            String(title),
                            date,
                            favoriteCheck
                        )
                    )

                    // Adapter changes must run on the main thread. MainHandler was created there in
                    // onResume, so the refresh is posted to it instead of called from this thread.
                    mMainHandler?.sendEmptyMessage(1000)
                    index++
                }
            } }
            loadThread.start()
        }
    }

    // 로딩중 ProgressDialog 표시
    fun loading() {
        // Posting with zero delay defers the dialog until the current main-thread work finishes.
        Handler().postDelayed({
            progressDialog.isIndeterminate = true
            progressDialog.setMessage(getString(R.string.loading))
            progressDialog.show()
            progressDialog.setCancelable(false)
        }, 0)
    }

    // 로딩중 ProgressDialog 닫기
    // Also called from download threads, so the dialog is closed on the main thread
    fun loadingEnd() {
        Handler(Looper.getMainLooper()).postDelayed({ progressDialog.dismiss() }, 0)
    }

    // Fragment에 사용되는 Button 사용불가로 변경
    override fun onPause() {
        super.onPause()
        // The time button stays disabled while this fragment is paused and is enabled again only
        // when it detaches.
        isButtonEnabled = false
        (activity as MainActivity).setNavigationTimeButtonState(isButtonEnabled)
    }

    // Fragment에 사용되는 Button 사용가능로 변경
    override fun onDetach() {
        super.onDetach()
        isButtonEnabled = true
        (activity as MainActivity).setNavigationTimeButtonState(isButtonEnabled)
    }

    // startPosition : 로딩 시작 Index
    // endPosition : 로딩 종료 Index
    // index : DB에서 읽어 RecyclerView에 반영할 위치
    var sizeCounter = 0
    var startPosition = 0
    var endPosition = 10
    var index = 0

    //
    // loadData(int idx)
    //  - idx를 매개변수로 받아서, API를 사용해서 해당 유튜브 ID의 썸네일 이미지, 음악명, 게시일을 가져옴
    //  - 썸네일 이미지는 별도 Thread에서 다운로드함
    fun loadData(idx: Int) {
        // Items that already have an image are skipped, so only placeholder entries trigger a
        // request.
        if (list[idx].image == null) {
            youtubeService.requestVideoInformation(videoIds[idx]).enqueue(object : Callback<Video> {
                override fun onResponse(call: Call<Video>, response: Response<Video>) {
                    if (response.isSuccessful() && !response.body()?.items.isNullOrEmpty()) {
                        val video = response.body()
                        // The 'Z' is a literal, so both formats use the device time zone and the
                        // output keeps the date digits of publishedAt unchanged. The result is
                        // stored in publishDate.
                        val df =
                            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                        val d = df.parse(video?.items?.get(0)?.snippet?.publishedAt)
                        val f = SimpleDateFormat("yyyy-MM-dd")
                        videoTitle[idx] = video?.items?.get(0)?.snippet?.title!!
                        publishDate[idx] = f.format(d)
                        val t = Thread {
                            // The download repeats until a bitmap decodes, three times at most, so
                            // DataHandler only receives an index whose bmp entry is non-null.
                            var attempts = 0
                            do {
                                val url = video?.items?.get(0)?.snippet?.thumbnails?.high?.url
                                if (url != null) {
                                    bmp[idx] = try {
                                        URL(url).openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }
                                    } catch (e: IOException) { null }
                                }
                            } while (bmp[idx] == null && ++attempts < 3)
                            // The message code is the item index, which is always 0 or more.
                            // DataHandler relies on this to tell saves apart from other messages.
                            // With no thumbnail the item is never saved, so the loading ends here.
                            if (bmp[idx] != null) mDataHandler?.sendEmptyMessage(idx) else loadingEnd()
                        }
                        t.start()
                    } else {
                        loadingEnd()
                    }
                }

                override fun onFailure(call: Call<Video>, t: Throwable) { loadingEnd() }
            })
        }
    }

    // onSaveInstanceState에서 저장한 LayoutManager 상태
    var state: Parcelable? = null

    //
    // bitmap 이미지를 JPEG byte[]로 변환하는 함수
    //
    fun bitmapToByteArray(bitmap: Bitmap): ByteArray {
        val stream = ByteArrayOutputStream()
        // JPEG keeps no alpha. Quality 100 limits further loss when the image is stored.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        return stream.toByteArray()
    }

    //
    // byte[]를 가져와서 다시 bitmap으로 변환하는 함수
    //
    fun byteArrayToBitmap(byteArray: ByteArray): Bitmap {
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
    }

    override fun onDestroy() {
        super.onDestroy()
        progressDialog.dismiss()
        mCursor.close()
    }

    //
    // API 호출을 위한 Retrofit 설정관련 변수
    //
    private lateinit var retrofit: Retrofit
    private lateinit var youtubeService: RetrofitYouTubeService

    // 1000 메시지를 받으면 RecyclerView 갱신
    inner class MainHandler : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == 1000) {
                adapter.notifyDataSetChanged()
            }
        }
    }

    //
    // DataHandler() class
    //  - loadData에서 받은 데이터를 DB테이블에 저장하는 부분
    //    모두 저장되고 나면, DB에서 읽어 recyclerview item에 반영
    //
    inner class DataHandler : Handler() {
        override fun handleMessage(msg: Message) {
            // An item already in the table (requested again on a resume) is not saved twice, and
            // a removed fragment saves nothing in the table shared with the one that replaced it.
            if (msg.what >= 0 && isAdded && DatabaseUtils.queryNumEntries(database, "bts_mv", "videoid = ?", arrayOf(videoIds[msg.what])) == 0L) {
                cv = ContentValues()
                cv.put("videoid", videoIds[msg.what])
                // bmp[msg.what] is non-null here because the message is sent only after the decode
                // loop ends.
                cv.put("thumbnail", bitmapToByteArray(bmp[msg.what]!!))
                // The title is stored as bytes in the platform default charset. It is read back
                // with String(title), which uses the same charset.
                cv.put("videotitle", videoTitle[msg.what].toByteArray())
                cv.put("viewcount", publishDate[msg.what])
                database?.insert("bts_mv", null, cv)
                inCounter++
            }
            // Rows are read back only after every index has been saved once. A request that
            // reaches onFailure is never saved, so the count stays short.
            if (inCounter == videoIds.size) {
                loadingEnd()
                lateinit var videoId: String
                lateinit var thumbnail: ByteArray
                lateinit var title: ByteArray
                lateinit var date: String
                lateinit var cursor: Cursor
                var favoriteCheck = 0
                val loadThread = Thread { synchronized(this@FragmentMusicTv) {
                    while (index != videoIds.size) {
                        // 매 반복마다 DB를 다시 조회하여 index 위치의 항목을 읽음
                        cursor = database?.query("bts_mv", null, null, null, null, null, null)!!
                        cursor.moveToPosition(index)
                        if (cursor.getString(1) != null) {
                            videoId = cursor.getString(1)
                        }
                        if (cursor.getBlob(2) != null) {
                            thumbnail = cursor.getBlob(2)
                        }
                        if (cursor.getBlob(3) != null) {
                            title = cursor.getBlob(3)
                        }
                        if (cursor.getString(4) != null) {
                            date = cursor.getString(4)
                        }
                        cursor.close()
                        list.set(
                            index, RecyclerViewItem(
                                index + 1,
                                videoId,
                                byteArrayToBitmap(thumbnail),
                                String(title),
                                date,
                                favoriteCheck
                            )
                        )

                        mMainHandler?.sendEmptyMessage(1000)
                        index++
                    }
                } }
                loadThread.start()
            }
        }
    }
}
