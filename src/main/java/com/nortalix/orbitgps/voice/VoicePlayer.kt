package com.nortalix.orbitgps.voice

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.speech.tts.TextToSpeech

/**
 * Says the clip keys that [PromptEngine] and the Navigator produce through [TextToSpeech], one
 * utterance per [speak] call. Each key is read as its words: in_1_5_km is "in 1.5 kilometres".
 */
class VoicePlayer(ctx: Context) {
    var muted = false
    /** 0..1, the utterance's volume. */
    var volume = 1f
    /** The phone's own speaker rather than the media stream that a car plays. */
    var phoneSpeaker = false

    /** Speaks in the device's language; what is said before the engine is ready is dropped. */
    internal val tts = TextToSpeech(ctx) { }

    fun speak(keys: List<String>) {
        if (muted || keys.isEmpty()) return
        val params = Bundle().apply {
            putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume)
            putInt(TextToSpeech.Engine.KEY_PARAM_STREAM,
                if (phoneSpeaker) AudioManager.STREAM_ALARM else AudioManager.STREAM_MUSIC)
        }
        tts.speak(keys.joinToString(" ") { words(it) }, TextToSpeech.QUEUE_ADD, params, null)
    }

    companion object {
        private val WORDS = mapOf("km" to "kilometres", "m" to "metres", "dest" to "destination", "u" to "U")

        /**
         * Example: in_1_5_km gives "in 1.5 kilometres", in_1_km "in 1 kilometre"; dest_on_left
         * gives "destination on left".
         */
        fun words(key: String): String =
            key.replace(Regex("(\\d)_(\\d)"), "$1.$2").split('_')
                .joinToString(" ") { WORDS[it] ?: it }.replace(Regex("(?<![\\d.])1 kilometres"), "1 kilometre")
    }
}
