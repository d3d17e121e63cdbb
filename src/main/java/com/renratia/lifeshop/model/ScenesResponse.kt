/*
 * Scene and content lists that can be tested and merged.
 */
package com.renratia.lifeshop.model

import java.io.Serializable

data class ScenesResponse(
    val scenes: List<String>,
    val content: List<String>
) : Serializable {
    /**
     * True when either list has an entry.
     */
    fun isNotEmpty(): Boolean = scenes.isNotEmpty() || content.isNotEmpty()

    /**
     * Appends the argument's lists after this one's and keeps duplicates, so scenes [a] + [a]
     * gives [a, a].
     */
    operator fun plus(response: ScenesResponse): ScenesResponse {
        return ScenesResponse(
            scenes = scenes + response.scenes,
            content = content + response.content
        )
    }
}
