package com.syrevio.core;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File name sorting helpers for EssexListView
 *
 */
public class EssexFileSorter {

    /**
     * Natural order as Windows Explorer shows names: case-insensitive,
     * runs of digits compared by their value (file2 before file10)
     */
    public static class WindowsExplorerComparator implements Comparator<String> {
        private static final Pattern CHUNK = Pattern.compile("\\d+|\\D+");

        @Override
        public int compare(String name1, String name2) {
            Matcher chunks1 = CHUNK.matcher(name1);
            Matcher chunks2 = CHUNK.matcher(name2);
            boolean more1, more2;
            // Non-short-circuit & so both matchers advance every round; with && the second find
            // would be skipped once name1 runs out, and more2 would not be definitely assigned.
            while ((more1 = chunks1.find()) & (more2 = chunks2.find())) {
                String chunk1 = chunks1.group();
                String chunk2 = chunks2.group();
                int result;
                if (Character.isDigit(chunk1.charAt(0)) && Character.isDigit(chunk2.charAt(0))) {
                    // BigInteger keeps digit runs longer than a long from overflowing; "007" and
                    // "7" compare equal here.
                    result = new BigInteger(chunk1).compareTo(new BigInteger(chunk2));
                } else {
                    result = chunk1.compareToIgnoreCase(chunk2);
                }
                if (result != 0) {
                    return result;
                }
            }
            // the name with chunks left after the shared ones goes last
            if (more1 != more2) {
                return more1 ? 1 : -1;
            }
            // same chunks by value (padding or case differs): shorter first, then by characters
            int result = Integer.compare(name1.length(), name2.length());
            // file2 against file02: the chunks are equal by value, so the shorter name, file2,
            // goes first.
            return result != 0 ? result : name1.compareTo(name2);
        }
    }
}
