package com.talrinor.sgm.client.util;

import java.security.SecureRandom;

/**
 * Random positive ids, never 0, unique in practice across processes.
 */
public class IDGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static long createId() {
        long id;
        do {
            id = RANDOM.nextLong() & Long.MAX_VALUE;
        } while (id == 0);
        return id;
    }
}
