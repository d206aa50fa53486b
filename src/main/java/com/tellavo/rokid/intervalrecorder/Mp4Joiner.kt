package com.tellavo.rokid.intervalrecorder

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.mp4parser.IsoFile
import org.mp4parser.muxer.Movie
import org.mp4parser.muxer.Track
import org.mp4parser.muxer.builder.DefaultMp4Builder
import org.mp4parser.muxer.container.mp4.MovieCreator
import org.mp4parser.muxer.tracks.AppendTrack
import org.mp4parser.muxer.tracks.ClippedTrack

/**
 * Measures, trims and joins the recorded MP4 segments without re-encoding. Video cuts start on the
 * key frame at or before the wanted start so the result decodes; audio is cut on its own samples.
 */
object Mp4Joiner {
    /** A piece of one file in microseconds; endUs == Long.MAX_VALUE means "to the end of the file". */
    data class Slice(val file: File, val startUs: Long, val endUs: Long)

    /** The file's duration in µs, or 0 when it cannot be read as an MP4. */
    fun durationUs(file: File): Long = try {
        IsoFile(file).use { iso ->
            val header = iso.movieBox.movieHeaderBox
            header.duration * 1_000_000L / header.timescale
        }
    } catch (_: Throwable) { 0L }

    /** Writes only the given µs ranges of source, in order, to output; returns the written duration in µs. */
    fun compact(source: File, output: File, ranges: List<LongRange>): Long =
        write(output, ranges.map { Slice(source, it.first, it.last) })

    /**
     * Writes every slice, in order, into one new MP4 in the app's Movies folder, beside the session
     * folder, under a name that never overwrites an earlier save.
     */
    fun join(context: Context, slices: List<Slice>): File {
        val folder = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: throw IllegalStateException("No storage")
        folder.mkdirs()
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        var output = File(folder, "smartcam_$stamp.mp4")
        var copy = 1
        while (output.exists()) output = File(folder, "smartcam_${stamp}_${++copy}.mp4")
        write(output, slices)
        return output
    }

    private fun write(output: File, slices: List<Slice>): Long {
        if (slices.isEmpty()) throw IllegalArgumentException("Nothing to write")
        val movies = slices.map { it.file }.distinct().associateWith { MovieCreator.build(it.absolutePath) }
        try {
            // Pieces of each kind of track (video, audio) in slice order, appended into one track each.
            val pieces = linkedMapOf<String, MutableList<Track>>()
            slices.forEach { slice ->
                val tracks = movies.getValue(slice.file).tracks
                val video = tracks.firstOrNull { it.handler == "vide" }
                val startUs = if (video != null) keyFrameTimeUs(video, slice.startUs) else slice.startUs
                tracks.forEach { track ->
                    val from = sampleAt(track, startUs)
                    val to = sampleAt(track, slice.endUs)
                    if (to > from) pieces.getOrPut(track.handler) { mutableListOf() }.add(ClippedTrack(track, from.toLong(), to.toLong()))
                }
            }
            if (pieces.isEmpty()) throw IllegalStateException("Selection holds no samples")
            val movie = Movie()
            pieces.values.forEach { movie.addTrack(if (it.size == 1) it[0] else AppendTrack(*it.toTypedArray())) }
            try {
                FileOutputStream(output).use { DefaultMp4Builder().build(movie).writeContainer(it.channel) }
            } catch (error: Throwable) {
                output.delete()
                throw error
            }
            return movie.tracks.maxOf { it.duration * 1_000_000L / it.trackMetaData.timescale }
        } finally {
            movies.values.forEach { movie -> movie.tracks.forEach { runCatching { it.close() } } }
        }
    }

    /** Index of the first sample that starts at or after timeUs (the sample count when none does). */
    private fun sampleAt(track: Track, timeUs: Long): Int {
        val scale = track.trackMetaData.timescale
        var time = 0L
        track.sampleDurations.forEachIndexed { index, duration ->
            if (time * 1_000_000L / scale >= timeUs) return index
            time += duration
        }
        return track.sampleDurations.size
    }

    /** Start time in µs of the last key frame that starts at or before timeUs. */
    private fun keyFrameTimeUs(track: Track, timeUs: Long): Long {
        val scale = track.trackMetaData.timescale
        // Sync sample numbers are 1-based; a track without them has only key frames.
        val sync = track.syncSamples?.map { it - 1 }?.toSet()
        var time = 0L
        var keyTimeUs = 0L
        for ((index, duration) in track.sampleDurations.withIndex()) {
            val startUs = time * 1_000_000L / scale
            if (startUs > timeUs) break
            if (sync == null || index.toLong() in sync) keyTimeUs = startUs
            time += duration
        }
        return keyTimeUs
    }
}
