package com.mitalia.bts_mv

/**
 * One size of a video's thumbnail.
 */
class ThumbnailURL(val url: String,
                   val width: Int,
                   val height: Int)
