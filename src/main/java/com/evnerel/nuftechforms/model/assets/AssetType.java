/*
 * Kinds of asset; UNKNOWN is the fallback when a stored name doesn't match.
 */
package com.evnerel.nuftechforms.model.assets;

public enum AssetType {
    UNKNOWN,
    SIGNATURE,
    PHOTO,
    IMAGE,
    DOCUMENT
}
