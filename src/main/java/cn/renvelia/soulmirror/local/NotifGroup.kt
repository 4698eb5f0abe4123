package cn.renvelia.soulmirror.local

/**
 * 推送通知的组簿：[MessagePush] 据此重算组汇总通知。纯逻辑，零 Android 依赖。
 */
object NotifGroup {

    /** 非 chat 通知在簿里的 key（`alert:<id>`，MessagePush.onOpened 据此拆回 id）。 */
    fun alertKey(id: Int): String = "alert:$id"

    class Entry(val key: String, val url: String, val title: String, val body: String, val chat: Boolean)

    /** key → 条目，按放入先后排列；同一 key 再放入即刷新并排到最新。 */
    class State {
        private val book = LinkedHashMap<String, Entry>()

        fun put(key: String, url: String, title: String, body: String, chat: Boolean) {
            book.remove(key)
            book[key] = Entry(key, url, title, body, chat)
        }

        /** 最新放入的一条；簿空为 null。 */
        fun latest(): Entry? = book.values.lastOrNull()

        fun remove(key: String) {
            book.remove(key)
        }

        /** 只留 [keys] 里的条目。 */
        fun retain(keys: Set<String>) {
            book.keys.retainAll(keys)
        }

        fun size(): Int = book.size
    }
}
