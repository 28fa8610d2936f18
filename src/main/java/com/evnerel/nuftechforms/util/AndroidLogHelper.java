/*
 * Logging calls taking a category and message; both bodies are empty.
 */
package com.evnerel.nuftechforms.util;

public class AndroidLogHelper
{
    public static void d(String category, String message)
    {
    }

    public static void d(String category, String message, Exception ex)
    {
    }
}
