package com.talrinor.sgm.client.plugin.dubbo;

/** The service the Dubbo test exports and refers to. */
public interface Greeting {
    String greet(String name);

    String farewell(String name);
}
