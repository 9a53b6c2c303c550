/*
 * Picks a random deal from a list, skipping any deal whose id matches the given one.
 */
package com.samsung.galaxylife.util;

import com.samsung.galaxylife.models.Deal;

import java.util.List;
import java.util.Random;

public class DealsUtil {

    public static Deal getRandomDeal(Deal excludeDeal, List<Deal> list) {
        int count = list.size();
        // With fewer than two deals there is nothing else to pick, so null is returned.
        if (count < 2) return null;

        Random random = new Random();
        Deal randomDeal;
        do {
            int randomPosition = random.nextInt(count);
            randomDeal = list.get(randomPosition);
        } while (randomDeal.getId() == excludeDeal.getId());
        return randomDeal;
    }
}
