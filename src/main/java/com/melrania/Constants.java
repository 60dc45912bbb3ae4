/*
 * Holds the content root shared across the SDK.
 */
package com.melrania;

public class Constants
{
    /**
     * The root of the SDK's content, "content://" + the package name; Config.init sets it.
     */
    public static String MAGIC_URL = null;
}
