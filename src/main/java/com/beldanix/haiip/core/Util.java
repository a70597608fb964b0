package com.beldanix.haiip.core;

import java.io.UnsupportedEncodingException;

/**
 * Byte helpers for ManagerClient's frames. Numbers are little-endian; an IP's 4 bytes are in
 * address order, so ip2long puts the first octet in the low byte and long2ip reads it back there.
 */
public class Util {

    /** The bytes from pos, at most len of them and up to the first zero, decoded in charset. */
    public static String to_string(byte[] data, int pos, int len, String charset) {
        int end = pos;
        while (end < pos + len && end < data.length && data[end] != 0) {
            end++;
        }
        try {
            return new String(data, pos, end - pos, charset);
        } catch (UnsupportedEncodingException e) {
            return new String(data, pos, end - pos);
        }
    }

    /** A little-endian signed int of len (up to 4) bytes. */
    public static int to_int(byte[] data, int pos, int len) {
        return (int) to_number(data, pos, len);
    }

    /** A little-endian unsigned number of len (up to 4) bytes. */
    public static long to_number(byte[] data, int pos, int len) {
        long value = 0;
        for (int i = len - 1; i >= 0; i--) {
            value = (value << 8) | (data[pos + i] & 0xff);
        }
        return value;
    }

    public static String long2ip(long ip) {
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }

    public static long ip2long(String ip) {
        String[] octets = ip.split("\\.");
        long value = 0;
        for (int i = octets.length - 1; i >= 0; i--) {
            value = (value << 8) | (Long.parseLong(octets[i].trim()) & 0xff);
        }
        return value;
    }
}
