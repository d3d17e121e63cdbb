/*
 * Registration reply naming a pack and its scene and content strings.
 */
package com.renratia.lifeshop.model

data class RegisterProductResponse(
    val packId: String,
    val scenes: List<String>,
    val content: List<String>
)
