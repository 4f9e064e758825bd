/*
 * Map helpers that drop entries in place by predicate.
 */
package tv.melsadex.sdk.utils

fun <K, V> MutableMap<K, V>.removeBy(isRemovable: (MutableMap.MutableEntry<K, V>) -> Boolean) {
    val iterator = entries.iterator()
    while (iterator.hasNext()) {
        // Removing through the iterator avoids ConcurrentModificationException during traversal.
        if (isRemovable(iterator.next())) iterator.remove()
    }
}

fun <K, V> MutableMap<K, V>.removeNullValues() {
    removeBy { it.value == null }
}
