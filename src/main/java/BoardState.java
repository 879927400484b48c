import javax.microedition.lcdui.Graphics;

/**
 * SKELETON (to be implemented): the level controller.
 */
public final class BoardState {
    public static RaceView pager;
    public static RaceView helpPanel;
    public static RaceCar playerCar;
    public static int[] rankOrder = new int[0];
    public static int spinFrame;
    public static int boardMode;
    public static boolean forceAdvance;
    public static boolean showCard, showPrompt;
    public static int lastLine;
    public static boolean active;
    public static Sprite goldMedal, silverMedal, bronzeMedal;
    public static int topSpeed, maxTension, maxDistance;
    public static int bestScore, bestStars, bestMoves;
    public static int elapsedTime, totalCount, rowCount, savedCount, selectedTile, selectedRow;
    public static byte[] unlockStates = new byte[11];

    public static void init() {
    }

    public static void open(int level, int step, int cars, int power, boolean demo) {
    }

    public static void prepareLevel() {
    }

    public static int update(int ms) {
        return 0;
    }

    public static void paint(Graphics g) {
    }

    public static void paintBackground(Graphics g) {
    }

    public static void paintBoard(Graphics g) {
    }

    public static void advanceTimer(int ms) {
    }

    public static void onKey(int ms) {
    }

    public static int getScore() {
        return 0;
    }

    public static int getMoves() {
        return 0;
    }

    public static void setInputLocked(boolean locked) {
    }

    public static boolean isComplete() {
        return false;
    }

    public static boolean hasBonus() {
        return false;
    }

    public static boolean isTimeout() {
        return false;
    }

    public static void markCellDone(int level) {
    }

    public static boolean isCellCleared(int level) {
        return false;
    }

    public static void resetBoard() {
    }

    public static void clearSelection() {
    }

    public static void clearHighlight() {
    }

    public static void flush() {
    }

    public static void pollInput() {
    }

    public static boolean isAccelerating() {
        return false;
    }

    public static boolean isBraking() {
        return false;
    }

    public static boolean isPlayerAccelerating() {
        return false;
    }

    public static boolean isPlayerBraking() {
        return false;
    }

    public static void tick(int ms) {
    }
}
