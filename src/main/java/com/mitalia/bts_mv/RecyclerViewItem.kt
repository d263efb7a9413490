package com.mitalia.bts_mv

import android.graphics.Bitmap

/**
 * One row of a list. publishDate is yyyy-MM-dd; favoriteCheck is always 0.
 */
class RecyclerViewItem(val number: Int,
                       val videoId: String,
                       val image: Bitmap?,
                       val title: String,
                       val publishDate: String,
                       val favoriteCheck: Int)
