/*
 * Converts hex colour strings, with or without a leading '#', into a packed int or into a Colour
 * with red, green and blue parts. It also picks black or white text for a background colour by
 * that colour's perceived brightness.
 */
package com.evnerel.nuftechforms.util;

import org.apache.commons.lang3.StringUtils;

public class ColourUtil {
    private static final String ERROR = "ff0000";
    private static final String RUGGED_GREEN = "#4CAF50";
    private static final String BLACK = "000000";
    private static final String WHITE = "ffffff";

    /**
     * Input that can't be parsed falls back to the ERROR red, 0xff0000.
     */
    public static int convertHexColourToInt(String s) {
        s = stripHash(s);
        try {
            return Integer.parseInt(s, 16);
        }catch(NumberFormatException e) {
            return Integer.parseInt(ERROR, 16);
        }
    }

    /**
     * The input must not be null, since startsWith is called on it directly.
     */
    public static String stripHash(String s) {
        if(s.startsWith("#")) {
            s = s.substring(1);
        }
        return s;
    }

    public static com.evnerel.nuftechforms.util.Colour hex2Rgb(String colorStr) {
        // Blank input, or input shorter than six characters, becomes white, so '#fff' gives 255,
        // 255, 255.
        colorStr = stripHash(StringUtils.isBlank(colorStr) || colorStr.length() < 6 ? WHITE : colorStr);
        return new com.evnerel.nuftechforms.util.Colour(
                Integer.valueOf(colorStr.substring(0, 2), 16),
                Integer.valueOf(colorStr.substring(2, 4), 16),
                Integer.valueOf(colorStr.substring(4, 6), 16));
    }

    public static String getContrastingTextColour(String input) {
        return isLightColour(hex2Rgb(input)) ? BLACK : WHITE;
    }

    // weighted perceived brightness of the colour
    private static boolean isLightColour(com.evnerel.nuftechforms.util.Colour colour) {
        // White gives sqrt(65025 × 1.0) = 255, which counts as light and gets black text; pure
        // blue gives sqrt(65025 × .114) ≈ 86, which counts as dark and gets white text.
        double brightness = Math.sqrt(
                colour.R() * colour.R() * .299 +
                        colour.G() * colour.G() * .587 +
                        colour.B() * colour.B() * .114);

        return brightness > 127.5;
    }

    public static String getColour(String input){
        return RUGGED_GREEN;
    }
}
