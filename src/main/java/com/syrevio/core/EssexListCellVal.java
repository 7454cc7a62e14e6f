/*
 * Wraps a File for list display: toString shows the bare name while getFullName keeps the path.
 */
package com.syrevio.core;

import java.io.File;

/**
 * ListCellVal class for using inside EssexListView class
 *
 */
public class EssexListCellVal implements Comparable<EssexListCellVal> {

    private String
            fullName
            ,shortName
            ;

    public EssexListCellVal( File file ) {
        this.fullName = file.toString();
        this.shortName = file.getName();
    }

    public String getFullName() {
        return fullName;
    }

    @Override
    public String toString() {
        return shortName;
    }

    @Override
    public int compareTo(EssexListCellVal comparable) {
        // Case-insensitive name order, so "b.txt" sorts after "A.txt", and same-named files from
        // different folders compare equal.
        return shortName.compareToIgnoreCase( comparable.toString() );
    }
}
