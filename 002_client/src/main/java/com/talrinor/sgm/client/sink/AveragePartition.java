/*
 * Kafka partitioner that maps an Integer key to its remainder by the partition count, and spreads
 * all other keys round-robin using an instance counter.
 */
package com.talrinor.sgm.client.sink;

import kafka.producer.Partitioner;
import kafka.utils.VerifiableProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AveragePartition implements Partitioner {
    private static final Logger LOGGER = LoggerFactory.getLogger(AveragePartition.class);

    int count = 0;

    public AveragePartition(VerifiableProperties props) {

    }

    public int partition(Object key, int numPartitions) {
        if (key != null && key instanceof Integer) {
            // Math.abs keeps negative keys in range; e.g. key -7 with 3 partitions gives abs(-1) =
            // 1.
            return Math.abs(((Integer) key) % numPartitions);
        } else {
            return Math.abs((count++) % numPartitions);
        }
    }
}
