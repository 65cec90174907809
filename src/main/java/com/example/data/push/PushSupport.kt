/*
 * Holds one log tag, private to this file, for push-related logging.
 */
package com.example.data.push

private const val TAG = "AdeliaPush"
