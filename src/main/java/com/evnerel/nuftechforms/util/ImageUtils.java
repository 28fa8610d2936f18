/*
 * Helpers for image path strings, where several paths are stored as one value joined by ";".
 * combinePaths and getPathsString build such strings, while splitPathString and getImagePaths take
 * them apart. isImagePath tests a path's extension against SUPPORTED_IMAGE_EXTENSIONS, ignoring
 * case.
 */
package com.evnerel.nuftechforms.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ImageUtils {
    //--------------------------------------------------------------------------
    // Set of supported image extensions
    public static final String[] SUPPORTED_IMAGE_EXTENSIONS = new String[]{"JPG", "JPEG", "PNG", "BMP"};
    /**
     * This is the default separator for every join and split here, and hasMultipleImages tests
     * only for it.
     */
    public static final String pathSeperator = ";";

    //--------------------------------------------------------------------------
    // method to take list and get string out of it
    public static String getPathsString(List<String> paths, String separator) {
        // An empty or null separator falls back to ";"; e.g. ["a","b"] with "," gives "a,b", and a
        // null list gives "".
        if (StringUtils.isEmpty(separator))
            separator = pathSeperator;
        String pathsString = "";
        if (paths != null) {
            // The counter starts at -1, so the separator goes before every path except the first.
            int pathsCount = -1;
            for (String path : paths) {
                pathsCount++;
                if (pathsCount > 0)
                    pathsString += separator;
                pathsString += path;
            }
        }
        return pathsString;
    }

    //--------------------------------------------------------------------------
    public static Boolean hasMultipleImages(String imagePaths) {
        if (StringUtils.isBlank(imagePaths))
            return false;
        else
            return imagePaths.contains(pathSeperator);
    }

    //--------------------------------------------------------------------------
    public static List<String> splitPathString(String pathString) {
        return splitPathString(pathString, pathSeperator);
    }

    public static List<String> splitPathString(String pathString, String separator) {
        if (StringUtils.isEmpty(separator))
            separator = pathSeperator;
        List<String> paths = new ArrayList<String>();
        // if pathstring is not blank, rip apart
        if (!StringUtils.isBlank(pathString)) {
            // String.split treats the separator as a regular expression and drops trailing empty
            // pieces, so "a; b;" gives ["a","b"] after trimming.
            String[] rawPaths = pathString.split(separator);
            for (int i = 0; i < rawPaths.length; i++)
                paths.add(rawPaths[i].trim());
        }

        return paths;
    }

    //--------------------------------------------------------------------------
    public static String combinePaths(List<String> paths) {
        StringBuilder allPaths = new StringBuilder();
        for (String imagePath : paths) {
            // The separator is added only once the builder holds text, so an empty first path is
            // absorbed: ["","b"] gives "b".
            if (allPaths.length() > 0)
                allPaths.append(pathSeperator);
            allPaths.append(imagePath);
        }
        return allPaths.toString();
    }

    //--------------------------------------------------------------------------
    // Return true if image has a recognised file extension
    public static Boolean isImagePath(String path) {
        if (StringUtils.isBlank(path))
            return false;
        try {
            // With no dot, lastIndexOf gives -1 and the whole string becomes the extension. For a
            // joined value only the last path's extension counts, so "a.png;b.jpg" passes as
            // "JPG".
            String extension = path.substring(path.lastIndexOf(".")+1).toUpperCase();
            return Arrays.asList(SUPPORTED_IMAGE_EXTENSIONS).contains(extension);
        } catch (StringIndexOutOfBoundsException e) {
            return false;
        } catch (NullPointerException e) {
            return false;
        }
    }

    //--------------------------------------------------------------------------
    public static List<String> getImagePaths(String value) {
        List<String> imagePaths = new ArrayList<>();
        // "x.jpg;y.png" splits into two paths, "x.jpg" becomes a one-item list, and "notes.txt"
        // gives an empty list.
        if (ImageUtils.isImagePath(value)) {
            if (ImageUtils.hasMultipleImages(value)) {
                // Multiple images stored in value string. Use split method to load list.
                imagePaths = ImageUtils.splitPathString(value);
            } else {
                // Single image.
                imagePaths.add(value);
            }
        }
        LogHelper.logDebug(imagePaths.toString());
        return imagePaths;
    }

    //--------------------------------------------------------------------------
    public static String StripHeaderPosition(String mainHeader) {
        // Drops everything up to the first "::", so "2::Title::A" gives "Title::A", and a blank
        // header gives "".
        if (StringUtils.isBlank(mainHeader))
            return "";
        else if (mainHeader.contains("::"))
            return mainHeader.split("::", 2)[1];
        else
            return mainHeader;
    }

    //--------------------------------------------------------------------------
    public static Boolean isRemotePath(String imagePathString) {
        // This is a case-sensitive prefix test, so "https" also matches; a null argument throws
        // NullPointerException.
        return imagePathString.startsWith("http");
    }
}
