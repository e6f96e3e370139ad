// Stand-in for the Telegram server, which can't be had here: it keeps, in memory, the accounts
// that registered and the messages handed to it.
package telegramserver

object TelegramServer {
    class Message(val id: Long, val from: Long, val to: Long, val text: String)

    private val accounts = LinkedHashMap<Long, String?>()
    val messages = ArrayList<Message>()
    private var nextId = 1L

    @Synchronized
    fun register(request: String?): Long {
        val id = nextId++
        accounts[id] = request
        return id
    }

    @Synchronized
    fun isRegistered(userId: Long) = accounts.containsKey(userId)

    /** The new message's id, or null when either side has no account. */
    @Synchronized
    fun send(from: Long, to: Long, text: String): Long? {
        if (!isRegistered(from) || !isRegistered(to)) return null
        val message = Message(nextId++, from, to, text)
        messages.add(message)
        return message.id
    }

    @Synchronized
    fun delete(from: Long, to: Long) {
        messages.removeAll { it.from == from && it.to == to }
    }
}
