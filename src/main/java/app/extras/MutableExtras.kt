/*
 * Extras whose map starts with initialExtras' entries, ReactionToggleAction by default; get reads
 * from that map.
 */
package app.extras

class MutableExtras(initialExtras: CreationExtras = ReactionToggleAction) : CreationExtras() {

    init {
        map.putAll(initialExtras.map)
    }

    override fun <T> get(key: ActionCallback<T>): T? = map[key] as T?
}
