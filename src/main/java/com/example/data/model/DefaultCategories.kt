/*
 * Hard-codes the starter catalogue of twenty categories as Category values in one read-only list,
 * with nothing computed or loaded at runtime. Each entry sets every Category field explicitly, so
 * none relies on the empty subcategory array or the zero orderIndex defaults. List position and
 * orderIndex agree: the first entry has 1, each following one adds 1, and cat_others ends at 20.
 * Ids share the cat_ prefix, names are French display text, and subcategories are carried as JSON
 * array text that a consumer must parse itself.
 */
package com.example.data.model

/**
 * As a Kotlin object this is a single instance, initialized once on first access through JVM class
 * initialization, so every reader sees the same list. Category is a data class of val properties
 * and the list comes from listOf, so readers get no mutating API; a changed entry needs
 * Category.copy or a new list. A new entry needs an id not already used here, and the next
 * orderIndex, 21, keeps position and index aligned.
 */
object DefaultCategories {
    /**
     * Subcategory strings use backslash-escaped quotes in Kotlin source, so the runtime text is
     * plain JSON; for example, cat_gaming yields an array of five strings whose third is Nintendo.
     * Arrays range from three entries (cat_others) to seven (cat_fashion). Accented letters and
     * the apostrophe in Offres d'emploi appear literally, which JSON allows inside double-quoted
     * strings. iconName values are bare names such as Checkroom or Footwear, and nothing here
     * resolves them to an image, so whether a name is valid depends on whatever code looks it up.
     */
    val list = listOf(
        Category(
            id = "cat_fashion",
            name = "Mode et vêtements",
            iconName = "Checkroom",
            subcategoriesJson = "[\"Pantalons & Jeans\",\"Chemises & T-shirts\",\"Robes & Jupes\",\"Costumes & Vestes\",\"Traditionnel & Pagne\",\"Sous-vêtements\",\"Enfants & Bébés\"]",
            orderIndex = 1
        ),
        Category(
            id = "cat_shoes",
            name = "Chaussures",
            iconName = "Footwear",
            subcategoriesJson = "[\"Baskets & Sneakers\",\"Chaussures de ville\",\"Talons & Sandales\",\"Bottes & Bottines\",\"Chaussures de sport\",\"Enfants\"]",
            orderIndex = 2
        ),
        Category(
            id = "cat_phones",
            name = "Téléphones et accessoires",
            iconName = "Smartphone",
            subcategoriesJson = "[\"Smartphones Android\",\"iPhones / Apple\",\"Téléphones basiques\",\"Accessoires & Coques\",\"Chargeurs & Câbles\",\"Écouteurs & Airpods\"]",
            orderIndex = 3
        ),
        Category(
            id = "cat_electronics",
            name = "Électronique",
            iconName = "Tv",
            subcategoriesJson = "[\"Téléviseurs\",\"Systèmes audio & Baffle\",\"Appareils photo\",\"Batteries & Onduleurs\",\"Panneaux solaires\"]",
            orderIndex = 4
        ),
        Category(
            id = "cat_it",
            name = "Informatique",
            iconName = "Laptop",
            subcategoriesJson = "[\"Ordinateurs portables\",\"Ordinateurs de bureau\",\"Imprimantes & Scanners\",\"Disques durs & Clés USB\",\"Écrans & Moniteurs\",\"Réseaux & Routeurs WiFi\"]",
            orderIndex = 5
        ),
        Category(
            id = "cat_gaming",
            name = "Jeux vidéo",
            iconName = "SportsEsports",
            subcategoriesJson = "[\"Consoles PlayStation\",\"Consoles Xbox\",\"Nintendo\",\"Jeux & CD\",\"Manettes & Accessoires\"]",
            orderIndex = 6
        ),
        Category(
            id = "cat_vehicles",
            name = "Véhicules",
            iconName = "DirectionsCar",
            subcategoriesJson = "[\"Voitures & Berlines\",\"Jeeps & SUV 4x4\",\"Motos & Scooters\",\"Camions & Engins\",\"Pièces de rechange & Pneus\"]",
            orderIndex = 7
        ),
        Category(
            id = "cat_real_estate",
            name = "Immobilier",
            iconName = "Apartment",
            subcategoriesJson = "[\"Maisons à louer\",\"Maisons à vendre\",\"Appartements\",\"Terrains & Parcelles\",\"Bureaux & Boutiques\"]",
            orderIndex = 8
        ),
        Category(
            id = "cat_home",
            name = "Maison",
            iconName = "Home",
            subcategoriesJson = "[\"Décoration intérieure\",\"Luminaires & Lampes\",\"Rideaux & Tapis\",\"Vaisselle & Ustensiles\",\"Bricolage & Jardin\"]",
            orderIndex = 9
        ),
        Category(
            id = "cat_furniture",
            name = "Meubles",
            iconName = "Chair",
            subcategoriesJson = "[\"Salons complets\",\"Lits & Matelas\",\"Tables à manger\",\"Armoires & Dressings\",\"Bureaux & Chaises\"]",
            orderIndex = 10
        ),
        Category(
            id = "cat_appliances",
            name = "Électroménager",
            iconName = "Kitchen",
            subcategoriesJson = "[\"Réfrigérateurs & Congélateurs\",\"Cuisinières & Fours\",\"Micro-ondes\",\"Machines à laver\",\"Climatiseurs & Ventilateurs\"]",
            orderIndex = 11
        ),
        Category(
            id = "cat_beauty",
            name = "Beauté",
            iconName = "Spa",
            subcategoriesJson = "[\"Parfums & Déodorants\",\"Maquillage\",\"Soins du visage\",\"Soins de la peau\",\"Produits capillaires & Mèches\"]",
            orderIndex = 12
        ),
        Category(
            id = "cat_food",
            name = "Alimentation",
            iconName = "Restaurant",
            subcategoriesJson = "[\"Produits vivriers & Épicerie\",\"Boissons & Jus\",\"Viandes & Poissons\",\"Pâtisserie & Snacks\",\"Produits locaux RDC\"]",
            orderIndex = 13
        ),
        Category(
            id = "cat_agriculture",
            name = "Agriculture",
            iconName = "Agriculture",
            subcategoriesJson = "[\"Semences & Engrais\",\"Matériel agricole\",\"Aliments pour bétail\",\"Produits maraîchers\"]",
            orderIndex = 14
        ),
        Category(
            id = "cat_animals",
            name = "Animaux",
            iconName = "Pets",
            subcategoriesJson = "[\"Chiens de garde & Chiots\",\"Chats\",\"Volailles & Poules\",\"Aliments pour animaux\",\"Accessoires animaux\"]",
            orderIndex = 15
        ),
        Category(
            id = "cat_services",
            name = "Services",
            iconName = "Build",
            subcategoriesJson = "[\"Réparations électroniques\",\"Menuiserie & Soudure\",\"Plomberie & Électricité\",\"Livraison & Transport\",\"Création & Design\"]",
            orderIndex = 16
        ),
        Category(
            id = "cat_jobs",
            name = "Emploi",
            iconName = "Work",
            subcategoriesJson = "[\"Offres d'emploi\",\"Stages & Formations\",\"Demandes d'emploi\",\"Freelance & Consultance\"]",
            orderIndex = 17
        ),
        Category(
            id = "cat_books",
            name = "Livres et éducation",
            iconName = "MenuBook",
            subcategoriesJson = "[\"Manuels scolaires\",\"Romans & Littérature\",\"Livres religieux & Dévotion\",\"Fournitures scolaires\"]",
            orderIndex = 18
        ),
        Category(
            id = "cat_leisure",
            name = "Loisirs",
            iconName = "SportsSoccer",
            subcategoriesJson = "[\"Équipements sportifs\",\"Instruments de musique\",\"Camping & Plein air\",\"Art & Tableaux\"]",
            orderIndex = 19
        ),
        Category(
            id = "cat_others",
            name = "Autres",
            iconName = "Category",
            subcategoriesJson = "[\"Objets divers\",\"Brocante\",\"Occasions uniques\"]",
            orderIndex = 20
        )
    )
}
