/*
 * Holds a game catalogue as a list of fixed categories and fills it from a JSON cache file in app
 * storage and from a web API. loadGames starts one background task. The task reads the cache and
 * publishes it, then fetches a fresh list when there is no usable cache or the stored load time is
 * too old. Each published list clears every category, files the games by their English category
 * name, and runs every queued callback. The queue is cleared when the task ends, which lets the
 * next call start a new task.
 */
package com.soltetix.messenger.games

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.soltetix.messaging.R
import com.soltetix.messenger.App
import http.HttpRequest
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.InputStreamReader
import java.net.UnknownHostException
import java.util.Locale

class Games(val context: Context) : ArrayList<Games.Category>() {

    companion object {
        /**
         * Fixes both which categories exist and their order; a game is shown only if its first
         * English category equals one of these keys exactly.
         */
        val categoryIcons = linkedMapOf(
            "Action" to R.drawable.games_action,
            "Adventure" to R.drawable.games_adventure,
            "Arcade" to R.drawable.games_arcade,
            "Puzzle & Logic" to R.drawable.games_puzzle,
            "Sports & Racing" to R.drawable.games_sports,
            "Strategy" to R.drawable.games_strategy
        )
    }

    data class Category(val name: String, val iconRes: Int, val games: MutableList<Game> = ArrayList())

    /**
     * Gson fills these fields by name from the API's JSON, and the same shape is written to and
     * read back from the cache file.
     */
    class Game {
        var code : String = ""
        var name : HashMap<String, String> = HashMap()
        var description : HashMap<String, String> = HashMap()
        var colorMuted : String? = null
        var colorVibrant : String? = null
        var url : String = ""
        var gamePlays : Int = 0
        var rating : Double = 0.0
        var categories : HashMap<String, List<String>> = HashMap()
        var assets: Assets? = null

        /**
         * Picks the entry for the device language, such as "de"; a missing or empty entry falls
         * back to "en", and an empty string is returned when that is missing too.
         */
        val localName: String
            get() {
                val code = Locale.getDefault().language
                val localName = name[code]
                if (localName == null || localName.isEmpty()) {
                    val name = name["en"]
                    return name ?: ""
                }
                return localName
            }

        /**
         * Same fallback as localName, but takes the first category listed for the language.
         */
        val localCategoryName: String
            get() {
                val code = Locale.getDefault().language
                var category = categories[code]?.firstOrNull()
                if (category == null || category.isEmpty()) {
                    category = categories["en"]?.firstOrNull()
                    return category ?: ""
                }
                return category
            }
    }

    class Assets {
        var wall: String = ""
        var cover: String = ""
        var brick: String = ""
        var thumb: String = ""
        var square: String = ""
        var coverTiny: String = ""
        var brickTiny: String = ""
        var screens: List<String> = ArrayList()
    }

    class GamesResponse {
        var publisherName: String = ""
        var games: List<Game>? = null
    }

    /**
     * Creates the six categories with empty game lists, so a game whose category is known always
     * finds its target by name.
     */
    init {
        for ((key, value) in categoryIcons) {
            add(Category(key, value))
        }
    }

    /**
     * Non-empty exactly while a load task is running; the task's main-thread steps run and clear
     * it.
     */
    val pendingCallbacks = ArrayList<() -> Unit>()

    /**
     * Only the call that finds the queue empty starts a task. Later calls queue their callback
     * until the running task finishes, and run it at once if a list was already published.
     */
    fun loadGames(callback: () -> Unit) {
        pendingCallbacks.add(callback)

        // A callback run here at once stays in the queue, so it runs again when the task publishes
        // its next list; with nothing published yet it only waits.
        if (pendingCallbacks.size > 1 && any { it.games.isNotEmpty() }) {
            callback()
        } else if (pendingCallbacks.size == 1) {
            @SuppressLint("StaticFieldLeak")
            val loadTask = object : AsyncTask<Unit, List<Game>?, List<Game>?>() {
                // Runs for the cached list, for the API list, and again from onPostExecute; a null
                // list leaves the categories and callbacks untouched.
                override fun onProgressUpdate(vararg args: List<Game>?) {
                    var games = args.firstOrNull() ?: return

                    for (category in this@Games) {
                        category.games.clear()
                    }

                    for (game in games) {
                        // Games with no English category are skipped, and so are games whose
                        // category matches none of the fixed names.
                        val name = game.categories["en"]?.firstOrNull() ?: continue
                        firstOrNull { it.name == name }?.games?.add(game)
                    }

                    for (callback in pendingCallbacks) {
                        callback()
                    }
                }

                override fun doInBackground(vararg args: Unit): List<Game>? {
                    // One type token serves both reading and writing, so the cache file holds a
                    // bare JSON array of games.
                    val cachedGamesFileType = object : TypeToken<List<Game>?>() {}.type
                    var success = false

                    val cachedGamesFile = File(context.filesDir, "games.json")
                    if (cachedGamesFile.exists()) {
                        try {
                            FileReader(cachedGamesFile).use { fr ->
                                JsonReader(fr).let { jr ->
                                    val cachedGames: List<Game>? = Gson().fromJson(jr, cachedGamesFileType)
                                    // Published before any network work, so callers see cached
                                    // games at once.
                                    publishProgress(cachedGames)
                                    success = true
                                }
                            }
                        } catch (e: Exception) {
                            App.logError("Games.loadGames.loadFromFile", e)
                        }
                    }

                    // The cached list is used without a refresh for 8 hours
                    if (success) {
                        // Example: a load three hours ago gives 10800000, not above 28800000, so
                        // the task ends with null and the cached list stays. A missing key reads
                        // as 0, which is far past the limit.
                        if (System.currentTimeMillis() - App.get(context).preferences.prefs.getLong("gamesLoaded", 0L) <= 28800000L) {
                            return null
                        }
                    }

                    try {
                        // The API address is a setting, so a run can point it at another server
                        val url = HttpRequest(App.get(context).preferences.prefs.getString("gamesApiUrl", "https://pub.gamezop.com/v3/games?id=YOUR_GAMEZOP_ID&lang=") + Locale.getDefault().language)
                        url.connect()

                        // Any other status ends with null, leaving any cached list in place.
                        if (url.responseCode != 200) {
                            return null
                        }

                        url.openStream().use { ins ->
                            val response = Gson().fromJson<GamesResponse>(
                                JsonReader(InputStreamReader(ins)),
                                GamesResponse::class.java
                            )

                            // A response with no games list falls through to return null, keeping
                            // the old cache file and load time.
                            if (response.games != null) {
                                try {
                                    FileWriter(cachedGamesFile).use { fw ->
                                        JsonWriter(fw).let { jw ->
                                            Gson().toJson(response.games, cachedGamesFileType, jw)
                                        }
                                    }
                                } catch (e: Exception) {
                                    // A failed write is only logged; the load time below is still
                                    // stored and the fetched list still returned.
                                    App.logError("Games.loadGames.saveToFile", e)
                                }

                                val preferences = App.get(context).preferences
                                val now = System.currentTimeMillis()
                                // A zero time is stored by removing the key
                                (if (now != 0L) preferences.prefs.edit().putLong("gamesLoaded", now)
                                else preferences.prefs.edit().remove("gamesLoaded")).apply()
                                // Returned rather than published here; onPostExecute hands it to
                                // onProgressUpdate on the main thread.
                                return response.games
                            }
                        }
                    } catch (e: Exception) {
                        // Lookup failures, as when the device is offline, are not logged.
                        if (e !is UnknownHostException) {
                            App.logError("Games.loadGames.loadFromApi", e)
                        }
                    }

                    return null
                }

                // Callbacks queued during the task run once more here with the final list; when
                // the result is null, none run and the queue is only cleared.
                override fun onPostExecute(result: List<Game>?) {
                    onProgressUpdate(result)
                    pendingCallbacks.clear()
                }
            }

            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

}
