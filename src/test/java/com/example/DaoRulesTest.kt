/*
 * Checks Room DAO queries directly on the app's database, with no UI. Every inserted row has an id
 * and title ending in the instance's nanoTime n. ids() keeps only those rows and strips the
 * suffix, so rows left by other tests cannot change the results. Each test runs blocking on
 * Dispatchers.IO.
 */
package com.example

import com.example.data.local.AdeliaDatabase
import com.example.data.model.Follower
import com.example.data.model.Product
import com.example.data.model.ProductAvailability
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Room rules the Home, Explore and shop jobs rest on, through the app's database. */
@RunWith(RobolectricTestRunner::class)
class DaoRulesTest {
    init { TestSupport.reset() }

    /**
     * The same singleton database the app opens, built on the Robolectric application.
     */
    private val db = AdeliaDatabase.getDatabase(RuntimeEnvironment.getApplication())
    private val n = System.nanoTime()

    /**
     * All products share one shop and seller, and default to "Maison" in Kinshasa, Kinshasa. Each
     * filter test changes one field to make a product differ.
     */
    private fun product(id: String, title: String, category: String = "Maison", province: String = "Kinshasa", city: String = "Kinshasa") =
        Product(id = "$id$n", shopId = "shop$n", sellerId = "seller$n", title = "$title $n", description = "Description $n",
            priceFc = 1000, category = category, province = province, city = city)

    /** This test's products only (the database may hold others), by id without the suffix. */
    private fun ids(list: List<Product>) = list.filter { it.id.endsWith("$n") }.map { it.id.removeSuffix("$n") }.sorted()

    @Test
    fun aSecondFollowOfTheSameShopIsIgnored() = runBlocking(Dispatchers.IO) {
        val dao = db.followerDao()
        // The first follow returns a positive row id. The repeat returns -1, Room's value for an
        // insert skipped on conflict, and adds no row.
        val first = dao.followShop(Follower("buyer$n", "shop$n"))
        assertEquals(-1L, dao.followShop(Follower("buyer$n", "shop$n")))
        // Three checks in one comparison: the first id was positive, isFollowing returns the Int
        // 1, and the shop has exactly one follower.
        assertEquals(listOf(true, 1, 1), listOf(first > 0, dao.isFollowing("buyer$n", "shop$n"), dao.getFollowersCount("shop$n")))
        // Unfollow returns the number of rows deleted.
        assertEquals(1, dao.unfollowShop("buyer$n", "shop$n"))
        assertEquals(0, dao.isFollowing("buyer$n", "shop$n"))
    }

    @Test
    fun soldAndDeletedProductsLeaveTheLatestList() = runBlocking(Dispatchers.IO) {
        val dao = db.productDao()
        listOf(product("keep", "Gardé"), product("sold", "Vendu"), product("gone", "Supprimé"), product("hidden", "Masqué"))
            .forEach { dao.insertProduct(it) }
        // The result is sorted by id, so only membership is checked here, not the list's order.
        assertEquals(listOf("gone", "hidden", "keep", "sold"), ids(dao.getLatestProductsFlow().first()))
        // Three ways out of the list follow: availability SOLD, a hard delete, and the isDeleted
        // flag.
        dao.updateProduct(dao.getProductById("sold$n")!!.copy(availability = ProductAvailability.SOLD))
        dao.deleteProduct("gone$n")
        dao.updateProduct(dao.getProductById("hidden$n")!!.copy(isDeleted = true))
        assertEquals(listOf("keep"), ids(dao.getLatestProductsFlow().first()))
    }

    @Test
    fun productFilterEmptyArgumentsMatchEverythingAndEachOneNarrows() = runBlocking(Dispatchers.IO) {
        val dao = db.productDao()
        listOf(product("a", "Radio"), product("b", "Chaise", category = "Meubles"),
            product("c", "Radio", province = "Haut-Katanga", city = "Lubumbashi"), product("d", "Radio", city = "Kinshasa-Est"))
            .forEach { dao.insertProduct(it) }
        suspend fun filter(q: String = "", cat: String = "", prov: String = "", city: String = "") = ids(dao.filterProductsFlow(q, cat, prov, city).first())
        assertEquals(listOf("a", "b", "c", "d"), filter())
        // The lower-case "radio" finds titles starting "Radio", and n in the query rules out other
        // tests' radios; the chair b does not match.
        assertEquals(listOf("a", "c", "d"), filter(q = "radio $n"))
        assertEquals(listOf("b"), filter(cat = "Meubles"))
        assertEquals(listOf("c"), filter(prov = "Haut-Katanga"))
        // The city is matched whole: d, in "Kinshasa-Est", is left out, and c is excluded by
        // province.
        assertEquals(listOf("a", "b"), filter(prov = "Kinshasa", city = "Kinshasa"))
    }
}
