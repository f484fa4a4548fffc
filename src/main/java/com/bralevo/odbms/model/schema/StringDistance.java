package com.bralevo.odbms.model.schema;

/**
 * Computes a distance between two strings as the cost of the cheapest path
 * through a table of per-character mismatch costs, from the first characters
 * to the last characters of both strings.
 */
final class StringDistance {

    private StringDistance() {
    } // not instantiable

    /**
     * Uses case-insensitive comparison with a cost of 0 for equal characters and 1 otherwise. Both
     * strings must be non-null and non-empty, since the result is read at length - 1. For example,
     * "cat" vs "cut" gives 1: the path runs diagonally through c=c (0), a/u (1), t=t (0).
     */
    public static int compute(String s1, String s2) {
        return compute(s1, s2, true, true);
    }

    private static int compute(String s1, String s2, boolean ignorecase, boolean binary) {
        int[][] table = populate(s1, s2, ignorecase, binary);
        // Cells are filled row by row, so the left, upper and diagonal neighbours already hold
        // accumulated costs. Row 0 and column 0 were accumulated in populate.
        for (int i = 1; i < s1.length(); ++i) {
            for (int j = 1; j < s2.length(); ++j) {
                Point p = minimum(i, j, table);
                table[i][j] += table[p.x][p.y];
            }
        }
        return table[s1.length() - 1][s2.length() - 1];
    }

    // fill in the table.
    private static int[][] populate(String s1, String s2, boolean ignorecase, boolean binary) {
        int[][] table = new int[s1.length()][];
        for (int i = 0; i < s1.length(); ++i) {
            table[i] = new int[s2.length()];
            char ch1 = (ignorecase) ? Character.toLowerCase(s1.charAt(i)) : s1.charAt(i);
            for (int j = 0; j < s2.length(); ++j) {
                char ch2 = (ignorecase) ? Character.toLowerCase(s2.charAt(j)) : s2.charAt(j);
                if (binary) {
                    table[i][j] = (ch1 == ch2) ? 0 : 1;
                }
                else {
                    // Non-binary cost is the distance between character codes, e.g. 'a' vs 'c'
                    // costs 2.
                    table[i][j] = Math.abs(ch1 - ch2);
                }
            }
        }
        // accumulate the costs along the first row/column
        for (int i = 1; i < s1.length(); ++i) { // increment through rows
            table[i][0] += table[i - 1][0];
        }
        for (int j = 1; j < s2.length(); ++j) { // increment through columns
            table[0][j] += table[0][j - 1];
        }
        return table;
    }

    // return the point corresponding to the minimum cost of the three preceding neighbours.
    private static Point minimum(int i, int j, int[][] table) {
        Point p = new Point(i - 1, j - 1);
        // Comparisons are strict, so on a tie the diagonal wins first, then the left cell, then
        // the upper cell.
        if (table[p.x][p.y] > table[i][j - 1]) {
            p.x = i;
        }
        if (table[p.x][p.y] > table[i - 1][j]) {
            p.x = i - 1;
            p.y = j;
        }
        return p;
    }

    /**
     * Mutable cell reference: x is the row (index into s1), y is the column (index into s2).
     */
    private static final class Point {

        public int x;
        public int y;

        public Point(int x_init, int y_init) {
            x = x_init;
            y = y_init;
        }
    }
}
