package com.renrerio.skills.ui.fragment

/**
 * The text, or the replacement when the text is empty.
 */
fun orIsEmpty(text: String, replacement: String) = if (text.isEmpty()) replacement else text
