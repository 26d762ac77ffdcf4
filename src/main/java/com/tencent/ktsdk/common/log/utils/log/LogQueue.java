/*
 * Holds log strings in a queue bounded by their total character count, evicting the oldest entries
 * to make room. enqueue adds at the head and dequeue removes from the tail, so dequeue returns the
 * oldest entry while currentSize tracks the summed lengths.
 */
package com.tencent.ktsdk.common.log.utils.log;

import java.util.LinkedList;

public class LogQueue {
    public static int DEFAULT_QUEUE_MAX_SIZE = 512000;
    private LinkedList<String> queue = new LinkedList<>();
    private int maxSize;
    private int currentSize = 0;

    public LogQueue(int maxSize) {
        this.maxSize = maxSize > 0 ? maxSize : DEFAULT_QUEUE_MAX_SIZE;
    }

    public LogQueue() {
        this(DEFAULT_QUEUE_MAX_SIZE);
    }

    /**
     * Example, maxSize 10 holding "abcd" and "efgh" (size 8): enqueue "xyz" raises size to 11,
     * evicts "abcd" to reach 7, then stores "xyz"; null or an 11-character string is refused and
     * null returned.
     */
    public String enqueue(String data) {
        if (data != null && data.length() <= maxSize) {
            currentSize += data.length();
            while (currentSize > maxSize && !queue.isEmpty()) {
                dequeue();
            }
            queue.addFirst(data);
        } else {
            data = null;
        }
        return data;
    }

    public String dequeue() {
        if (queue.isEmpty()) {
            return null;
        }
        String last = queue.removeLast();
        currentSize -= last.length();
        return last;
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public void clear() {
        if (!queue.isEmpty()) {
            queue.clear();
        }
        currentSize = 0;
    }

    public int getCount() {
        return queue.size();
    }

    public int getSize() {
        return currentSize;
    }

    /**
     * Nothing is trimmed here; the next enqueue evicts down to the new limit.
     */
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public int getMaxSize() {
        return maxSize;
    }
}
