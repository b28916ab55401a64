package mp3tag.utils;

/**
 * How alike two strings are, from their edit distance.
 */
public class StringSimilarity {

    /**
     * @return 1 for equal strings (ignoring case), down to 0 for strings with nothing in common
     */
    public static double similarity(String s1, String s2) {
        String longer = s1.toLowerCase();
        String shorter = s2.toLowerCase();
        // The result is divided by the longer length, so it stays within 0 to 1.
        if (longer.length() < shorter.length()) {
            longer = shorter;
            shorter = s1.toLowerCase();
        }
        // Two empty strings count as equal, which also avoids dividing by zero.
        if (longer.isEmpty()) {
            return 1.0;
        }
        // E.g. "kitten" and "Sitting": length 7, distance 3, giving (7 - 3) / 7 ≈ 0.57.
        return (longer.length() - editDistance(longer, shorter)) / (double) longer.length();
    }

    /**
     * Levenshtein distance: the fewest insertions, deletions and replacements that turn one string
     * into the other.
     */
    private static int editDistance(String s1, String s2) {
        // Keeps one row of the table. diagonal holds the previous row's value at j - 1 before it
        // is overwritten.
        int[] costs = new int[s2.length() + 1];
        for (int j = 0; j <= s2.length(); j++) {
            costs[j] = j;
        }
        for (int i = 1; i <= s1.length(); i++) {
            int diagonal = costs[0];
            costs[0] = i;
            for (int j = 1; j <= s2.length(); j++) {
                int above = costs[j];
                costs[j] = Math.min(Math.min(costs[j] + 1, costs[j - 1] + 1),
                        diagonal + (s1.charAt(i - 1) == s2.charAt(j - 1) ? 0 : 1));
                diagonal = above;
            }
        }
        return costs[s2.length()];
    }
}
