/*
 * Network helpers: a local IPv4 address computed once when the class loads, and a reachability
 * probe that opens and closes one TCP connection.
 */
package com.talrinor.sgm.client.util;

import com.talrinor.org.apache.commons.lang3.StringUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;

public class NetUtil {

    /**
     * The first non-loopback IPv4 address of an interface that is up, else the local host's
     * address.
     */
    public static final String LOCAL_IP = localIp();

    private static String localIp() {
        try {
            // Interfaces are scanned in the order the platform lists them; any exception during
            // the scan makes LOCAL_IP null instead of failing class loading.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback()) {
                    for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                        if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                            return address.getHostAddress();
                        }
                    }
                }
            }
            // Reached when no up, non-loopback interface has an IPv4 address; the result may then
            // be a loopback address.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @param address host:port
     */
    public static boolean isConnectAble(String address, int timeout) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(StringUtils.substringBeforeLast(address, ":").trim(),
                    Integer.parseInt(StringUtils.substringAfterLast(address, ":").trim())), timeout);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Closing in finally releases the socket whether or not connect succeeded.
            IOUtils.closeQuietly(socket);
        }
    }
}
