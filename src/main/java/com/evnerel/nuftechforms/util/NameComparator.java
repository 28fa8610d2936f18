/*
 * Orders form index entries by name with String.compareTo, which is case-sensitive, so "Zeta"
 * sorts before "alpha".
 */
package com.evnerel.nuftechforms.util;

import com.evnerel.nuftechforms.model.forms.interfaces.IFormIndex;

import java.util.Comparator;

public class NameComparator implements Comparator<IFormIndex> {

    @Override
    public int compare(IFormIndex o1, IFormIndex o2) {
        return o1.getName().compareTo(o2.getName());
    }
}
