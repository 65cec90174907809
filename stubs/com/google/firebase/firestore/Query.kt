// Stand-in for firebase-firestore (Cloud Firestore), continued: queries, references and snapshots
// over the in-memory store of FirebaseFirestore.kt, in this one process. It is NOT the Firebase
// SDK: it has only the members this app calls, written from those calls.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

// The documents directly under collectionPath whose fields equal every filter's value, without
// those missing an ordered field, ordered by the orders then by id, at most limitCount of them.
open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    internal val filters: List<Pair<String, Any?>> = emptyList(),
    internal val orders: List<Pair<String, Direction>> = emptyList(),
    internal val limitCount: Long? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query =
        Query(firestore, collectionPath, filters + (field to normalise(value)), orders, limitCount)

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        Query(firestore, collectionPath, filters, orders + (field to direction), limitCount)

    /**
     * A limit of 0 is accepted and gives no documents, unlike the SDK, which rejects any limit
     * that is not positive.
     */
    fun limit(limit: Long): Query = Query(firestore, collectionPath, filters, orders, limit)

    fun get(): Task<QuerySnapshot> = task { QuerySnapshot(firestore.run(this)) }

    fun count(): AggregateQuery = AggregateQuery(this)

    // Called at once with the current result, then after each write that changes it.
    fun addSnapshotListener(listener: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit): ListenerRegistration =
        firestore.listen(this, listener)
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$collectionPath/$documentPath")
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, internal val path: String) {

    fun get(): Task<DocumentSnapshot> = task { firestore.read(path) }

    fun set(data: Map<String, Any?>): Task<Void?> = task {
        firestore.write(listOf(Write(path, data, merge = false)))
        null
    }

    fun update(data: Map<String, Any?>): Task<Void?> = task {
        firestore.write(listOf(Write(path, data, merge = true)))
        null
    }

    fun update(field: String, value: Any?): Task<Void?> = update(mapOf(field to value))

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")
}

// data is null when no document is stored at path.
class DocumentSnapshot internal constructor(
    private val firestore: FirebaseFirestore,
    internal val path: String,
    internal val data: Map<String, Any?>?
) {
    val id: String get() = path.substringAfterLast('/')

    val reference: DocumentReference get() = DocumentReference(firestore, path)

    fun exists(): Boolean = data != null

    fun get(field: String): Any? = data?.get(field)

    fun getString(field: String): String? = typed(field)

    fun getBoolean(field: String): Boolean? = typed(field)

    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()

    fun getDouble(field: String): Double? = typed<Number>(field)?.toDouble()

    private inline fun <reified T> typed(field: String): T? {
        val value = get(field) ?: return null
        return value as? T ?: throw RuntimeException("Field '$field' is not a ${T::class.java.name}")
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()
}

class AggregateQuery internal constructor(private val query: Query) {
    fun get(source: AggregateSource): Task<AggregateQuerySnapshot> =
        task { AggregateQuerySnapshot(query.firestore.run(query).size.toLong()) }
}

class AggregateQuerySnapshot internal constructor(val count: Long)

enum class AggregateSource { SERVER }

fun interface ListenerRegistration {
    fun remove()
}
