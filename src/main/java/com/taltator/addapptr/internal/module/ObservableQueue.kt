/*
 * Extends a linked list so that the size-changing calls overridden here report the old and new
 * size to the listener given at construction. Each override records the size, delegates to the
 * list, and notifies only when the size differs. So a no-op, such as removing an absent element or
 * clearing an empty queue, stays silent. Mutators not overridden here, such as push, pop or
 * addFirst, change the list without a notification.
 */
package com.taltator.addapptr.internal.module

import java.util.LinkedList

class ObservableQueue<E>(val listener: Listener) : LinkedList<E>() {
    /**
     * Called on the mutating thread after the change, with the sizes from before and after it.
     */
    interface Listener {
        fun onListSizeChanged(oldSize: Int, newSize: Int)
    }

    override fun add(element: E): Boolean {
        val oldSize: Int = size
        val result: Boolean = super.add(element)
        val newSize: Int = size
        // Comparing sizes rather than the returned boolean gives the exact change, for example
        // removeAll matching three elements of five reports (5, 2).
        if (oldSize != newSize) {
            listener.onListSizeChanged(oldSize, newSize)
        }
        return result
    }

    override fun addAll(elements: Collection<E>): Boolean {
        val oldSize: Int = size
        val result: Boolean = super.addAll(elements)
        val newSize: Int = size
        if (oldSize != newSize) {
            listener.onListSizeChanged(oldSize, newSize)
        }
        return result
    }

    /**
     * Clearing a queue of 4 reports (4, 0), and clearing an empty one reports nothing.
     */
    override fun clear() {
        val oldSize: Int = size
        super.clear()
        val newSize: Int = size
        if (oldSize != newSize) {
            listener.onListSizeChanged(oldSize, newSize)
        }
    }

    /**
     * Takes the head, so a queue of 4 reports (4, 3).
     */
    override fun remove(): E {
        val oldSize: Int = size
        val result: E = super.remove()
        val newSize: Int = size
        if (oldSize != newSize) {
            listener.onListSizeChanged(oldSize, newSize)
        }
        return result
    }

    override fun retainAll(elements: Collection<E>): Boolean {
        val oldSize: Int = size
        val result: Boolean = super.retainAll(elements)
        val newSize: Int = size
        if (oldSize != newSize) {
            listener.onListSizeChanged(oldSize, newSize)
        }
        return result
    }

    override fun removeAll(elements: Collection<E>): Boolean {
        val oldSize: Int = size
        val result: Boolean = super.removeAll(elements)
        val newSize: Int = size
        if (oldSize != newSize) {
            listener.onListSizeChanged(oldSize, newSize)
        }
        return result
    }

    override fun remove(element: E): Boolean {
        val oldSize: Int = size
        val result: Boolean = super.remove(element)
        val newSize: Int = size
        if (oldSize != newSize) {
            listener.onListSizeChanged(oldSize, newSize)
        }
        return result
    }

    override fun poll(): E {
        val oldSize: Int = size
        val result: E = super.poll()
        val newSize: Int = size
        if (oldSize != newSize) {
            listener.onListSizeChanged(oldSize, newSize)
        }
        return result
    }

    override fun offer(element: E): Boolean {
        val oldSize: Int = size
        val result: Boolean = super.offer(element)
        val newSize: Int = size
        if (oldSize != newSize) {
            listener.onListSizeChanged(oldSize, newSize)
        }
        return result
    }
}
