package com.lorrolio.apps.igub2.utils;

public class VersionHelper {

    /**
     * Compares dotted versions part by part as numbers: -1 if a is older than b, 0 if equal, 1 if
     * newer. Missing parts count as 0 ("1.0" equals "1.0.0"); a part's non-digit tail is ignored.
     */
    public static int compare(String a, String b) {
        String[] pa = a == null ? new String[0] : a.trim().split("\\.");
        String[] pb = b == null ? new String[0] : b.trim().split("\\.");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            long va = i < pa.length ? part(pa[i]) : 0;
            long vb = i < pb.length ? part(pb[i]) : 0;
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

    private static long part(String s) {
        int end = 0;
        while (end < s.length() && end < 18 && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(s.substring(0, end));
    }
}
