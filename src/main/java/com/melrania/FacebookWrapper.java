package com.melrania;

/**
 * Placeholder for the Facebook integration, which this build leaves out (Helper's facebook calls
 * do nothing).
 */
public class FacebookWrapper
{
}
