// Stand-in for ML Kit's translation model descriptor (not served here): a language code.
package com.google.mlkit.nl.translate

import com.google.mlkit.common.model.RemoteModel

class TranslateRemoteModel private constructor(val language: String) : RemoteModel() {
    class Builder(private val language: String) {
        fun build() = TranslateRemoteModel(language)
    }

    override fun equals(other: Any?) = other is TranslateRemoteModel && other.language == language

    override fun hashCode() = language.hashCode()
}
