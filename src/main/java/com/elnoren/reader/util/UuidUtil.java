/*
 * Returns a new random version 4 UUID in its string form.
 */
package com.elnoren.reader.util;

import java.util.UUID;

public class UuidUtil {

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }
}
