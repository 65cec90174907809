package com.example.data.network

/**
 * Sorts messages oldest first by timestamp; equal timestamps compare as zero.
 */
class MessageTimestampComparator : Comparator<com.example.data.model.Message> {
    override fun compare(a: com.example.data.model.Message, b: com.example.data.model.Message): Int {
        return compareValues(a.timestamp, b.timestamp)
    }
}
