/*
 * Tests how the games catalogue is fetched from a local JSON server, grouped by category, cached
 * in games.json and reused. Each test points the gamesApiUrl preference at the server through
 * serve, then runs load, which registers two callbacks on one Games instance and waits until its
 * pendingCallbacks queue drains. Cache freshness is controlled through the gamesLoaded preference:
 * removing it or backdating it by nine hours forces a new request. The last test checks how the
 * name and category lookups fall back across locales.
 */
package com.soltetix.messenger

import com.soltetix.messenger.TestHost.app
import com.soltetix.messenger.games.Games
import localserver.JsonServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GamesTest {
    /**
     * Local HTTP server that records each request's query parameters in requests; closed after
     * every test.
     */
    private val server = JsonServer()

    /**
     * Builds one catalogue entry whose categories object is keyed by language; a null category
     * gives an empty object, so the game belongs to no group.
     */
    private fun game(code: String, category: String?) =
        """{"code":"$code","name":{"en":"Game $code"},"categories":${if (category == null) "{}" else """{"en":["$category"]}"""}}"""

    /**
     * Every later request to /v3/games gets the given status code and a games array joined from
     * the entries. The stored URL ends in "lang=", and the first test sees "en" as the lang
     * parameter.
     */
    private fun serve(code: Int, vararg games: String) {
        server.answer("/v3/games") { JsonServer.Answer(code, """{"games":[${games.joinToString(",")}]}""") }
        app.preferences.prefs.edit().putString("gamesApiUrl", server.url("/v3/games?id=YOUR_GAMEZOP_ID&lang=")).apply()
    }

    /** Loads the catalogue; what each callback saw, as "category:codes". */
    private fun load(): List<String> {
        val games = Games(app)
        val seen = ArrayList<String>()
        var done = 0
        // Each call of the first callback adds one snapshot of the non-empty categories as
        // "name:codes". So a stale cache that is then refreshed yields two entries, first the
        // cached list and then the fresh one.
        games.loadGames { seen.add(games.filter { it.games.isNotEmpty() }.joinToString(" ") { c -> c.name + ":" + c.games.joinToString(",") { it.code } }) }
        games.loadGames { done++ }
        TestHost.await { games.pendingCallbacks.isEmpty() }
        // Both callbacks must have been called equally often, so every registered callback sees
        // every published list.
        assertEquals(seen.size, done)
        return seen
    }

    @After
    fun stop() = server.close()

    @Test
    fun loadsAndGroupsTheCatalogueAndCachesIt() {
        // "Unknown" and the game without categories appear in no group, yet all four entries are
        // written to the cache file.
        serve(200, game("a", "Action"), game("p", "Puzzle & Logic"), game("x", "Unknown"), game("n", null))
        assertEquals(listOf("Action:a Puzzle & Logic:p"), load())
        assertEquals("en", server.requests.single()["lang"])
        assertEquals(4, File(app.filesDir, "games.json").readText().split("\"code\"").size - 1)
    }

    @Test
    fun freshCacheIsUsedAndStaleOneRefreshed() {
        serve(200, game("a", "Action"))
        load()
        serve(200, game("s", "Strategy"))
        assertEquals(listOf("Action:a"), load())
        // The second load was answered from the fresh cache, so the server saw only the first
        // request.
        assertEquals(1, server.requests.size)
        // Backdating the load time by nine hours makes the cache stale: the cached list is
        // delivered first and the refreshed one after it.
        app.preferences.prefs.edit().putLong("gamesLoaded", System.currentTimeMillis() - 9 * 3_600_000).apply()
        assertEquals(listOf("Action:a", "Strategy:s"), load())
    }

    @Test
    fun serverErrorKeepsTheCache() {
        serve(200, game("a", "Action"))
        load()
        // Without a load time the cache counts as stale, so the next load asks the server again.
        app.preferences.prefs.edit().remove("gamesLoaded").apply()
        serve(500)
        // Neither a 500 answer nor a closed server replaces the cache; the cached list is
        // delivered once each time.
        assertEquals(listOf("Action:a"), load())
        server.close()
        assertEquals(listOf("Action:a"), load())
    }

    @Test
    fun laterRequestGetsThePublishedList() {
        serve(200, game("a", "Action"))
        load()
        app.preferences.prefs.edit().remove("gamesLoaded").apply()
        val release = java.util.concurrent.CountDownLatch(1)
        // The handler blocks on the latch, so the refresh stays in flight while the second
        // callback is registered.
        server.answer("/v3/games") { release.await(10, java.util.concurrent.TimeUnit.SECONDS); JsonServer.Answer(500, "{}") }
        val games = Games(app)
        var first = 0
        var second = 0
        games.loadGames { first++ }
        // The first callback is already called with the cached list before the server answers.
        TestHost.await { first == 1 }
        games.loadGames { second++ }
        release.countDown()
        TestHost.await { games.pendingCallbacks.isEmpty() }
        // A callback registered while the request is pending gets the already published list once
        // and is not called again when the request fails.
        assertEquals(1 to 1, first to second)
    }

    @Test
    fun localNamesFallBackToEnglishThenEmpty() {
        val game = Games.Game()
        assertEquals("", game.localName)
        assertEquals("", game.localCategoryName)
        game.name["en"] = "Chess"
        game.categories["en"] = listOf("Strategy")
        // With German as the default locale and only English entries present, both lookups fall
        // back to English.
        java.util.Locale.setDefault(java.util.Locale.GERMAN)
        assertEquals("Chess", game.localName)
        assertEquals("Strategy", game.localCategoryName)
        game.name["de"] = "Schach"
        assertEquals("Schach", game.localName)
    }
}
