// Stand-in for firebase-firestore (Cloud Firestore): documents held in memory by path in this one
// process, writes applied at once under one lock, snapshot listeners called on the writer's
// thread. It is NOT the Firebase SDK: it has only the members this app calls, written from those
// calls. Queries, references and snapshots are in Query.kt.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

/**
 * Runs block at once on the caller's thread and returns an already finished Task, unlike the SDK,
 * whose reads and writes report through tasks that finish later.
 */
internal fun <T> task(block: () -> T): Task<T> =
    try { Tasks.forResult(block()) } catch (e: Exception) { Tasks.forException(e) }

// Integral numbers are kept as Long and others as Double, maps and lists as fresh copies.
internal fun normalise(value: Any?): Any? = when (value) {
    is Int -> value.toLong()
    is Short -> value.toLong()
    is Byte -> value.toLong()
    is Float -> value.toDouble()
    is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to normalise(v) }
    is List<*> -> value.map { normalise(it) }
    else -> value
}

// One write to the document at path: data null deletes it; merge keeps the fields not in data
// (update) and fails when the document is missing.
internal class Write(val path: String, val data: Map<String, Any?>?, val merge: Boolean)

class FirebaseFirestore private constructor() {

    private class Listener(val query: Query, val callback: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit) {
        var last: List<Pair<String, Map<String, Any?>>>? = null
    }

    // Document data by path ("users/u1", "users/u1/fcmTokens/t1"). A stored map is never changed:
    // each write puts a new one.
    private val documents = HashMap<String, Map<String, Any?>>()
    private val listeners = ArrayList<Listener>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    fun batch(): WriteBatch = WriteBatch(this)

    fun runBatch(function: (WriteBatch) -> Unit): Task<Void?> {
        val batch = batch()
        return try {
            function(batch)
            batch.commit()
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    // The whole function and its writes run under the store's lock, so no other write comes between.
    fun <T> runTransaction(function: (Transaction) -> T): Task<T> = task {
        synchronized(this) {
            val transaction = Transaction(this)
            val result = function(transaction)
            write(transaction.writes)
            result
        }
    }

    internal fun read(path: String): DocumentSnapshot = synchronized(this) { DocumentSnapshot(this, path, documents[path]) }

    internal fun run(query: Query): List<DocumentSnapshot> = synchronized(this) {
        val prefix = query.collectionPath + "/"
        var found = documents.entries
            .filter { (path, data) ->
                path.startsWith(prefix) && '/' !in path.substring(prefix.length) &&
                    query.filters.all { (field, value) -> data.containsKey(field) && data[field] == value } &&
                    query.orders.all { (field, _) -> data.containsKey(field) }
            }
            .sortedWith { a, b ->
                query.orders.asSequence()
                    .map { (field, direction) ->
                        val c = compareFieldValues(a.value[field], b.value[field])
                        if (direction == Query.Direction.DESCENDING) -c else c
                    }
                    .firstOrNull { it != 0 } ?: a.key.compareTo(b.key)
            }
        query.limitCount?.let { found = found.take(it.toInt()) }
        found.map { DocumentSnapshot(this, it.key, it.value) }
    }

    // Applies all writes or, when one fails, none; then calls each listener whose result changed.
    internal fun write(writes: List<Write>) = synchronized(this) {
        val staged = LinkedHashMap<String, Map<String, Any?>?>()
        for (w in writes) {
            val before = if (staged.containsKey(w.path)) staged[w.path] else documents[w.path]
            staged[w.path] = w.data?.let { data ->
                if (w.merge && before == null) {
                    throw FirebaseFirestoreException("No document to update: ${w.path}", FirebaseFirestoreException.Code.NOT_FOUND)
                }
                val after = LinkedHashMap(if (w.merge) before!! else emptyMap())
                for ((field, value) in data) {
                    after[field] = if (value is FieldValue) value.applyTo(after[field]) else normalise(value)
                }
                after
            }
        }
        for ((path, data) in staged) {
            if (data == null) documents.remove(path) else documents[path] = data
        }
        listeners.toList().forEach { refresh(it) }
    }

    internal fun listen(query: Query, callback: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration =
        synchronized(this) {
            val listener = Listener(query, callback)
            listeners.add(listener)
            refresh(listener)
            ListenerRegistration { synchronized(this) { listeners.remove(listener) } }
        }

    private fun refresh(listener: Listener) {
        val docs = run(listener.query)
        val result = docs.map { it.path to it.data!! }
        if (result != listener.last) {
            listener.last = result
            listener.callback(QuerySnapshot(docs), null)
        }
    }

    private fun compareFieldValues(a: Any?, b: Any?): Int = when {
        a is Long && b is Long -> a.compareTo(b)
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is String && b is String -> a.compareTo(b)
        a is Boolean && b is Boolean -> a.compareTo(b)
        else -> typeRank(a) - typeRank(b)
    }

    private fun typeRank(v: Any?): Int = when (v) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is String -> 3
        else -> 4
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

// Reads see what is stored; writes wait in the transaction until runTransaction applies them all.
class Transaction internal constructor(private val firestore: FirebaseFirestore) {
    internal val writes = ArrayList<Write>()

    /**
     * A read after a write in the same transaction is allowed here, unlike the SDK, which fails a
     * transaction unless all its reads come before its writes.
     */
    fun get(documentRef: DocumentReference): DocumentSnapshot = firestore.read(documentRef.path)

    fun set(documentRef: DocumentReference, data: Map<String, Any?>): Transaction =
        apply { writes.add(Write(documentRef.path, data, merge = false)) }

    fun update(documentRef: DocumentReference, field: String, value: Any?): Transaction =
        apply { writes.add(Write(documentRef.path, mapOf(field to value), merge = true)) }

    fun delete(documentRef: DocumentReference): Transaction =
        apply { writes.add(Write(documentRef.path, null, merge = false)) }
}

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = ArrayList<Write>()

    fun set(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch =
        apply { writes.add(Write(documentRef.path, data, merge = false)) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch =
        apply { writes.add(Write(documentRef.path, data, merge = true)) }

    fun update(documentRef: DocumentReference, field: String, value: Any?): WriteBatch =
        update(documentRef, mapOf(field to value))

    /**
     * The batch stays usable and may be committed again, writing its changes a second time, unlike
     * the SDK, which throws when a batch is used after commit.
     */
    fun commit(): Task<Void?> = task {
        firestore.write(writes)
        null
    }
}

class FieldValue private constructor(private val incrementBy: Long) {

    // The stored number plus incrementBy; a missing or non-number field becomes incrementBy.
    internal fun applyTo(current: Any?): Any = when (current) {
        is Long -> current + incrementBy
        is Double -> current + incrementBy
        else -> incrementBy
    }

    companion object {
        @JvmStatic
        fun increment(l: Long): FieldValue = FieldValue(l)
    }
}

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { NOT_FOUND, PERMISSION_DENIED }
}
