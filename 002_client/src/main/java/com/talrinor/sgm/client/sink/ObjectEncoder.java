/*
 * Kafka key encoder that turns every key into the same empty byte array, whatever its value;
 * KafkaSink names it as its key serializer.
 */
package com.talrinor.sgm.client.sink;

import kafka.serializer.Encoder;
import kafka.utils.VerifiableProperties;

public class ObjectEncoder implements Encoder<Object> {

    private final byte[] zero = new byte[0];

    @SuppressWarnings("unused")
    public ObjectEncoder(VerifiableProperties props) {
        // Do nothing
    }

    @Override
    public byte[] toBytes(Object key) {
        return zero;
    }
}
