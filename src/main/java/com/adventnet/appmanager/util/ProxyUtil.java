package com.adventnet.appmanager.util;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.Properties;

public class ProxyUtil {

    /**
     * The HTTP proxy that the JVM's proxy settings (ProxySelector) give for https calls to the host,
     * as ProxyHost and ProxyPort; empty Properties when the host is reached directly.
     */
    public static Properties proxyCheck(String host) {
        Properties proxyProps = new Properties();
        for (Proxy proxy : ProxySelector.getDefault().select(URI.create("https://" + host))) {
            if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
                InetSocketAddress address = (InetSocketAddress) proxy.address();
                proxyProps.setProperty("ProxyHost", address.getHostString());
                proxyProps.setProperty("ProxyPort", String.valueOf(address.getPort()));
                break;
            }
        }
        return proxyProps;
    }
}
