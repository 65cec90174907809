/*
 * Orders messages by ascending timestamp, so the oldest message comes first.
 */
package com.example.data.network

import com.example.data.model.Message

class MessageTimestampComparator : Comparator<Message> {
    override fun compare(a: Message, b: Message): Int {
        return compareValues(a.timestamp, b.timestamp)
    }
}
