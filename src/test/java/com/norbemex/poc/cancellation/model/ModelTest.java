/*
 * Checks two model rules: an Article total is price times quantity rounded half up to two places,
 * and a Client address splits on line breaks into at least two rows.
 */
package com.norbemex.poc.cancellation.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class ModelTest {

    @Test
    void articleTotalRoundsHalfUp() {
        Article article = new Article();
        article.setPrice(new BigDecimal("0.25"));
        article.setQty(new BigDecimal("0.010"));
        // 0.25 × 0.010 = 0.0025 rounds to 0.00, and 0.25 × 0.020 = 0.005 rounds half up to 0.01,
        // where half even would give 0.00.
        assertEquals(new BigDecimal("0.00"), article.getTotal());
        article.setQty(new BigDecimal("0.020"));
        assertEquals(new BigDecimal("0.01"), article.getTotal());
    }

    @Test
    void clientAddressHasAtLeastTwoRows() {
        Client client = new Client();
        client.setAddress("София");
        // A single line gets an empty second row; three lines stay three rows.
        assertArrayEquals(new String[] {"София", ""}, client.getAddressRows());
        client.setAddress("ул. Витоша 1\nет. 2\nСофия");
        assertArrayEquals(new String[] {"ул. Витоша 1", "ет. 2", "София"}, client.getAddressRows());
    }

}
