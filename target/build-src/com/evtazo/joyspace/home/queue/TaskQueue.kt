package com.evtazo.joyspace.home.queue

import java.util.concurrent.ConcurrentLinkedDeque

import org.slf4j.LoggerFactory
import org.springframework.stereotype.Component

@Component
class TaskQueue {
    private val queue = ConcurrentLinkedDeque<Int>()

    fun enqueue(e: Int) {
        // A size check before adding caps the deque at six entries, e.g. 6 held → drop one → 5 →
        // add → 6.
        if (queue.size > 5) queue.removeFirst() // if over five items then remove first
        queue.add(e)
    }

    fun dequeue(): Int {
        // Throws NoSuchElementException when the queue is empty.
        return queue.removeFirst()
    }

    fun removeQueue(e: Int): Boolean {
        if (getSize() == 0) {
            return false
        }
        return queue.remove(e)
    }

    fun rmLastQueue(): Int {
        if (getSize() == 0) {
            // An empty queue returns 0, the same value as a stored 0.
            return 0
        }
        return queue.removeLast()
    }


    fun getFirst(): Int {
        // Throws NoSuchElementException when the queue is empty.
        return queue.first()
    }

    fun getQueue(e: Int) = queue.contains(e)
    fun getSize() = queue.size

    private val log = LoggerFactory.getLogger(TaskQueue::class.java)

}
