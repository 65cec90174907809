/*
 * Holds a fixed, in-memory tree of provinces, each with its localities (cities), and each locality
 * with its commune names, and answers lookups and text searches over it. The list-returning
 * lookups walk the tree top-down by case-insensitive exact name and return an empty list when any
 * level is not found, so callers can chain a province choice into a locality choice and then a
 * commune choice. The search walks every level with a case-insensitive substring test and turns
 * each hit into a display-ready result. Nothing is changed after initialisation, so call order
 * does not matter.
 */
package com.example.data.geo

/**
 * A singleton object, so the tree is built once on first access and shared by all callers.
 */
object RdcGeoData {
    /**
     * Twenty-six provinces in a fixed order, which is also the order of getProvinceNames and of
     * search results. Commune names repeat across localities (Kalamu under Kinshasa and under
     * Boma), and some localities contain a commune of the same name, so a commune is only
     * identified by its province and locality together.
     */
    private val provinces = listOf(
        RdcProvince("Kinshasa", listOf(
            RdcLocality("Kinshasa", listOf(
                "Gombe", "Limete", "Lingwala", "Kasa-Vubu", "Ngaliema", "Bandalungwa", "Lemba", "Matete", "Kintambo",
                "Barumbu", "Mont-Ngafula", "Masina", "N'djili", "Kalamu", "Bumbu", "Ngaba", "Makala", "Selembao",
                "Kimbanseke", "Kisenso", "Maluku", "Nsele"
            ))
        )),
        RdcProvince("Haut-Katanga", listOf(
            RdcLocality("Lubumbashi", listOf("Lubumbashi", "Kampemba", "Kenya", "Katuba", "Kamalondo", "Ruashi", "Annexe")),
            RdcLocality("Likasi", listOf("Kikula", "Likasi", "Panda", "Shituru")),
            RdcLocality("Kasumbalesa", listOf("Kasumbalesa-Centre", "Sodimico", "Piscine")),
            RdcLocality("Sakania", listOf("Sakania-Centre", "Gare")),
            RdcLocality("Mokambo", listOf("Mokambo-Centre", "Poste-Frontière", "Quartier Commercial")),
            RdcLocality("Kipushi", listOf("Kipushi-Centre", "Quartier Gécamines")),
            RdcLocality("Kambove", listOf("Kambove-Centre"))
        )),
        RdcProvince("Lualaba", listOf(
            RdcLocality("Kolwezi", listOf("Dilala", "Manika", "Kanunka")),
            RdcLocality("Fungurume", listOf("Fungurume-Centre")),
            RdcLocality("Kasaji", listOf("Kasaji-Centre")),
            RdcLocality("Mutshatsha", listOf("Mutshatsha-Centre"))
        )),
        RdcProvince("Kasaï-Oriental", listOf(
            RdcLocality("Mbuji-Mayi", listOf("Diulu", "Dibindi", "Kanshi", "Bipemba", "Muya")),
            RdcLocality("Miabi", listOf("Miabi-Centre")),
            RdcLocality("Katanda", listOf("Katanda-Centre")),
            RdcLocality("Kabeya-Kamwanga", listOf("Kabeya-Kamwanga-Centre"))
        )),
        RdcProvince("Kongo-Central", listOf(
            RdcLocality("Matadi", listOf("Matadi", "Nzanza", "Mvuzi")),
            RdcLocality("Boma", listOf("Kabondo", "Kalamu", "Nzadi")),
            RdcLocality("Muanda", listOf("Muanda-Centre")),
            RdcLocality("Mbanza-Ngungu", listOf("Mbanza-Ngungu-Centre")),
            RdcLocality("Kasangulu", listOf("Kasangulu-Centre")),
            RdcLocality("Inkisi", listOf("Inkisi-Centre"))
        )),
        RdcProvince("Nord-Kivu", listOf(
            RdcLocality("Goma", listOf("Goma", "Karisimbi")),
            RdcLocality("Beni", listOf("Bungulu", "Mulekera", "Ruwenzori")),
            RdcLocality("Butembo", listOf("Bulengera", "Kimemi", "Mususa", "Vulamba")),
            RdcLocality("Rutshuru", listOf("Rutshuru-Centre")),
            RdcLocality("Oicha", listOf("Oicha-Centre"))
        )),
        RdcProvince("Sud-Kivu", listOf(
            RdcLocality("Bukavu", listOf("Ibanda", "Kadutu", "Bagira")),
            RdcLocality("Uvira", listOf("Kalundu", "Kavimvira", "Mulongwe")),
            RdcLocality("Kamituga", listOf("Kamituga-Centre")),
            RdcLocality("Baraka", listOf("Baraka-Centre"))
        )),
        RdcProvince("Tshopo", listOf(
            RdcLocality("Kisangani", listOf("Makiso", "Tshopo", "Mangobo", "Kabondo", "Kisangani", "Lubunga")),
            RdcLocality("Banalia", listOf("Banalia-Centre")),
            RdcLocality("Isangi", listOf("Isangi-Centre"))
        )),
        RdcProvince("Kasaï-Central", listOf(
            RdcLocality("Kananga", listOf("Kananga", "Lukonga", "Katoka", "Ndesha", "Nganza")),
            RdcLocality("Demba", listOf("Demba-Centre")),
            RdcLocality("Tshimbulu", listOf("Tshimbulu-Centre"))
        )),
        RdcProvince("Kasaï", listOf(
            RdcLocality("Tshikapa", listOf("Dibumba 1", "Dibumba 2", "Kanzala", "Mabondo", "Tatanga")),
            RdcLocality("Ilebo", listOf("Ilebo-Centre")),
            RdcLocality("Luebo", listOf("Luebo-Centre"))
        )),
        RdcProvince("Lomami", listOf(
            RdcLocality("Kabinda", listOf("Kabinda-Centre")),
            RdcLocality("Mwene-Ditu", listOf("Bondoyi", "Musadi", "Mwene-Ditu")),
            RdcLocality("Ngandajika", listOf("Ngandajika-Centre"))
        )),
        RdcProvince("Sankuru", listOf(
            RdcLocality("Lusambo", listOf("Lusambo-Centre")),
            RdcLocality("Lodja", listOf("Lodja-Centre")),
            RdcLocality("Tshumbe", listOf("Tshumbe-Centre"))
        )),
        RdcProvince("Maniema", listOf(
            RdcLocality("Kindu", listOf("Kasuku", "Mikelenge", "Alungili")),
            RdcLocality("Kasongo", listOf("Kasongo-Centre")),
            RdcLocality("Kalima", listOf("Kalima-Centre"))
        )),
        RdcProvince("Tanganyika", listOf(
            RdcLocality("Kalemie", listOf("Kalemie", "Lac")),
            RdcLocality("Kongolo", listOf("Kongolo-Centre")),
            RdcLocality("Manono", listOf("Manono-Centre")),
            RdcLocality("Moba", listOf("Moba-Centre"))
        )),
        RdcProvince("Haut-Lomami", listOf(
            RdcLocality("Kamina", listOf("Kamina-Centre", "Sobongo")),
            RdcLocality("Bukama", listOf("Bukama-Centre")),
            RdcLocality("Kaniama", listOf("Kaniama-Centre"))
        )),
        RdcProvince("Ituri", listOf(
            RdcLocality("Bunia", listOf("Nyakasanza", "Shari", "Mbunya")),
            RdcLocality("Aru", listOf("Aru-Centre")),
            RdcLocality("Mahagi", listOf("Mahagi-Centre"))
        )),
        RdcProvince("Haut-Uélé", listOf(
            RdcLocality("Isiro", listOf("Mambaya", "Kupa")),
            RdcLocality("Watsa", listOf("Watsa-Centre", "Durba")),
            RdcLocality("Dungu", listOf("Dungu-Centre"))
        )),
        RdcProvince("Bas-Uélé", listOf(
            RdcLocality("Buta", listOf("Buta-Centre")),
            RdcLocality("Aketi", listOf("Aketi-Centre")),
            RdcLocality("Bambesa", listOf("Bambesa-Centre"))
        )),
        RdcProvince("Équateur", listOf(
            RdcLocality("Mbandaka", listOf("Mbandaka", "Wangata")),
            RdcLocality("Bikoro", listOf("Bikoro-Centre")),
            RdcLocality("Bolomba", listOf("Bolomba-Centre"))
        )),
        RdcProvince("Sud-Ubangi", listOf(
            RdcLocality("Gemena", listOf("Gemena", "Gbalalo")),
            RdcLocality("Libenge", listOf("Libenge-Centre")),
            RdcLocality("Zongo", listOf("Zongo-Centre"))
        )),
        RdcProvince("Nord-Ubangi", listOf(
            RdcLocality("Gbadolite", listOf("Gbadolite-Centre")),
            RdcLocality("Mobayi-Mbongo", listOf("Mobayi-Centre")),
            RdcLocality("Businga", listOf("Businga-Centre"))
        )),
        RdcProvince("Mongala", listOf(
            RdcLocality("Lisala", listOf("Lisala-Centre")),
            RdcLocality("Bumba", listOf("Bumba-Centre")),
            RdcLocality("Bongandanga", listOf("Bongandanga-Centre"))
        )),
        RdcProvince("Tshuapa", listOf(
            RdcLocality("Boende", listOf("Boende-Centre")),
            RdcLocality("Befale", listOf("Befale-Centre")),
            RdcLocality("Ikela", listOf("Ikela-Centre"))
        )),
        RdcProvince("Kwilu", listOf(
            RdcLocality("Kikwit", listOf("Lukemi", "Lukolela", "Kazamba")),
            RdcLocality("Bandundu-Ville", listOf("Basoko", "Disasi", "Mayoyo")),
            RdcLocality("Idiofa", listOf("Idiofa-Centre")),
            RdcLocality("Bulungu", listOf("Bulungu-Centre"))
        )),
        RdcProvince("Kwango", listOf(
            RdcLocality("Kenge", listOf("Kenge-Centre")),
            RdcLocality("Popokabaka", listOf("Popokabaka-Centre")),
            RdcLocality("Kasongo-Lunda", listOf("Kasongo-Lunda-Centre"))
        )),
        RdcProvince("Mai-Ndombe", listOf(
            RdcLocality("Inongo", listOf("Inongo-Centre")),
            RdcLocality("Nioki", listOf("Nioki-Centre")),
            RdcLocality("Kutu", listOf("Kutu-Centre"))
        ))
    )

    /**
     * Hands out the same list that every other lookup here reads from.
     */
    fun getProvinces(): List<RdcProvince> = provinces

    /**
     * Keeps declaration order and original accents, so Kinshasa comes first and Mai-Ndombe last.
     */
    fun getProvinceNames(): List<String> = provinces.map { it.name }

    /**
     * An unknown name gives an empty list rather than null. The match ignores case but not accents
     * or spaces, so "kinshasa" finds Kinshasa, while "Equateur" does not find Équateur and "
     * Kinshasa" finds nothing.
     */
    fun getLocalitiesForProvince(provinceName: String): List<String> {
        return provinces.find { it.name.equals(provinceName, ignoreCase = true) }
            ?.localities?.map { it.city } ?: emptyList()
    }

    /**
     * The locality is looked up only inside the matched province, so ("Kongo-Central", "Boma")
     * yields Kabondo, Kalamu and Nzadi. A locality from another province, or an unknown province,
     * yields an empty list.
     */
    fun getCommunesForLocality(provinceName: String, localityName: String): List<String> {
        return provinces.find { it.name.equals(provinceName, ignoreCase = true) }
            ?.localities?.find { it.city.equals(localityName, ignoreCase = true) }
            ?.communes ?: emptyList()
    }

    /**
     * Returns hits in tree order: a province hit comes before that province's locality hits, and
     * each locality hit comes before its commune hits. For example, " Goma" becomes "goma" and
     * returns "Goma (Nord-Kivu)" and then "Goma (Commune de Goma, Nord-Kivu)". Gombe does not
     * match, because it does not contain "goma".
     */
    fun searchLocalities(query: String): List<GeoSearchResult> {
        val q = query.trim().lowercase()
        // Every string contains the empty string, so without this check a blank query would match
        // every province, locality and commune.
        if (q.isBlank()) return emptyList()

        // The list is filled in full before it is deduplicated by display label (the first
        // occurrence is kept, in order) and capped. The 25 kept entries are therefore the earliest
        // in province order.
        val results = mutableListOf<GeoSearchResult>()
        for (prov in provinces) {
            // This is a substring test, so "kivu" matches both Nord-Kivu and Sud-Kivu. Accented
            // letters stay accented after lowercasing, so "kasai" does not match Kasaï, but "kasa"
            // does.
            if (prov.name.lowercase().contains(q)) {
                // For a province-level hit, the locality and commune arguments are left empty.
                results.add(GeoSearchResult(prov.name, "", "", "Toute la province : ${prov.name}"))
            }
            // Localities are still tested when the province already matched, so one query can
            // return hits at several levels of the same branch.
            for (loc in prov.localities) {
                if (loc.city.lowercase().contains(q)) {
                    results.add(GeoSearchResult(prov.name, loc.city, "", "${loc.city} (${prov.name})"))
                }
                for (comm in loc.communes) {
                    if (comm.lowercase().contains(q)) {
                        // The label includes the locality and province, so identical commune
                        // names, such as Kalamu under Kinshasa and Kalamu under Boma, give
                        // distinct labels and both survive deduplication.
                        results.add(GeoSearchResult(prov.name, loc.city, comm, "$comm (Commune de ${loc.city}, ${prov.name})"))
                    }
                }
            }
        }
        // Return unique results, up to 25 elements
        return results.distinctBy { it.fullDisplay }.take(25)
    }
}
