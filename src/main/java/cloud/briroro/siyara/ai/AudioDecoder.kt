/*
 * Turns an audio file into mono float samples at 16 kHz. decode16k alternates between feeding
 * compressed samples into a codec and draining decoded PCM. It updates the rate, channel count and
 * encoding whenever the codec reports a new output format. Each frame is averaged across channels
 * and pushed into a Resampler, which appends to a shared FloatList; a new Resampler takes over
 * whenever the rate differs from the current one's.
 */
package cloud.briroro.siyara.ai

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.io.IOException
import java.nio.ByteOrder

// Decodes the first audio track of a file with MediaExtractor + MediaCodec,
// downmixes to mono and linearly resamples to 16 kHz.
object AudioDecoder {

    @Throws(IOException::class)
    fun decode16k(file: File, onProgress: (Int) -> Unit = {}): FloatArray {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(file.absolutePath)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IllegalArgumentException("no audio track")
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            // Zero when the container gives no duration, which turns off progress callbacks.
            val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(format, null, null, 0)
            codec.start()
            // These are initial values from the container; the decoder's own output format overrides
            // them once it reports a change.
            var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val out = FloatList()
            val info = MediaCodec.BufferInfo()
            var outputDone = false
            var inputDone = false
            var floatPcm = false
            var resampler: Resampler? = null
            while (!outputDone) {
                if (!inputDone) {
                    val inIndex = codec.dequeueInputBuffer(10_000L)
                    if (inIndex >= 0) {
                        val inBuf = codec.getInputBuffer(inIndex)!!
                        val n = extractor.readSampleData(inBuf, 0)
                        // A negative count means no samples remain, so an empty buffer carrying the
                        // end-of-stream flag is queued instead.
                        if (n < 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(inIndex, 0, n, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIndex = codec.dequeueOutputBuffer(info, 10_000L)
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val outFormat = codec.outputFormat
                    sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    floatPcm = outFormat.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                            outFormat.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                } else if (outIndex >= 0) {
                    val buf = codec.getOutputBuffer(outIndex)!!.order(ByteOrder.LITTLE_ENDIAN)
                    buf.position(info.offset)
                    buf.limit(info.offset + info.size)
                    // a new resampler is needed whenever the decoder's output rate changes
                    val rs = resampler?.takeIf { it.rate == sampleRate } ?: Resampler(sampleRate, out).also { resampler = it }
                    if (floatPcm) {
                        val fb = buf.asFloatBuffer()
                        // Only whole frames are read; for example, 4096 stereo shorts give 2048 mono
                        // samples, and a trailing partial frame is skipped.
                        repeat(fb.remaining() / channels) {
                            var sum = 0f
                            repeat(channels) { sum += fb.get() }
                            rs.push(sum / channels)
                        }
                    } else {
                        val sb = buf.asShortBuffer()
                        repeat(sb.remaining() / channels) {
                            var sum = 0f
                            repeat(channels) { sum += sb.get() / 32768f }
                            rs.push(sum / channels)
                        }
                    }
                    if (durationUs > 0L) {
                        // For example, a buffer stamped 30 s into a 60 s file reports 50.
                        onProgress((info.presentationTimeUs * 100 / durationUs).toInt().coerceIn(0, 100))
                    }
                    codec.releaseOutputBuffer(outIndex, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                }
            }
            codec.stop()
            return out.toArray()
        } finally {
            codec?.release()
            extractor.release()
        }
    }

    // Growable float array, doubling its capacity when full.
    private class FloatList {
        private var n = 0
        /**
         * Starts at 1,048,576 floats, about 65 s of 16 kHz audio, before the first doubling.
         */
        private var a = FloatArray(1 shl 20)

        fun add(v: Float) {
            if (n == a.size) a = a.copyOf(a.size * 2)
            a[n++] = v
        }

        fun toArray(): FloatArray = a.copyOf(n)
    }

    // Streaming linear-interpolation resampler from `rate` to 16 kHz.
    private class Resampler(val rate: Int, private val out: FloatList) {
        /**
         * Input samples per output sample: 48000 gives 3, and 8000 gives 0.5.
         */
        private val step = rate / 16000.0
        /**
         * t is the next output position in input-sample units, and k is the index of the sample
         * being pushed.
         */
        private var t = 0.0
        private var k = 0L
        private var last = 0f

        fun push(s: Float) {
            // Emits every output position up to sample k, interpolating between samples k-1 and k;
            // with step 0.5, pushing sample 1 emits t=0.5 as the midpoint, then t=1 as sample 1
            // itself.
            while (t <= k) {
                val frac = (t - (k - 1)).toFloat()
                // The very first sample has no predecessor, so position 0 takes it unchanged.
                out.add(if (k == 0L) s else last + (s - last) * frac)
                t += step
            }
            last = s
            k++
        }
    }
}
