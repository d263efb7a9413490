/*
 * Holds five read-only ThumbnailURL values for one video, all fixed at construction.
 */
package com.mitalia.bts_mv

class VideoThumbnail(val default: ThumbnailURL,
                val medium:ThumbnailURL,
                val high: ThumbnailURL,
                val standard: ThumbnailURL,
                val maxres: ThumbnailURL)
