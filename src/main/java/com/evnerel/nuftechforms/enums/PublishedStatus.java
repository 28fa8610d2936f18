/*
 * Fixed set of ten states; declaration order sets their ordinals.
 */
package com.evnerel.nuftechforms.enums;

public enum PublishedStatus {
    DRAFT,
    DELETED,
    PUBLISHED,
    INPROGRESS,
    DISCARDED,
    PENDING,
    SUBMITTED,
    COMPLETED,
    ASSIGNED,
    PRESUBMIT

}
