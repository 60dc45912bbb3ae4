/*
 * Static entry point that returns FPAPI's shared instance through FPAPI.get().
 */
package com.melrania;

/**
 * Entry point games use to reach the SDK.
 */
public class Fingerprint
{
    public static FPAPI GetAPI()
    {
        return FPAPI.get();
    }
}
