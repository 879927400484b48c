/**
 * Career constants: the par score of each level and the total-score limits that add cars and power to the train.
 */
public final class Config {
    public static int[][] parScores = new int[9][11];
    public static int[] scoreRankLimits = { 5000, 20000 };
    public static int[] moveRankLimits = { 3000, 10000, 30000 };

    static {
        for (int r = 0; r != 9; ++r)
            for (int c = 0; c != 11; ++c)
                parScores[r][c] = 200 + 50 * r + 10 * c;
    }
}
