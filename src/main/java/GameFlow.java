/*
 * Runs the game's screen flow from static state: the current screen id routes each key event,
 * per-frame tick and paint call to BoardState, GridGame, TitleScreen or ScreenManager. Keys become
 * bits in a shared flag word that tick reads and turns into result codes for the caller. The same
 * class keeps per-cell progress for a 9 by 11 grid (best score, top speed, airtime, attempts,
 * stars, unlock flag), updates it when a level ends, and writes and reads it in one fixed order
 * under the record "c". A modal dialog layer takes all input and freezes screen logic until it is
 * dismissed. changeScreen must set the screen first, and onCommand for screen 11 must create the
 * dialog layer before showDialog can run.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameFlow
{
    /**
     * Chooses the branch taken by handleKey, tick, paint and refreshSoftKeys; only changeScreen
     * assigns it.
     */
    private static int screenId;

    /**
     * Created in onCommand for screen 11 on its first call (flag 0); showDialog and paint use it
     * without a null check.
     */
    private static ListMenu dialogLayer;
    private static boolean dialogShown = false;
    /**
     * Sum of tick deltas since the current dialog opened; handleKey ignores dismissal until it
     * passes 100.
     */
    private static int dialogTicks;

    private static ListMenu titleLayer;

    /**
     * Sum of deltas on screen 19 since the last hint or stage change; the hint chain in tick
     * compares it with 1000 and 2000.
     */
    public static int stateTicks;
    /**
     * Set in tick when the key held in bit 0x02 is first seen; stageTwoUnlocked can only be set
     * while this is true.
     */
    public static boolean stageOneUnlocked = false;
    public static boolean stageTwoUnlocked = false;

    private static Sprite buttonA;
    private static Sprite buttonB;
    private static boolean buttonsVisible;
    /**
     * Sum of deltas while BoardState reports a bonus; startResultScreen and recordLevelResult
     * reset it.
     */
    private static int bonusTicks;
    private static int demoTicks;
    public static boolean saveDisabled;
    /**
     * Set in tick only when saving is disabled in gameMode 1; forces the current play to end with
     * a fixed score of three fifths of par, or full par for fullScorePending.
     */
    private static boolean partialScorePending;
    private static boolean fullScorePending;
    /**
     * Bit mask of held keys and one-shot commands: 0x01, 0x02, 0x04, 0x08 mirror game actions 52,
     * 54, 50 and 56, 0x10 is confirm, 0x20 and 0x40 are softkey commands. It is cleared on every
     * screen change and whenever a dialog is showing.
     */
    private static int inputFlags;

    /**
     * Four entries, one score per player turn, written by recordLevelResult at index levelsPlayed
     * - 1 and sorted for display by fillRankingList.
     */
    public static int[] levelScores;
    /**
     * Every 9 by 11 table here is indexed [row][column], matching cursorRow and cursorCol, and is
     * saved cell by cell in saveProgress.
     */
    public static int[][] bestScores;
    public static int[][] starRatings;
    public static int[][] bestTopSpeeds;
    public static int[][] bestAirtimes;
    public static int[][] attemptCounts;
    private static boolean[][] unlockedCells;
    /**
     * Receives the column picked by the unlock search in tick; selectedCount is zeroed just before
     * that search, so each level end writes index 0.
     */
    private static int[] selectedSlots;
    private static int selectedCount;
    public static int scoreBonus;
    public static int currentScore;
    private static int topSpeed;
    /**
     * Holds the cell's best score from before the current result, read before bestScores is
     * overwritten.
     */
    public static int storedBest;
    private static boolean foundFreeSlot;
    /**
     * Set when the score rank rises at level end; changeScreen for screen 24 then shows message 39
     * once and clears it.
     */
    private static boolean carAdded;
    /**
     * Set when the second rank from rankForMoves rises at level end; on screen 19 in board mode 1
     * it triggers hint 10.
     */
    private static boolean ridersAdded;
    public static boolean finalLevelUnlocked;
    public static boolean gameFinished;
    public static boolean unlimitedMode;
    public static boolean allStarsAchieved;
    /**
     * True between the first and second result 1 of a play in gameMode 1; the second one records
     * the level.
     */
    private static boolean inLevel;
    /**
     * Set by confirm or softkey 14 while in a level; tick turns it into result 1 on the next
     * frame.
     */
    private static boolean pendingRestart;
    public static boolean pendingHelp;
    public static boolean introEnabled;
    public static boolean resultShown;
    private static boolean resumeWaiting;
    public static boolean suppressInput;
    public static boolean levelFinished;
    /**
     * Cell index 11 * row + column chosen in onCommand for screen 2 and passed to BoardState.open.
     */
    private static int selectedLevelIndex;
    public static int cursorCol;
    public static int cursorRow;
    public static int lastCol;
    public static int lastRow;
    public static int gameMode;
    public static int levelsPlayed;
    private static int freeSlotCol;
    public static int hintCount;
    /**
     * One flag per hint, 16 in all, matching messageIds; a set flag keeps that hint from firing
     * again.
     */
    public static boolean[] milestoneReached;
    private static int totalTicks;
    private static int activeTicks;
    public static boolean buttonAHeld;
    public static boolean buttonBHeld;
    public static final int[] stageTileIdsA;
    public static final int[] stageTileIdsB;
    public static boolean dialogPending;
    public static int pendingSubscreen;
    public static boolean paused;
    private static ListMenu popupLayer;

    public GameFlow()
    {
    }

    /**
     * Shows the text for one hint and marks it reached; hint 12 takes the text of entry 13 because
     * entry 12 of messageIds is not used as a text id. Resetting stateTicks makes the next timed
     * hint wait its full delay. The boolean argument is ignored.
     */
    private static void showMilestone(int milestone, boolean unused)
    {
        String str = "";
        if (milestone == 12)
            str = str + GameScreen.getString(messageIds[13]);
        else
           str = GameScreen.getString(messageIds[milestone]);
        showDialog(str);
        milestoneReached[milestone] = true;
        stateTicks = 0;
    }

    /**
     * Routes one key event. While a dialog is up, every event goes to it except the dismiss key,
     * and the flag word is cleared. Otherwise the current screen decides; on screen 19, eventType
     * 0 sets a bit and eventType 1 clears it, so the bits follow the keys being held.
     */
    public static void handleKey(int keyCode, int eventType)
    {
        if (dialogShown)
        {
            inputFlags = 0;
            // The 100-tick wait stops a key press that was already in flight from closing a dialog
            // the moment it appears.
            if ((dialogTicks > 100) && (((eventType == 3) && (keyCode == 1)) || ((eventType == 0) && (GameScreen.gameActionToKey(keyCode) == 53))))
            {
                dialogShown = false;
                // A dialog marked pending hands softkeys back to GridGame on screen 23 instead of
                // rebuilding them here.
                if (dialogPending)
                {
                    dialogPending = false;
                    if (screenId == 23)
                        GridGame.updateSoftkeys();
                } else
                {
                    refreshSoftKeys();
                }
            }
            else dialogLayer.handleKey(keyCode, eventType);
        } else
        {
            int key;
            switch (screenId)
            {
				default:
                break;
				// Results screen: confirm sets 0x10 only when hintCount is zero or less, so with
				// hints left it does nothing; softkey 5 sets 0x20. tick maps 0x20 to result 3 and
				// 0x10 to result 2.
				case 24:
                	key = GameScreen.gameActionToKey(keyCode);
                if (((eventType == 0) && (key == 53)) || ((eventType == 3) && ((keyCode == 1) || (keyCode == 0))))
                {
                    if (0 < hintCount)
                        ;
                    else
                        inputFlags |= 0x10;
				break;
                }
                if ((eventType == 3) && (keyCode == 5))
                {
                    inputFlags |= 0x20;
				
                }
                break;
			case 23:
                GridGame.handleKey(keyCode, eventType);
                break;
			case 22:
                // Demo screen: confirm or softkey 14 sets 0x10, and tick ends the demo on any
                // nonzero flag.
                if ((eventType == 0) && (GameScreen.gameActionToKey(keyCode) == 53) || ((eventType == 3) && (keyCode == 14)))
                {
                    inputFlags |= 0x10;
                }
            break;
			case 25:
                TitleScreen.handleKey(keyCode, eventType);
            break;
			case 26:
			case 27:
			case 28:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
                ScreenManager.handleKeyEvent(keyCode, eventType);
            break;
			case 19:
                if (eventType == 0)
                {
                    key = GameScreen.gameActionToKey(keyCode);
                    switch (key)
                    {
					case 50:
                    	// Game actions 50 and 56 are ignored while input is suppressed after
                    	// finishLevel, so they cannot trigger score shortcuts then.
                    	if (!suppressInput)
                        	inputFlags |= 0x04;
                    break;
					case 52:
                    	inputFlags |= 0x01;
                    	break;
					case 53:
                    	inputFlags |= 0x10;
                    	break;
					case 54:
                    	inputFlags |= 0x02;
                    	break;
					case 56:
                    	if (!suppressInput)
                        	inputFlags |= 0x08;
                    	break;
					default:
                    }
                    // Confirm restarts the play flow while in a level, or closes the help panel
                    // when it is showing; tick acts on both flags.
                    if ((inputFlags & 0x10) != 0)
                    {
                        if (inLevel)
                        {
                            pendingRestart = true;
                            suppressInput = false;
                        }
                        else if (BoardState.helpPanel.isShowing())
                            pendingHelp = true;
                    }
                }
                if (eventType == 1)
                {
                    key = GameScreen.gameActionToKey(keyCode);
                switch (key)
					{
						case 50:
							 // Each negative mask is the complement of one bit, for example -5 is
							 // ~0x04, so only that key's bit is cleared on release.
							 if (!suppressInput)
                                inputFlags &= -5;
                            break;
						
						case 52:
						 inputFlags &= -2;
						 break;
						
						case 53:
							inputFlags &= -17;
                    		break;
						
						case 54:
							inputFlags &= -3;
							break;
						
						case 56:
							if (!suppressInput)
                            	inputFlags &= -9;
                        	break;
						
						default:	
					}
                }
                if (eventType == 3)
                {
                    // Softkey 9 sets a one-shot bit that tick consumes and answers with result 1.
                    if (keyCode == 9)
                    {
                        inputFlags |= 0x40;
                        break;
                    }
                    if (keyCode == 14)
                    {
                        if (inLevel)
                        {
                            pendingRestart = true;
                            suppressInput = false;
                            break;
                        }
                        if (BoardState.helpPanel.isShowing())
                            pendingHelp = true;
                    }
                }
                break;
        	}
        }

        // These screens are forwarded to ScreenManager after the branches above, so they get the
        // event even while a dialog is showing.
        if ((screenId == 33) || (screenId == 43) || (screenId == 32) || (screenId == 31) || (screenId == 30) || (screenId == 29) || (screenId == 42) || (screenId == 34) || (screenId == 41))
        {
            ScreenManager.handleKeyEvent(keyCode, eventType);
            return;
        }
    }

    /**
     * Recomputes the derived flags. GridGame checks round completion first, the final level counts
     * as unlocked only when cell [8][10] is completed and the game is not finished, and the
     * all-stars flag needs starsFor to give 5 on all 99 cells outside unlimited mode. The scan
     * stops at the first cell under 5. Each path ends with BoardState.updateUnlocks.
     */
    public static final void updateLevelStatus()
    {
        GridGame.checkRoundComplete();
        if (!gameFinished)
        {
            finalLevelUnlocked = GridGame.completedCells[8][10] != 0;
        }else
			finalLevelUnlocked = false;
        if (!unlimitedMode)
        {
            allStarsAchieved = true;
            for (int m = 0; m < 9; m++)
                for (int k = 0; k < 11; k++)
                {
                    if (starsFor(m,k) < 5)
                    {
                        allStarsAchieved = false;
                        BoardState.updateUnlocks();
                        return;
                    }
                }
           BoardState.updateUnlocks();
           return;
        }
        else
       {
            allStarsAchieved = false;
		BoardState.updateUnlocks();
       }
    }

    /**
     * Advances one frame by delta and returns a code for the caller. It returns -1 while a pending
     * dialog is open and 0 while another dialog is open, and on screens 22 and 24 it returns 2 or
     * 3 to leave. On screen 19 it returns 1 for softkey 9, 2 after a level result and 4 after an
     * attempt.
     */
    public static int tick(int delta)
    {
        if (dialogShown)
        {
            dialogTicks += delta;
            dialogLayer.tick(delta);
            // A pending dialog still lets the board timer run on screen 23 in GridGame mode 1; any
            // other dialog freezes everything except its own ticks.
            if (dialogPending)
            {
                if ((screenId == 23) && (GridGame.getMode() == 1)) BoardState.advanceTimer(delta);
                return -1;
            }
            return 0;
        }
        // Play time counts every frame without a dialog, whatever the screen.
        BoardState.playTime = BoardState.playTime + delta;
        if (inLevel) activeTicks += delta;
        if (screenId == 19)
        {
            stateTicks += delta;
            // Hints form one if-else chain, so at most one fires per frame and earlier entries
            // take precedence. While hint 2 is not reached, its branch is taken even when its
            // inner test fails, so the hints listed after it are not checked.
            if ((!milestoneReached[0]) && ((BoardState.boardMode == 0) || (BoardState.boardMode == 1)) && (stateTicks > 1000))
            {
                showMilestone(0, false);
            }else if ((!milestoneReached[1]) && (milestoneReached[0]) && ((BoardState.boardMode == 1)|| (BoardState.boardMode == 0)) && (stateTicks > 1000))
            {
                stageOneUnlocked = false;
                RaceView.showTrackName(1);
            } else if (milestoneReached[2] == false)
				 {
                if ((BoardState.boardMode == 1)&& (stateTicks > 2000) && stageOneUnlocked)
                {
                    stageTwoUnlocked = false;
                    RaceView.showTrackName(2);
                }
            } else if ((!milestoneReached[8]) && (BoardState.isCrashing()))
            {
                showMilestone(8, true);
            } else if ((!milestoneReached[4]) && (BoardState.pager.positionIndex == 1)&& (BoardState.pager.positionShown))
            {
                milestoneReached[2] = true;
                stageTwoUnlocked = true;
                RaceView.showTrackName(4);
                stateTicks = 0;
            } else if ((!milestoneReached[5]) && (BoardState.pager.positionIndex == 0)&& (BoardState.pager.positionShown))
            {
                RaceView.showTrackName(5);
            } 
            else if ((!milestoneReached[6]) && (BoardState.pager.positionIndex == 2)&& (BoardState.pager.positionShown))
            {
                RaceView.showTrackName(6);
            } else if ((!milestoneReached[3]) && (BoardState.hasBonus()) && (cursorCol > 1))
            {
                RaceView.showTrackName(3);
            } else if ((!milestoneReached[7]) && (BoardState.isStalled()))
            {
                showMilestone(7, true);
            }
            else if ((!milestoneReached[10]) && (BoardState.boardMode == 1)&& (ridersAdded))
            {
                showMilestone(10, true);
            }
        }
        if (screenId == 24)
        {
            // Hint 12 appears the first time the results screen ticks.
            if (!milestoneReached[12])
            {
                showMilestone(12, true);
            }
        }
        switch (screenId)
        {
            case 19:
            // Bit 0x02 (action 54) drives buttonAHeld and bit 0x01 (action 52) drives buttonBHeld;
            // the first press of each advances the two-stage prompt, and the second stage needs
            // the first.
            buttonAHeld = ((inputFlags & 0x02) != 0);
            buttonBHeld = ((inputFlags & 0x01) != 0);
            if ((buttonAHeld) && (!stageOneUnlocked))
            {
                stageOneUnlocked = true;
                stateTicks = 0;
                RaceView.countdown = 0;
            }
            if ((buttonBHeld) && (!stageTwoUnlocked)&& (stageOneUnlocked))
            {
                stageTwoUnlocked = true;
                stateTicks = 0;
                RaceView.countdown = 0;
            }
            if (pendingHelp)
            {
                pendingHelp = false;
                BoardState.stopHint();
                refreshSoftKeys();
            }
            // Only with saving disabled in gameMode 1 can actions 50 and 56 fix the result to a
            // set share of par; they then force result 1 below.
            if (saveDisabled)
            {
                if ((gameMode == 1)&& ((inputFlags & 0x04) != 0))
                {
                    partialScorePending = true;
                }
                if ((gameMode == 1)&& ((inputFlags & 0x08) != 0))
                {
                    fullScorePending = true;
                }
            }

            // BoardState.update gives 0 to carry on, 1 to end the current play phase, or 2 for a
            // finished attempt; pending flags force 1, and forceAdvance turns 1 into 2.
            // forceAdvance is cleared every frame so it acts once.
            int result = BoardState.update(delta);

            if ((partialScorePending) || (fullScorePending) || (pendingRestart))
            {
                result = 1;
                pendingRestart = false;
            }
            if ((result == 1) && (BoardState.forceAdvance))
            {
                result = 2;
            }
            BoardState.forceAdvance = false;
            switch (result)
            {
                case 1:
                    if (gameMode == 1)
                    {
                        // The first result 1 starts the timed part of a level: it snapshots score
                        // and top speed, unlocks input and restarts the counting animation that
                        // paint drives from activeTicks.
                        if (!inLevel)
                        {
                            inLevel = true;
                            currentScore = BoardState.getScore();
                            topSpeed = BoardState.getTopSpeed();
                            BoardState.setInputLocked(false);
                            suppressInput = false;
                            refreshSoftKeys();
                            if (!milestoneReached[9])
                                showMilestone(9, true);
                            activeTicks = 0;
                            break;
                        }
                            inLevel = false;
                            resultShown = false;
                            buttonsVisible = false;
                            ridersAdded = false;
                            // A level closed by finishLevel skips all recording and just reports
                            // 2.
                            if (levelFinished)
                            {
                                return 2;
                            }
                            GridGame.completeCurrentLevel();
                            // Ranks are taken before and after the update so a crossed threshold
                            // can be detected; both rank methods read sumBestScores.
                            int oldMoveRank = rankForMoves();
                            int oldScoreRank = rankForScore();
                            if (partialScorePending)
                            {
                                // Integer math: a par of 1000 gives 1000 * 3 / 5 = 600.
                                currentScore = (Config.parScores[cursorRow][cursorCol] * 3 / 5);
                                partialScorePending = false;
                            }
                            if (fullScorePending)
                            {
                                currentScore = Config.parScores[cursorRow][cursorCol];
                                fullScorePending = false;
                            }
                            // Only a strictly higher score replaces the best; a tie keeps the old
                            // best, stars and ghost.
                            if (currentScore > (storedBest = bestScores[cursorRow][cursorCol]))
                            {
                                bestScores[cursorRow][cursorCol] = currentScore;
                                starRatings[cursorRow][cursorCol] = starsFor(cursorRow, cursorCol);
                                BoardState.keepGhost(cursorRow * 11 + cursorCol);
                            }
                            if (bestTopSpeeds[cursorRow][cursorCol] < topSpeed)
                            {
                                bestTopSpeeds[cursorRow][cursorCol] = topSpeed;
                            }
                            int newMoveRank = rankForMoves();
                            int newScoreRank = rankForScore();
                            selectedCount = 0;
                            ridersAdded = oldMoveRank < newMoveRank;
                            carAdded = oldScoreRank < newScoreRank;
                            // prevDone holds whether the previously scanned cell, in row-major
                            // order, is completed, and it carries over from one row's last cell to
                            // the next row's first cell. The search starts at the first locked
                            // cell that follows a completed one. Example: cursorRow 0, cell [0][0]
                            // completed, [0][1] locked gives freeSlotCol 1. When no locked cell
                            // follows a completed one, nothing is unlocked.
                            int prevDone = 0;
                            // unlock the next free cell of the current row, or the first cell of the next row
                            Loop:
                                for (int i2 = 0; i2 != 9; i2++)
                                    for (int i3 = 0; i3 != 11; i3++)
                                    {
                                        if ((prevDone != 0) && (!unlockedCells[i2][i3]))
                                        {
                                            foundFreeSlot = false;
                                            for (i3 = 0; i3 < 11; i3++)
                                                if (!unlockedCells[cursorRow][i3])
                                                {
                                                    unlockedCells[cursorRow][i3] = true;
                                                    freeSlotCol = i3;
                                                    foundFreeSlot = true;
                                                    break;
                                                }
                                            if ((!foundFreeSlot) && (cursorRow < 8) && (!unlockedCells[(cursorRow + 1)][0]))
                                            {
                                                unlockedCells[(cursorRow + 1)][0] = true;
                                                freeSlotCol = 0;
                                                foundFreeSlot = true;
                                            }
                                            selectedSlots[(selectedCount++)] = freeSlotCol;
                                            break Loop;
                                        }
                                        prevDone = GridGame.completedCells[i2][i3] != 0 ? 1 : 0;
                                    }
                        // Same final-level rule as updateLevelStatus, repeated so the save below
                        // has it current.
                        if (!gameFinished)
                        finalLevelUnlocked = (GridGame.completedCells[8][10] != 0);
                        else
                        finalLevelUnlocked= false;

                        boolean allStars = true;

                        // The inner break only leaves the column loop; once allStars is false
                        // nothing sets it back, so the result matches a full scan.
                        if (!unlimitedMode)
                        {
                            allStarsAchieved = true;
                            for (int i2 = 0; i2 < 9; i2++)
                                                for (int i3 = 0; i3 < 11; i3++)
                                                    if (starsFor(i2, i3) < 5)
                                                    {
                                                        allStars = false;
                                                        break;
                                                    }
                            allStarsAchieved = allStars;
                        } else
                        {
                         allStarsAchieved = false;
                        }

                        // Folds this run's maxima into the lifetime bests before they are saved.
                        if (BoardState.topSpeed > BoardState.bestTopSpeed)
                            BoardState.bestTopSpeed = BoardState.topSpeed;
                        if (BoardState.maxTension > BoardState.bestTension)
                            BoardState.bestTension = BoardState.maxTension;
                        if (BoardState.maxDistance > BoardState.bestDistance)
                            BoardState.bestDistance = BoardState.maxDistance;

                        BoardState.updateUnlocks();
                        saveProgress();
                        return 2;
                    }
                    else
                    {
                        return 2;
                    }
            case 2:
                // In gameMode 1, a pending crash hint or a dialog opened earlier in this same tick
                // keeps the attempt open by returning 0; it is counted on a later frame.
                if ((gameMode == 1) && (((!milestoneReached[8]) && (BoardState.isCrashing())) || (dialogShown))) return 0;

                attemptCounts[cursorRow][cursorCol]++;
                return 4;
            }
            if (BoardState.hasBonus())
            {
                bonusTicks += delta;
            }
            if ((inputFlags & 0x40) != 0)
            {
                // XOR clears the bit because it is known to be set here.
                inputFlags ^= 64;
                return 1;
            }
            return 0;
            case 22:
            demoTicks += delta;
            if ((BoardState.update(delta) != 0) || (inputFlags != 0)){
                return 2;
            }
            return 0;
            case 23:
                return GridGame.update(delta);
            case 24:
                // Only the results screen moves the pager map; 0x20 is checked before 0x10, so
                // when both are set result 3 wins.
                BoardState.pager.advanceMap(delta);
            if ((inputFlags & 0x20) != 0)
            {
                inputFlags ^= 32;
                return 3;
            }
            if ((inputFlags & 0x10) != 0)
            {
                inputFlags ^= 16;
                return 2;
            }
            return 0;
        case 25:
            return TitleScreen.tick(delta);
        case 26:
        case 27:
        case 28:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
            return ScreenManager.tick(delta);
        }
        if ((screenId == 33) || (screenId == 43) || (screenId == 32) || (screenId == 31) || (screenId == 30) || (screenId == 29) || (screenId == 42) || (screenId == 34) || (screenId == 41))
        {
            return ScreenManager.tick(delta);
        }
        return 0;
    }

    /**
     * Writes all progress unless saving is disabled. GridGame writes its block first, then each of
     * the 99 cells in row-major order gives five ints and one byte (2079 bytes with 4-byte ints),
     * then four flags, hintCount as one byte, 16 hint bytes, nine BoardState ints and one byte per
     * unlock state. loadProgress reads in exactly this order, so both must change together.
     */
    public static final void saveProgress()
    {
        if (saveDisabled)
            return;
        ResourceData data;
        (data = new ResourceData()).buffer = new ByteArrayOutputStream();
        data.dataStream = new DataOutputStream(data.buffer);
        // Marks the stream for writing; GridGame.save receives this object and returns the one
        // used for the rest of the record.
        data.reading = false;
        ResourceData out = GridGame.save(data);
        for (int i = 0; i < 9; i++)
            for (int i1 = 0; i1 < 11; i1++)
            {
                out.writeInt(bestScores[i][i1]);
                out.writeInt(bestTopSpeeds[i][i1]);
                out.writeInt(bestAirtimes[i][i1]);
                out.writeInt(attemptCounts[i][i1]);
                out.writeInt(starRatings[i][i1]);
                out.writeByte(unlockedCells[i][i1] ? 1 : 0);
            }
        out.writeByte(gameFinished ? 1 : 0);
        out.writeByte(introEnabled ? 1 : 0);
        out.writeByte(buttonsVisible ? 1 : 0);
        out.writeByte(unlimitedMode ? 1 : 0);
        out.writeByte(hintCount);

        for (int i = 0; i < 16; i++)
        {
            out.writeByte(milestoneReached[i] ? 1 : 0);
        }

        out.writeInt(BoardState.playTime);
        out.writeInt(BoardState.distanceRidden);
        out.writeInt(BoardState.rowCount);
        out.writeInt(BoardState.bestTension);
        out.writeInt(BoardState.bestTopSpeed);
        out.writeInt(BoardState.bestDistance);
        out.writeInt(BoardState.savedCount);
        out.writeInt(BoardState.selectedTile);
        out.writeInt(BoardState.selectedRow);

        for (int i = 0; i < BoardState.unlockStates.length; ++i)
        {           
            out.writeByte(BoardState.unlockStates[i]);
        }

        GameScreen.saveResource("c", out, 0);
    }

    /**
     * Reads the record written by saveProgress in the same order; with no record it starts fresh
     * through resetProgress, which also saves. An IOException stops reading part way, leaving the
     * fields read so far in place.
     */
    public static final void loadProgress()
    {
        ResourceData data;
        if ((data = GameScreen.loadRecordObject("c")) != null)
        {
            try
            {
                // The unreachable throw keeps the catch of the checked IOException legal even if
                // no call in the block declares it.
                if (false)
                {
                    throw (IOException) null;
                }
                GridGame.load(data);
                for (int i = 0; i < 9; i++)
                    for (int j = 0; j < 11; j++)
                    {
                        bestScores[i][j] = data.readInt();
                        bestTopSpeeds[i][j] = data.readInt();
                        bestAirtimes[i][j] = data.readInt();
                        attemptCounts[i][j] = data.readInt();
                        starRatings[i][j] = data.readInt();
                        unlockedCells[i][j] = (data.readByte() == 1);
                        // Because cells are read in row-major order, the cursor and last position
                        // end on the last unlocked cell.
                        if (unlockedCells[i][j])
                        {
                            cursorRow = i;
                            lastRow = i;
                            cursorCol = j;
                            lastCol = j;
                            freeSlotCol = j;
                        }
                    }

                gameFinished = data.readByte() == 1;
                introEnabled = data.readByte() == 1;
                buttonsVisible = data.readByte() == 1;
                unlimitedMode = data.readByte() == 1;
                hintCount = data.readByte();
                for (int i = 0; i < 16; i++)
                    milestoneReached[i] = (data.readByte() == 1);
                BoardState.playTime = data.readInt();
                BoardState.distanceRidden = data.readInt();
                BoardState.rowCount = data.readInt();
                BoardState.bestTension = data.readInt();
                BoardState.bestTopSpeed = data.readInt();
                BoardState.bestDistance = data.readInt();
                BoardState.savedCount = data.readInt();
                BoardState.selectedTile = data.readInt();
                BoardState.selectedRow = data.readInt();
                for (int i =0;i<BoardState.unlockStates.length; i++)
                    BoardState.unlockStates[i] = data.readByte();
                
                  // A loaded game starts with no free slot found, unlike resetProgress, which sets
                  // it to true.
                  foundFreeSlot = false;
            }
            catch (IOException e)
            {
                return;
            }

        }else
            resetProgress();

    }

    /**
     * Starts a new game: GridGame resets, every cell table is zeroed, only cell [0][0] is
     * unlocked, the intro and buttons are switched on, and the result is saved at once so a later
     * load finds the new state.
     */
    public static final void resetProgress()
    {
        GridGame.newGame(null);
        for (int i = 0; i < 9; i++)
        	
            for (int j = 0; j < 11; j++)
            {
                bestScores[i][j] = 0;
                bestTopSpeeds[i][j] = 0;
                bestAirtimes[i][j] = 0;
                attemptCounts[i][j] = 0;
                starRatings[i][j] = 0;
                unlockedCells[i][j] = false;
            }
        lastRow = 0;
        gameFinished = false;
        introEnabled = true;
        buttonsVisible = true;
        unlimitedMode = false;
        allStarsAchieved = false;
        ridersAdded = false;
        carAdded = false;
        unlockedCells[0][0] = true;
        for (int k = 0; k < 16; k++)
            milestoneReached[k] = false;
        BoardState.playTime = 0;
        BoardState.distanceRidden = 0;
        BoardState.rowCount = 0;
        BoardState.bestTension = 0;
        BoardState.bestTopSpeed = 0;
        BoardState.bestDistance = 0;
        BoardState.savedCount = 0;
        BoardState.selectedTile =0;
        BoardState.selectedRow = 0;
        for (int l =0; l < BoardState.unlockStates.length; l++)
            BoardState.unlockStates[l] =0;
        foundFreeSlot = true;
        cursorRow = 0;
        cursorCol = 0;
        hintCount = 0;
        stageOneUnlocked = false;
        stageTwoUnlocked = false;
        stateTicks = 0;
        saveProgress();
    }

    /**
     * Draws the current screen, then the dialog last so it covers everything. On screen 19 in a
     * level, the shown score counts up with activeTicks: score 800 at 2500 ticks shows 800 * 2500
     * / 5000 = 400, and activeTicks is held at 5000. Screen 24 reads popupLayer, which onCommand
     * creates for screen 2.
     */
    public static void paint(Graphics graphics)
    {
        int i1;
        switch (screenId)
        {
			case 24:
				BoardState.pager.drawPanel(graphics, popupLayer.titleHeight);
            break;
			case 23:
            	GridGame.paint(graphics);
				
            break;
			case 19:
            BoardState.paint(graphics);
            if ((inLevel) && (!suppressInput))
            {
                // The product activeTicks * currentScore is formed before the division, and the
                // count is capped at the final score.
                int i3 = i1 = activeTicks * currentScore / 5000;
                if (i1 > currentScore)
                    i3 = currentScore;
                if (activeTicks > 5000)
                    activeTicks = 5000;


                String str1 = "" + i3;
                // Shift binds looser than subtraction, so this is (240 - width) / 2; a width of 60
                // gives 90.
                int i2 = (240 - DCThrillNY.scoreFont.stringWidth("0000") >> 1) + 0;
                int i4 = 0;
                // Par is looked up with GridGame's 1-based row and column. With par 1000, scores
                // from 600 to 999 get the silver medal and 1000 or more get gold.
                if (i3 >= Config.parScores[(GridGame.getCurrentRow()-1)][(GridGame.getCurrentColumn()-1)])
                {
                    i4 += 2;
                }
                else if (i3 >= Config.parScores[(GridGame.getCurrentRow()-1)][(GridGame.getCurrentColumn()-1)] * 3 / 5)
                {
                    i4++;
                }
                int w = BoardState.bronzeMedal.getWidth()>>1;
                i2 -= w;
                if (i4 == 0)
                {
                    BoardState.bronzeMedal.draw(graphics, i2-w, w+80);
                }
                else if (i4 == 1)
                {
                     BoardState.silverMedal.draw(graphics, i2-w, w+80);
                }
                else {
                     BoardState.goldMedal.draw(graphics, i2-w, w+80);
                }

            DCThrillNY.scoreFont.drawString(graphics, str1, i2 + w, 80, 0x14);
            }
            // The two buttons show only outside a level in gameMode 1, at the left and right
            // edges.
            if ((buttonsVisible) && (!inLevel) && (gameMode == 1))
            {
                if (buttonBHeld)
                    buttonA.setFrame(1);
                
                else buttonA.setFrame(0);

                if (buttonAHeld)
                    buttonB.setFrame(1);
                
                else buttonB.setFrame(0);

                buttonA.draw(graphics, 0, 160);
                buttonB.draw(graphics, 240, 160);
            }
			break;
			
			case 22:
            BoardState.paint(graphics);
			break;
			
			case 25:
            TitleScreen.paint(graphics);
            break;
			
			case 26:
			case 27:
			case 28:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
            ScreenManager.paintScreen(graphics);
        	break;
		}

        if ((screenId == 26) || (screenId == 43) || (screenId == 33) || (screenId == 32) ||(screenId == 31) || (screenId == 30) || (screenId == 29) || (screenId == 42) || (screenId == 34) || (screenId == 41))
        {
            ScreenManager.paintScreen(graphics);
        }

        // Drawn after the screen so the dialog sits on top.
        if (dialogShown)
            dialogLayer.paint(graphics);
    }

    /**
     * Lists the first gameMode scores from highest to lowest by repeated selection; strict > means
     * a tie goes to the lower index. Example: scores 30, 50, 50 give rows for players 2, 3, 1.
     * gameMode must not exceed the four entries of levelScores.
     */
    public static void fillRankingList(ListMenu menu,int flags,int layout)
    {
        menu.initItems(flags,gameMode,layout);
        boolean[] used = new boolean[gameMode];
        for (int i = 0; i< gameMode;i ++)
        {
            int k = Integer.MIN_VALUE;
            int j = 0;
            for (int l =0; l != gameMode; l++)
            {
                if ((!used[l]) && (levelScores[l] > k))
				{
                    k = levelScores[l];j = l;
				}
            }
            used[j] = true;
            menu.setItem(i,1,GameScreen.formatString(GameScreen.getString(50),new String[]{"" + (j+1),""+k}),(Image[]) null,0);
        }

    }

    /**
     * Integer steps: best 600 with par 1000 gives 600 * 2500 / 1000 / 500 = 3; best at or above
     * par gives 5. Par must be nonzero, and bests above about 859,000 overflow int in the first
     * product.
     */
    public static int starsFor(int row, int col)
    {
        return Math.min(5, bestScores[row][col] * 2500 / Config.parScores[row][col] / 500);
    }

    /**
     * Sums the stars of a row's 11 cells, so the result lies in 0 to 55.
     */
    public static int rowStars(int row)
    {
        int sum = 0;

        for (int col = 0; col < 11; ++col)
        {
            sum += starsFor(row,col);
        }

        return sum;
    }

    /**
     * Maps the summed best scores to 2, 3 or 4 using two ascending limits.
     */
    private static int rankForScore()
    {
        int total = 0;
        if ((total = sumBestScores()) < Config.scoreRankLimits[0])
        {
            return 2;
        }else if (total < Config.scoreRankLimits[1])
    	return 3;
		return 4;
    }

    /**
     * Maps the same summed best scores to 2, 4, 6 or 8 using three ascending limits.
     */
    private static int rankForMoves()
    {
        int total = 0;
        if ((total = sumBestScores()) < Config.moveRankLimits[0])
            return 2;
        else if (total < Config.moveRankLimits[1])
            return 4;
        else if (total < Config.moveRankLimits[2])
            return 6;
        else 
            return 8;
    }

    /**
     * Builds the header from GridGame's 1-based current row and column, with the stage name taken
     * from the row.
     */
    public static String buildHeaderText()
    {
        return GridGame.getCurrentRow() + ". " + GameScreen.getString(stageNameIds[GridGame.getCurrentRow()-1]) + " - " + GameScreen.getString(15) + " " + GridGame.getCurrentColumn();
    }

    /**
     * Same layout as buildHeaderText, but for 0-based arguments that are shifted to 1-based
     * numbers.
     */
    public static String formatLevelLabel(int slotIndex, int difficulty)
    {
        int num1 = slotIndex+1;
        int num2 = difficulty+1;
        return num1 + ". " + GameScreen.getString(stageNameIds[slotIndex]) +" - "+ GameScreen.getString(15) +
        " " + num2;  
    }

    /**
     * Stores this turn's score and keeps a ghost when no earlier turn scored strictly higher.
     * levelsPlayed must be 1 to 4 on entry, and it then moves on to the next turn.
     */
    public static void recordLevelResult()
    {
        int score = BoardState.getScore();
        levelScores[(levelsPlayed - 1)] = score;
        int newBest = 1;
        if (levelsPlayed > 1)
            for (int i = 0; i < levelsPlayed - 1; i++)
                if (levelScores[i] > score)
                    newBest = 0;
        if (newBest != 0)
            BoardState.keepGhost(cursorRow * 11 + cursorCol);
        levelsPlayed += 1;
        bonusTicks = 0;
        BoardState.resetBoard();
        inLevel = false;
    }

    /**
     * Returns the screen that follows and sets pendingSubscreen for onCommand to use next. For
     * screen 5 the result is 3 with the intro on, or 0 without it, plus GridGame's panel offset.
     */
    public static int resolveNextScreen(int screenId)
    {
        int nextScreen = 0;
        pendingSubscreen = 0;
        switch (screenId)
        {
            case 2:
                pendingSubscreen = 12;
                nextScreen = 15;
                break;
            case 5:
                if (introEnabled)
                {
                    nextScreen = 3;
                    pendingSubscreen = 3;
                }
                nextScreen += GridGame.getPanelOffset();
                break;
            case 11:
                nextScreen = 12;
                break;
            case 13:
                ScreenManager.setScreenId(6);
                pendingSubscreen = 3;
                nextScreen = 12;
        }
        return nextScreen;
    }

    /**
     * Sets up the systems behind a screen; flag 0 runs the first-time setup in cases 2 and 11.
     */
    public static void onCommand(int screenId, int flag)
    {
        switch (screenId)
        {
            case 13:
                ScreenManager.setupScreen(0, flag);
                TitleScreen.enter(pendingSubscreen, flag);
                break;
            case 1:
                ScreenManager.setupScreen(0, flag);
                break;
            case 5:
                if (introEnabled)
                {
                    ScreenManager.setupScreen(0, flag);
                }
                GridGame.initStage(pendingSubscreen, flag);
                break;
            case 2:
                if (flag == 0)
                {
                    // The header popup is built here and its scroll reset; screen 24 later uses
                    // its title height to lay out the pager panel.
                    showPopup(buildHeaderText(), true);
                    closePopup();
                    selectedLevelIndex = 11 * cursorRow + cursorCol;
                    inLevel = false;
                    levelFinished = false;
                    // With several players, both the card and the prompt show; with one player,
                    // the card shows only when the level has a stored ghost.
                    if (gameMode > 1)
                    {
                        BoardState.showCard = true;
                        BoardState.showPrompt = true;
                    }
                    else if (BoardState.hasGhost(selectedLevelIndex))
                    {
                        BoardState.showCard = true;
                        BoardState.showPrompt = false;
                    }
                    else
                    {
                        BoardState.showCard = false;
                        BoardState.showPrompt = false;
                    }
                }
                BoardState.open(selectedLevelIndex, flag, rankForScore(), rankForMoves(), false);
                ScreenManager.setupScreen(pendingSubscreen, flag);
                break;
            case 11:
                if (flag == 0)
                {
                    // One-time setup of shared systems, sprites and the dialog layer, which has
                    // one item and softkey action 1.
                    Geometry.init();
                    ImageStore.init();
                    BoardState.init();

                    buttonA = new Sprite(ImageStore.load(65618, true), false);
                    buttonB = new Sprite(ImageStore.load(65617, true), false);
                    dialogLayer = new ListMenu();
                    dialogLayer.initItems(1, 1, 1);
                    dialogLayer.softKeyActions[0] = 1;
                    dialogLayer.setStyle(4);
                }
                lastRow = 2;
                // The board opens on index 22 with fixed ranks 4 and 6, unlike screen 2, which
                // passes the player's computed ranks.
                BoardState.open(22, flag, 4, 6, true);
        }
    }

    /**
     * Frees what the screen being left allocated; GridGame keeps its resources while suspended.
     */
    public static void onScreenLeave(int screen)
    {
        switch (screen)
        {
            case 11:
                TrackLoader.release();
                break;
            case 13:
                ScreenManager.disposeAll();
                TitleScreen.release();
                break;
            case 1:
                ScreenManager.disposeAll();
                break;
            case 5:
                ScreenManager.disposeAll();
                if (!GridGame.isSuspended())
			    GridGame.releaseResources();
                break;
            case 2:
                TrackLoader.release();
                ScreenManager.disposeAll();
        }
    }

    /**
     * Switches screens and clears held keys. A dialog survives only when entering screen 19 with
     * event 6 or 65541 and no result shown; other entries to 19 reset the board and open message
     * 20 unless the board mode is 2.
     */
    public static void changeScreen(int eventCode, int newScreenId)
    {
        screenId = newScreenId;
        inputFlags = 0;
        // Either event code counts as a resume of the running board, so it is not reset.
        if ((newScreenId != 19) || ((eventCode != 6) && (eventCode != 65541)) || (resultShown))
            dialogShown = false;

        if ((newScreenId != 38) && (newScreenId != 39))
            refreshSoftKeys();

        switch (newScreenId)
        {
            case 19:
                if ((eventCode != 6) && (eventCode != 65541))
                {
                    BoardState.resetBoard();
                    refreshSoftKeys();
                    if (BoardState.boardMode != 2)
                        showDialog(GameScreen.getString(20));
                    BoardState.pager.resetSprites();
                    BoardState.lastLine = 0;
                    BoardState.active = false;
                    scoreBonus = 0;
                    return;
                }
                if (dialogShown)
                {
                    GameScreen.clearSoftkeys();
                    GameScreen.setSoftkey(1, 0);
                }
                // After a result screen, the first resume shows message 20 once, because
                // resumeWaiting is cleared.
                if ((resultShown) && (resumeWaiting) && (BoardState.boardMode != 2))
                {
                    resumeWaiting = false;
                    showDialog(GameScreen.getString(20));
                }
                break;
            case 22:
                BoardState.clearInput();
                BoardState.stopHint();
                demoTicks = 0;
                break;
            case 24:
                BoardState.clearInput();
                BoardState.pager.initSummaryTexts();
                if (carAdded)
                {
                    carAdded = false;
                    showDialog(GameScreen.getString(39));
                }
                break;
            case 23:
                GridGame.onShow();
                break;
            case 25:
                TitleScreen.reset();
                break;
            case 26:
            case 27:
            case 28:
            case 35:
            case 36:
            case 37:
            case 40:
                ScreenManager.resetInputState();
                break;
            // Screens 38 and 39 mark the game finished and save at once; 39 also turns on
            // unlimited mode, which blocks the all-stars flag.
            case 38:
                gameFinished = true;
                finalLevelUnlocked = false;
                ScreenManager.resetInputState();
                saveProgress();
                break;
            case 39:
                gameFinished = true;
                unlimitedMode = true;
                ScreenManager.resetInputState();
                saveProgress();
        }

        if ((newScreenId == 33) || (newScreenId == 43) || (newScreenId == 32) || (newScreenId == 31) || (newScreenId == 30) || (newScreenId == 29) || (newScreenId == 42) || (newScreenId == 34) || (newScreenId == 41))
        {
            // Three of these screens hand ScreenManager a different id from their own.
            if (newScreenId == 42)
                ScreenManager.setScreenId(23);
            else if (newScreenId == 34)
                ScreenManager.setScreenId(22);
            else if (newScreenId == 41)
                ScreenManager.setScreenId(24);
            ScreenManager.resetInputState();
        }
    }

    /**
     * Builds a full-screen title layer headed by the current level text.
     */
    public static void buildTitleLayer()
    {
        titleLayer = new ListMenu();
        titleLayer.initItems(1, 1, 1);
        titleLayer.setTitle(buildHeaderText(), (Image) null, 1);
        titleLayer.setStyle(3);
        titleLayer.setBounds(0, 0, 240, 320);
    }

    /**
     * Sizes the dialog for a 180-wide box with at least three text lines, centres it on the 240 by
     * 320 screen (x = (240 - 180) / 2 = 30; a height of 120 gives y = 100) and restarts the
     * dismissal wait.
     */
    public static void showDialog(String text)
    {
        dialogLayer.setItem(0, 1, text, (Image[]) null, -1);
        int dialogHeight = dialogLayer.measure(180, 240);
        dialogHeight = Math.max(dialogHeight, DCThrillNY.textFont.getHeight() * 3);
        dialogLayer.setBounds(30, 320 + -dialogHeight >> 1, 180, dialogHeight);
        dialogLayer.reset();
        dialogTicks = 0;
        dialogShown = true;
    }

    /**
     * Rebuilds softkeys for the current screen. On screen 19, a showing help panel gets both 14
     * and 9 because only the in-level branch breaks early; in a level only 14 is set, otherwise 9.
     * With no help panel, no softkey is set.
     */
    public static void refreshSoftKeys()
    {
        GameScreen.clearSoftkeys();
        switch (screenId)
            {
				case 19:
					if (BoardState.helpPanel != null)
            {          	
                if (BoardState.helpPanel.isShowing())
                {
                    GameScreen.setSoftkey(14, 0);
                }
                else if (inLevel)
                {
                    GameScreen.setSoftkey(14, 0);
					break;
                }
                GameScreen.setSoftkey(9, 0);
            }
				break;
				case 22:
                GameScreen.setSoftkey(14, 0);
				break;
				case 24:
                GameScreen.setSoftkey(1, 0);
                GameScreen.setSoftkey(5, 0);
				break;
        }
    }

    /**
     * Marks the level as done so the next result 1 returns 2 without recording; suppressInput also
     * hides the score counter and blocks actions 50 and 56.
     */
    public static void finishLevel()
    {
        BoardState.setInputLocked(false);
        suppressInput = true;
        levelFinished = true;
        inLevel = true;
    }

    /**
     * Clears the board for results and arms resumeWaiting so the next resume on screen 19 shows
     * message 20.
     */
    public static void startResultScreen()
    {
        bonusTicks = 0;
        resultShown = true;
        BoardState.resetBoard();
        inLevel = false;
        resumeWaiting = true;
        RaceView.trackName = null;
    }

    public static void clearLevelFlags()
    {
        levelFinished = (inLevel = false);
    }

    /**
     * Adds up all 99 best scores; both rank methods use this sum.
     */
    public static final int sumBestScores()
    {
        int sum = 0;
        for (int i = 0; i < 9; i++)
            for (int j = 0; j < 11; j++)
                sum += bestScores[i][j];
        return sum;
    }

    /**
     * Both entry points finish with updateLevelStatus so derived flags match the progress just
     * reset or loaded.
     */
    public static void startGame()
    {
        resetProgress();
        updateLevelStatus();
    }

    public static void continueGame()
    {
        loadProgress();
        updateLevelStatus();
    }

    /**
     * Returns the cell index from the last screen 2 setup as 11 * row + column.
     */
    public static int currentDestination()
    {
        return selectedLevelIndex;
    }

    /**
     * Splits a cell index back into row and column: 25 gives row 2, column 3. The second argument
     * is ignored.
     */
    public static void travelTo(int levelIndex, boolean now)
    {
        lastRow = levelIndex / 11;
        lastCol = levelIndex % 11;
    }

    public static void refreshMap()
    {
        BoardState.pager.resetSprites();
    }

    /**
     * Stops saveProgress from writing and enables the fixed-score shortcuts in tick.
     */
    public static void disableSaving()
    {
        saveDisabled = true;
    }

    /**
     * Replaces any existing popup with a new full-screen one; layout picks style 3 when true and 2
     * when false.
     */
    public static void showPopup(String text, boolean layout)
    {
        clearPopup();
        popupLayer = new ListMenu();
        popupLayer.initItems(0, 0, 3);
        popupLayer.setTitle(text, (Image) null, 1);
        if (layout)
            popupLayer.setStyle(3);
        else
            popupLayer.setStyle(2);
        popupLayer.setBounds(0, 0, 240, 320);
        popupLayer.reset();
    }

    /**
     * Creates the popup with style 2 when none exists, then sets the title and size.
     */
    public static void updatePopup(String text, boolean unused)
    {
        if (popupLayer == null)
            showPopup(text, false);
        popupLayer.setTitle(text, (Image) null, 1);
        popupLayer.setSize(230, 320, false);
    }

    public static void closePopup()
    {
        if (popupLayer != null)
        {
            popupLayer.resetScroll();
        }
    }

    public static void scrollPopup(int delta)
    {
        if (popupLayer != null)
            popupLayer.tick(delta);
    }

    public static void paintPopup(Graphics g)
    {
        if (popupLayer != null)
            popupLayer.paint(g);
    }

    /**
     * Disposes the popup and clears the field so the null checks in the other popup methods skip
     * it.
     */
    public static void clearPopup()
    {
        if (popupLayer != null)
        {
            popupLayer.dispose();
            popupLayer = null;
        }
    }
	
    /**
     * Allocates every table and sets defaults when the class is loaded. stageNameIds and
     * messageIds are declared below without initializers; an initializer added there would run
     * after this block and replace these values.
     */
    static
    {
        Font.getFont(0, 0, 8);
        partialScorePending = false;
        fullScorePending = false;
        levelScores = new int[4];
        bestScores = new int[9][11];
        starRatings = new int[9][11];
        bestTopSpeeds = new int[9][11];
        bestAirtimes = new int[9][11];
        attemptCounts = new int[9][11];
        unlockedCells = new boolean[9][11];
        selectedSlots = new int[2];
        topSpeed = 0;
        finalLevelUnlocked = false;
        gameFinished = false;
        unlimitedMode = false;
        allStarsAchieved = false;
        inLevel = false;
        pendingRestart = false;
        pendingHelp = false;
        introEnabled = true;
        resultShown = false;
        resumeWaiting = false;
        suppressInput = false;
        levelFinished = false;
        selectedLevelIndex = 0;
        milestoneReached = new boolean[16];
        // One text id per hint, 16 in all, matching milestoneReached; entry 12 is never read
        // because showMilestone uses entry 13 for hint 12.
        messageIds = new int[]{52, 53, 54, 60, 57, 58, 59, 55, 56, 61, 64, 62, -2, 63, -2, -2};
        totalTicks = 0;
        activeTicks = 0;
        buttonAHeld = false;
        buttonBHeld = false;
        stageTileIdsA = new int[]{87, 93, 99 , 89,95, 101 , 91, 97, 103, 105, 107};
        stageTileIdsB = new int[]{88, 94, 100 , 90,96,102,92, 98,104,106, 108};
        // One stage name id per grid row, read with a 0-based row index.
        stageNameIds = new int[]{24,25,26,24,25,26,24,25,26};
    }
	
	private static final int[] stageNameIds;
    public static int[] messageIds;
}
