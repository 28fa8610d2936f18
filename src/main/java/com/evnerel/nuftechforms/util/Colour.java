/*
 * Holds red, green and blue integers fixed at construction and read through R(), G() and B(), with
 * no range check.
 */
package com.evnerel.nuftechforms.util;

public class Colour
{
    private int rVal;
    private int gVal;
    private int bVal;

    public Colour(int r, int g, int b)
    {
        rVal = r;
        gVal = g;
        bVal = b;
    }

    public int R()
    {
        return rVal;
    }

    public int G()
    {
        return gVal;
    }

    public int B()
    {
        return bVal;
    }
}
