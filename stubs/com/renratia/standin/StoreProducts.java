/*
 * The stand-in stores' own product table (Google Play billing and the Amazon Appstore): the skus of
 * the shop's catalog, with the title, description and price the store would give for each.
 */
package com.renratia.standin;

import java.util.LinkedHashMap;
import java.util.Map;

public final class StoreProducts {
    public static final class Product {
        public final String sku;
        public final String title;
        public final String description;
        public final long priceMicros;
        public final String currency;
        public final String formattedPrice;

        Product(String sku, String title, String description, long priceMicros, String currency, String formattedPrice) {
            this.sku = sku;
            this.title = title;
            this.description = description;
            this.priceMicros = priceMicros;
            this.currency = currency;
            this.formattedPrice = formattedPrice;
        }
    }

    private static final Map<String, Product> PRODUCTS = new LinkedHashMap<>();

    private static void add(String sku, String title, long priceMicros) {
        PRODUCTS.put(sku, new Product(sku, title, title + " for your world", priceMicros, "USD",
                String.format(java.util.Locale.US, "$%.2f", priceMicros / 1_000_000.0)));
    }

    static {
        add("com.renratia.life.town", "Town", 2_990_000);
        add("com.renratia.life.farm", "Farm", 2_990_000);
        add("com.renratia.life.pets", "Pets", 1_990_000);
        add("com.renratia.life.pets.baseline", "Pets", 3_990_000);
        add("com.renratia.life.bundle", "Town and Pets", 3_990_000);
        add("com.renratia.life.office", "Office", 2_990_000);
    }

    private StoreProducts() {
    }

    public static Product find(String sku) {
        return PRODUCTS.get(sku);
    }
}
