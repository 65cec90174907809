/*
 * Orders messages newest first by swapping the arguments to compareValues.
 */
package com.example.data.repository

import com.example.data.model.Message

class TimestampDescendingComparator : Comparator<Message> {
    override fun compare(a: Message, b: Message) = compareValues(b.timestamp, a.timestamp)
}
