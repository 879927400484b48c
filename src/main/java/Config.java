/**
 * Career constants: the par score of each level (5 stars) and the total-score limits that add cars and power to the
 * train. Calibrated with a headless ride simulation: par is 85% of the best ride found with the power a player who
 * earns 3 stars everywhere has at that level (2 riders in rows 0-1, 4 in rows 2-3, 6 in rows 4-5, 8 after); the
 * limits are 60% of the par totals of the rows before.
 */
public final class Config {
    /**
     * Indexed [row][col] for level 11 * row + col: 9 rows of 11 levels. Par means 5 stars. Row 0,
     * column 0 is level 0 with par 30.
     */
    public static int[][] parScores = {
        { 30, 205, 155, 260, 140, 245, 200, 350, 315, 255, 235 },
        { 200, 230, 335, 350, 385, 105, 275, 290, 370, 440, 420 },
        { 550, 400, 675, 510, 700, 325, 865, 925, 615, 840, 1185 },
        { 1275, 655, 1015, 635, 1110, 440, 1040, 1030, 965, 1430, 1330 },
        { 1000, 1180, 755, 1790, 2205, 1730, 1540, 1945, 1545, 3630, 2145 },
        { 1920, 1935, 1670, 1965, 3300, 2930, 3495, 3430, 2455, 3125, 2690 },
        { 930, 2275, 2880, 2855, 1645, 3400, 4525, 2380, 3080, 2845, 2970 },
        { 3595, 2800, 1465, 2740, 5280, 4800, 4770, 2975, 4470, 5695, 3790 },
        { 3765, 3485, 3595, 2860, 4600, 5045, 5580, 3875, 6120, 8030, 5865 } };
    /** Total of best scores for a 3rd car (rows 0-2 done) and a 4th car (rows 0-5). */
    public static int[] scoreRankLimits = { 8000, 43500 };
    /**
     * Total of best scores for 4, 6 and 8 riders (rows 0-1, 0-3 and 0-5 done). Keep [1] >= scoreRankLimits[0] and
     * [2] >= scoreRankLimits[1]: at most 2 riders a car (RaceView draws enginePower / 2 cars' riders).
     */
    public static int[] moveRankLimits = { 3500, 14500, 43500 };
}
