import javax.microedition.lcdui.Graphics;

/**
 * The level controller: loads a ride (track, trains, view), drives it frame by frame, reads the player's input
 * (or the demo autopilot), records the ride as a ghost for later rivals, keeps the ride and lifetime statistics and
 * the unlock states, and paints the ride or the animated backdrop behind the menus.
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
    public static int bestTopSpeed, bestTension, bestDistance;
    public static int playTime, distanceRidden, rowCount, savedCount, selectedTile, selectedRow;
    public static byte[] unlockStates = new byte[11];

    // Demo autopilot: look this far ahead (Q12 px) for descents steeper than DROP degrees; brake above SAFE speed
    private static final int LOOK = 120 << 12;
    private static final int DROP = 20;
    private static final int SAFE = 12288;
    // A stalled train: no progress of STALL_DISTANCE for STALL_TIME ms
    private static final int STALL_DISTANCE = 8 << 12;
    private static final int STALL_TIME = 5000;
    // Ghost recordings: 2 bits (accelerate, brake) per 20 ms step, 4 steps a byte
    private static final int MAX_RECORD = 4096;

    private static RaceView view;
    static RaceCar rivalCar;
    private static int level;
    private static int cars;
    private static int power;
    private static boolean demo;
    private static boolean inputLocked;
    private static boolean accelerating, braking;
    private static boolean rivalAccelerating, rivalBraking;
    private static boolean ready;
    private static boolean finishReported, failed;
    private static int clock;
    private static int stallX, stallTime;
    private static byte[] record = new byte[256];
    private static int recordSteps;
    private static boolean recording;
    // Ghosts of the career (0..98) and of the multiplayer turns (99 + level), so that neither replaces the other's
    private static byte[][] ghosts = new byte[2 * 99][];
    private static int[] ghostSteps = new int[2 * 99];
    private static byte[] replay;
    private static int replaySteps, replayStep;

    /** One-time set-up: the tier icons and the unlock states (row 0 is open from the start). */
    public static void init() {
        bronzeMedal = new Sprite(ImageStore.load(131136, true), false);
        silverMedal = new Sprite(ImageStore.load(131137, true), false);
        goldMedal = new Sprite(ImageStore.load(131135, true), false);
        if (unlockStates[0] == 0)
            unlockStates[0] = 2;
    }

    /** Loading step 0..11 of ride level (11 * row + col) with cars cars and power riders; demo for the attract ride. */
    public static void open(int level, int step, int cars, int power, boolean demo) {
        switch (step) {
            case 0:
                ready = false;
                BoardState.level = level;
                BoardState.cars = cars;
                BoardState.power = power;
                BoardState.demo = demo;
                // level is 11 * row + col: level 25 is row 2, column 3.
                GameFlow.lastRow = level / 11;
                GameFlow.lastCol = level % 11;
                TrackLoader.loadTrack(level);
                int markerCount = TrackLoader.markers[1].length;
                rankOrder = new int[markerCount + 1];
                System.arraycopy(TrackLoader.markers[1], 0, rankOrder, 0, markerCount);
                // One entry after the track's markers, at 14 points before the last track point.
                rankOrder[markerCount] = TrackLoader.pointCount - 14;
                // The demo uses mode 2; level 0, or any level before milestone 2 is reached, uses
                // mode 1. A null milestone array counts as not reached.
                if (demo)
                    boardMode = 2;
                else if (level == 0 || GameFlow.milestoneReached == null || !GameFlow.milestoneReached[2])
                    boardMode = 1;
                else
                    boardMode = 0;
                break;
            case 1:
                buildTrains();
                break;
            case 2:
                view = new RaceView();
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                view.loadSprites(step - 3, demo);
                break;
            case 8:
                view.setRaceStates(playerCar, rivalCar);
                // Both names refer to the same view once the sprites are loaded.
                pager = helpPanel = view;
                // Until this step, update() and paint() only advance and draw the backdrop.
                ready = true;
                break;
            case 9:
                pager.resetSprites();
                break;
            case 10:
                resetRide();
                break;
            default:
                break;
        }
    }

    /**
     * Starts the ride afresh at the track start: entering the ride screen (not when resuming), after a multiplayer
     * turn and for "Restart" from the pause menu.
     */
    public static void resetBoard() {
        // Does nothing before any track and view have been loaded.
        if (TrackLoader.xs == null || view == null)
            return;
        buildTrains();
        view.setRaceStates(playerCar, rivalCar);
        resetRide();
    }

    /** The human train and, when a rival card is shown and a ghost exists, the ghost train. */
    private static void buildTrains() {
        playerCar = new RaceCar(cars, power, 0, false);
        rivalCar = null;
        replay = null;
        // A ghost rival needs a real ride, a shown card and a stored ghost. In modes above 1 it
        // also needs more than one level played.
        if (!demo && showCard && hasGhost(level) && (GameFlow.gameMode <= 1 || GameFlow.levelsPlayed > 1)) {
            rivalCar = new RaceCar(cars, power, 0, true);
            replay = ghosts[slot(level)];
            replaySteps = ghostSteps[slot(level)];
        }
        // Reset even without a ghost, so that a later replay starts at its first step.
        replayStep = 0;
    }

    private static void resetRide() {
        topSpeed = maxTension = maxDistance = 0;
        inputLocked = false;
        accelerating = braking = rivalAccelerating = rivalBraking = false;
        finishReported = failed = false;
        // The stall anchor starts where the train starts.
        stallX = playerCar.xPos[0];
        stallTime = 0;
        recordSteps = 0;
        // The demo ride is never recorded, so it can never become a ghost.
        recording = !demo;
        view.bestPosition = -1;
        view.positionChanged = false;
        view.clearEffects();
    }

    /**
     * One frame: moves the train(s) and the view. Returns 0 while the ride runs, 1 once when the train has finished and
     * stopped (the demo keeps returning 1), 2 from when the fallen or crashed train is out of the race.
     */
    public static int update(int ms) {
        advanceClock(ms);
        // While loading, only the backdrop moves, and the ride reports "running".
        if (!ready || TrackLoader.xs == null) {
            if (pager != null)
                pager.advanceFrame(ms);
            return 0;
        }
        // Caps the step at 250 ms, so one late frame cannot move the train an unbounded distance.
        if (ms > 250)
            ms = 250;
        // The airtime best of the cursor's cell is saved before the move, so the demo can put it
        // back afterwards.
        int[] airtime = GameFlow.bestAirtimes[GameFlow.cursorRow];
        int savedAirtime = airtime[GameFlow.cursorCol];
        playerCar.update(ms);
        if (demo)
            airtime[GameFlow.cursorCol] = savedAirtime; // the demo ride sets no record
        if (rivalCar != null)
            rivalCar.update(ms);
        pager.updateLasers(ms);
        if (!demo)
            pager.updateHud(ms);
        pager.resetCamera(true);
        pager.moveCamera(ms);
        // A failed ride keeps returning 2 on every later frame.
        if (failed)
            return 2;
        // After the finish, a real ride returns 0 (the 1 is given once), while the demo keeps
        // returning 1.
        if (finishReported)
            return demo ? 1 : 0;
        if (playerCar.isFinished()) {
            // The finish is reported only once the train has come to a stop.
            if (playerCar.speed != 0)
                return 0;
            finishReported = true;
            endRide();
            if (!demo)
                pager.startShake(0);
            return 1;
        }
        if (playerCar.isActive() && playerCar.isOutOfRace()) {
            failed = true;
            endRide();
            return 2;
        }
        return 0;
    }

    /** The ride is over: stop recording and add the distance ridden. */
    private static void endRide() {
        recording = false;
        if (!demo) {
            // Distance counts from track point 8 and is scaled by SCALE. A non-positive distance
            // adds nothing.
            int ridden = playerCar.xPos[0] - TrackLoader.xs[8];
            if (ridden > 0)
                distanceRidden += FixedMath.mul(ridden, TrackLoader.SCALE);
        }
    }

    private static void advanceClock(int ms) {
        // The clock is kept to 24 bits, so it never goes negative. spinFrame steps 0..3 every 150
        // ms: clock 450 gives 3, clock 600 gives 0.
        clock = (clock + ms) & 0xFFFFFF;
        spinFrame = clock / 150 & 3;
    }

    /** The ride with its HUD (the demo has no HUD). */
    public static void paint(Graphics g) {
        if (!ready || TrackLoader.xs == null) {
            paintBackground(g);
            return;
        }
        pager.render(g);
        if (!demo) {
            // Trail layer 2 while the train falls or crashes, 1 otherwise.
            pager.drawTrailLayer(g, playerCar.isActive() ? 2 : 1);
            pager.drawHud(g);
        }
    }

    /** The animated backdrop (sky and scenery of the last ride) behind the board. */
    public static void paintBackground(Graphics g) {
        if (pager == null) {
            g.setColor(0);
            // Before any ride view exists, the whole 240x320 screen is black.
            g.fillRect(0, 0, 240, 320);
            return;
        }
        pager.drawBackground(g);
    }

    /** Keeps the backdrop moving while no ride runs. */
    public static void advanceTimer(int ms) {
        advanceClock(ms);
        if (pager != null)
            pager.advanceFrame(ms);
    }

    public static int getScore() {
        return playerCar == null ? 0 : playerCar.targetSpeed;
    }

    /** The ride's top speed (RaceCar speed units). */
    public static int getTopSpeed() {
        return topSpeed;
    }

    public static void setInputLocked(boolean locked) {
        inputLocked = locked;
    }

    /** The train is falling or has crashed. */
    public static boolean isCrashing() {
        return playerCar != null && playerCar.isActive();
    }

    /** A combo multiplier is running. */
    public static boolean hasBonus() {
        return playerCar != null && playerCar.getMultiplier() > 1;
    }

    /** The running train has made no progress for a while. */
    public static boolean isStalled() {
        // A finished or crashing train is never called stalled.
        return playerCar != null && stallTime >= STALL_TIME && !playerCar.isFinished() && !playerCar.isActive();
    }

    /** The ride just played becomes the ghost (rival) of level (of the career or, in multiplayer, of the turns). */
    public static void keepGhost(int level) {
        // Levels outside 0..98, or an empty recording, keep the previous ghost.
        if (level < 0 || level >= 99 || recordSteps == 0)
            return;
        // Four steps per byte, rounded up: 10 steps take 3 bytes.
        byte[] ghost = new byte[(recordSteps + 3) >> 2];
        System.arraycopy(record, 0, ghost, 0, ghost.length);
        ghosts[slot(level)] = ghost;
        ghostSteps[slot(level)] = recordSteps;
    }

    /** A ghost exists for level (in the career, or in multiplayer). */
    public static boolean hasGhost(int level) {
        return level >= 0 && level < 99 && ghosts[slot(level)] != null;
    }

    private static int slot(int level) {
        // Modes above 1 use slots 99..197, so career ghosts in 0..98 survive multiplayer.
        return GameFlow.gameMode > 1 ? 99 + level : level;
    }

    /** Drops the held input and the stall timer (entering the demo and the summary). */
    public static void clearInput() {
        accelerating = braking = false;
        stallTime = 0;
    }

    /** Stops the scrolling hint. */
    public static void stopHint() {
        RaceView.countdown = 0;
    }

    /** Marks newly reached unlocks as pending notices (0 -> 1); row 0 is open without a notice. */
    public static void updateUnlocks() {
        if (unlockStates[0] == 0)
            unlockStates[0] = 2;
        // Row r (1..8) gets a pending notice when the last cell (column 10) of row r-1 is
        // completed. Only a 0 becomes 1, so a notice already seen (2) stays.
        if (GridGame.completedCells != null)
            for (int row = 1; row != 9; ++row)
                if (GridGame.completedCells[row - 1][10] != 0 && unlockStates[row] == 0)
                    unlockStates[row] = 1;
        int total = GameFlow.sumBestScores();
        // Entries 9 and 10 unlock on the total of best scores, at the two scoreRankLimits.
        for (int i = 0; i != 2; ++i)
            if (total >= Config.scoreRankLimits[i] && unlockStates[9 + i] == 0)
                unlockStates[9 + i] = 1;
    }

    /** Samples the input for one 20 ms step of the human train (or the autopilot) and records it. */
    public static void pollInput() {
        // A finished train is made to brake.
        if (playerCar.isFinished()) {
            accelerating = false;
            braking = true;
        } else if (demo) {
            autopilot();
        } else {
            accelerating = !inputLocked && GameFlow.buttonAHeld;
            braking = !inputLocked && GameFlow.buttonBHeld;
        }
        // At most MAX_RECORD * 4 = 16384 steps (327.68 s at 20 ms); later steps are not recorded.
        if (recording && recordSteps < MAX_RECORD * 4) {
            int at = recordSteps >> 2;
            // The buffer doubles from 256 bytes and stops at exactly MAX_RECORD bytes, because of
            // the step cap.
            if (at == record.length) {
                byte[] more = new byte[record.length * 2];
                System.arraycopy(record, 0, more, 0, record.length);
                record = more;
            }
            int shift = (recordSteps & 3) << 1;
            // The two bits are cleared before being set, because the buffer is reused from earlier
            // rides. Step 5 goes to byte 1, bits 2-3.
            record[at] = (byte) (record[at] & ~(3 << shift) | ((accelerating ? 1 : 0) | (braking ? 2 : 0)) << shift);
            ++recordSteps;
        }
    }

    /** Accelerates, except towards a steep descent at speed; always at full speed towards a gap. */
    private static void autopilot() {
        int x = playerCar.xPos[0];
        boolean steep = false;
        // Scans the track points after the train's segment that lie less than LOOK ahead.
        for (int i = playerCar.segmentIndex[0] + 1; i < TrackLoader.pointCount && TrackLoader.xs[i] - x < LOOK; ++i) {
            // A gap ends the scan and cancels any descent seen before it, so the train runs at
            // full speed into the jump.
            if (TrackLoader.isGap(i)) {
                steep = false;
                break;
            }
            if (TrackLoader.headings[i] < -DROP)
                steep = true;
        }
        // Brakes only for a descent found within range, and only above SAFE speed.
        braking = steep && playerCar.speed > SAFE;
        accelerating = !braking;
    }

    public static boolean isAccelerating() {
        return accelerating;
    }

    public static boolean isBraking() {
        return braking;
    }

    /** The ghost's input for its next step (it brakes once its recording ends or it has finished). */
    public static boolean isGhostAccelerating() {
        // The ghost brakes when there is no replay, when its recording has run out, or when it has
        // finished.
        if (replay == null || replayStep >= replaySteps || rivalCar == null || rivalCar.isFinished()) {
            rivalAccelerating = false;
            rivalBraking = true;
        } else {
            // Only the low two bits are read, so the sign extension of the byte does not matter.
            int bits = replay[replayStep >> 2] >> ((replayStep & 3) << 1);
            rivalAccelerating = (bits & 1) != 0;
            rivalBraking = (bits & 2) != 0;
        }
        // The step advances on every call, so isGhostBraking() must be read after this call for
        // the same step.
        ++replayStep;
        return rivalAccelerating;
    }

    public static boolean isGhostBraking() {
        return rivalBraking;
    }

    /** Single player: 20 ms of the human train's ride (stall detection). */
    public static void tick(int ms) {
        int x = playerCar.xPos[0];
        // Progress of more than STALL_DISTANCE, a finish or a crash restarts the stall timer.
        if (x - stallX > STALL_DISTANCE || playerCar.isFinished() || playerCar.isActive()) {
            stallX = x;
            stallTime = 0;
        } else {
            stallTime += ms;
        }
    }
}
