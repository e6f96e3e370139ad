// Stand-in for ML Kit's model manager (not served here): it records which models were downloaded,
// in memory; nothing is fetched.
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task

open class RemoteModel

class DownloadConditions private constructor() {
    class Builder {
        fun build() = DownloadConditions()
    }
}

class RemoteModelManager private constructor() {
    private val downloaded = LinkedHashSet<RemoteModel>()

    /**
     * Ignores the conditions and records the model at once, where ML Kit first downloads it under
     * them.
     */
    @Synchronized
    fun download(model: RemoteModel, conditions: DownloadConditions): Task<Void?> {
        downloaded.add(model)
        return Task(null)
    }

    @Synchronized
    fun deleteDownloadedModel(model: RemoteModel): Task<Void?> {
        downloaded.remove(model)
        return Task(null)
    }

    @Synchronized
    fun <T : RemoteModel> getDownloadedModels(type: Class<T>): Task<Set<T>> =
        Task(downloaded.filterIsInstance(type).toSet())

    companion object {
        private val instance = RemoteModelManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
