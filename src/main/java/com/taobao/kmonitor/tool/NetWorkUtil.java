/*
 * Provides local network lookups: an IPv4 text check, the local IP and host name, and a cached
 * host name. The lookups fall back to localhost when they fail.
 */
package com.taobao.kmonitor.tool;

import com.taobao.kmonitor.common.ToolUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网络工具类
 */
public class NetWorkUtil {
    
    private static final Logger logger = LoggerFactory.getLogger(NetWorkUtil.class);
    
    private static final String DEFAULT_LOCAL_HOST = "localhost";

    /**
     * Each of the four octets must be 0 to 255, and leading zeros are allowed; for example, octets
     * 255 and 001 match, while 256 does not.
     */
    private static final Pattern IPV4_PATTERN = Pattern
            .compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

    private static String currentHostname = null;

    public static boolean isIpv4(String s) {
        return IPV4_PATTERN.matcher(s).matches();
    }

    
    public static String getLocalIp() {
        String address;
        try {
            address = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            logger.error(ToolUtils.throwableToString(e));
            // The fallback is the name localhost, not a numeric IP.
            address = DEFAULT_LOCAL_HOST;
        }
        return address;
    }
    
    /**
     * 缓存本机的hostname
     */
    public static String getCacheLocalHostName() {
        // The first result is kept from then on, including the localhost fallback after a failed
        // lookup.
        if( currentHostname == null ) {
            currentHostname = getLocalHostname();
        }
        return currentHostname;
    }

    public static String getLocalHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (final Exception e) {
            logger.error(ToolUtils.throwableToString(e));
            return DEFAULT_LOCAL_HOST;
        }
    }
}
