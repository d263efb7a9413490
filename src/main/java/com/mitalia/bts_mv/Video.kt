/*
 * Gson fills these by field name; an id with no video gives an empty items list.
 */
package com.mitalia.bts_mv

/**
 * The answer of the API's videos call with part=snippet, as far as the lists read it.
 */
class Video(val items: List<VideoItem>)

class VideoItem(val snippet: VideoSnippet)

class VideoSnippet(val publishedAt: String,
                   val title: String,
                   val thumbnails: VideoThumbnail)
