/*
 * Acts as the screen callback handler for a menu-driven game, where numeric screen and transition
 * ids pick the behaviour of each callback: per-update ticking (handleKey), painting, entering
 * screens, input dispatch, condition checks, menu actions and staged loading. Most gameplay screen
 * ids are handed to GameFlow's tick, paint, handleKey and changeScreen, while splash, settings,
 * transfer and main-menu ids are handled here. Shared state includes the splash countdown
 * timeLeft, lastKeyMapping for sound de-duplication, the cheatTracker ring buffer with its timed
 * overlay, and the moreGamesVisited flag persisted in the "settings" record. Loading runs as
 * getLoadStepCount giving a step count, then onLoadAction once per step, with paintProgress
 * drawing progress and onUnload releasing what the steps created.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen {
    /**
     * Only the starting value of timeLeft; entering transition 13 overwrites timeLeft with 5000.
     */
    private static final int SPLASH_DURATION_MS = 3000;
    private static final int SCREEN_WIDTH = 240;
    private static final int SCREEN_HEIGHT = 320;
    /**
     * Fill width at 100% progress in the bar branch of paintProgress; the fill starts at x 62,
     * inside the outline drawn from x 60.
     */
    private static final int BAR_WIDTH = 116;
    private static final int BACKGROUND_COLOR = 16777215;
    private static final int BAR_OUTLINE_COLOR = 0;
    private static final int BAR_FILL_COLOR = 13395456;

    private Sprite splashSprite;
    private Sprite titleLabel;
    private Sprite introLabel;
    /**
     * Counted down by the elapsed amount in handleKey for screen 13 and ends that screen once it
     * goes below zero, so 3000 with 50 per update ends on the 61st update, at -50.
     */
    private int timeLeft = SPLASH_DURATION_MS;
    private ListMenu currentScreen;
    private boolean resetPending;
    private int lastKeyCode;
    /**
     * Sound id last started by enterScreen; -1 means none, so after reset() or onActivate(true)
     * the next mapped sound plays even if it matches the previous one.
     */
    private int lastKeyMapping = -1;
    /**
     * Static, so the mode chosen by handleAction 5 (true) or 4/-269 (false) is visible to all
     * other code without an instance.
     */
    public static boolean multiplayer;
    private boolean moreGamesVisited;
    private boolean hasMoreGamesLink;
    /**
     * True only when the settings store reports mode 4; it drives ScreenManager's alternate label
     * and the label override in getLabelText.
     */
    private boolean smallScreen = false;
    private SettingsStore gameState;
    private TextFont titleFont;
    /**
     * Holds the key-sequence detector state (sequence, history ring, writeIndex), the overlay menu
     * and its countdown timer, all shared between dispatchEvent, handleKey and paintOverlay.
     */
    private CheatTracker cheatTracker = new CheatTracker();

    private boolean sequenceStarted;
    /**
     * Computed in onActivate(true) and used by paintProgress to centre the progress bar
     * vertically.
     */
    private int panelHeight;
    private Sprite transitionSprite;
    /**
     * While true, enterScreen leaves the current sound unchanged for screen 15; handleKey clears
     * it when a transfer screen finishes.
     */
    private boolean inputSuppressed;
    private boolean extraTimeSet;
    private boolean helpShown;
    private boolean skipPending;
    /**
     * Cleared on every enterScreen and set only for transition 19; while false, each handleKey
     * call forces GameMidlet.dirty.
     */
    private boolean keyHandled;

    public MainScreen(DCThrillNY midlet) {
        // Decides, together with moreGamesVisited, which of the two link entries isItemVisible
        // shows on menus 0 and 65539.
        hasMoreGamesLink = GameScreen.getAppText(5) != null;
        gameState = GameScreen.getSettings();
        // smallScreen ends up true exactly when the store is enabled, and the alternate label
        // follows it before any update runs.
        int bootMode = gameState.enabled ? 4 : 2;
        smallScreen = (bootMode == 4);
        ScreenManager.setAltLabelEnabled(smallScreen);

        try {
            // Used by updateScreenIcon as the item fonts for screens 3 and 4; those calls receive
            // null when construction threw.
            titleFont = new TextFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
        } catch (IOException e) {
            // Font loading failed; titleFont stays null
        }

        // Starting with no remembered sound guarantees the first screen with a mapped sound starts
        // it.
        lastKeyMapping = -1;

        // Layout matches saveSettings: byte 0 is the volume (non-zero means sound on) and byte 3
        // is the visited flag, so the record must be at least 4 bytes long.
        byte[] savedSettings = GameScreen.readRecord("settings");
        if (savedSettings != null) {
            moreGamesVisited = savedSettings[3] == 1;
            Defaults.soundOn = savedSettings[0] != 0;
        }
    }

    /**
     * The flag is consumed by the next handleKey call, and forgetting lastKeyMapping makes the
     * next enterScreen restart its sound.
     */
    public final void reset() {
        resetPending = true;
        lastKeyMapping = -1;
    }

    /**
     * Per-update handler whose second argument is used as elapsed time: it is subtracted from the
     * cheat and splash timers and passed to GameFlow.tick. It returns 0 for a skipped update and
     * -1 when nothing changes, and otherwise a screen id or the -2/-3 codes taken from the
     * branches below.
     */
    public final int handleKey(int screenType, int keyCode) {
        if (!keyHandled) {
            GameMidlet.dirty = true;
        }

        // Skip one update after setSkipPending()
        if (skipPending) {
            // Returning before everything else pauses the cheat timer and the splash countdown for
            // this update, and leaves a pending reset for the next call.
            skipPending = false;
            return 0;
        }

        if (resetPending) {
            resetPending = false;
            // The reset flag is cleared for every screen type, but only screen 19 is redirected to
            // 12.
            if (screenType == 19) {
                return 12;
            }
        }

        // Update cheat timer and dismiss overlay on expiry
        int elapsedMs = keyCode;
        // The overlay is removed on the update that brings the timer to zero or below, so 2000 at
        // 40 per update disposes it on the 50th update, and clearing overlayActive stops it from
        // being shown.
        if (cheatTracker.timer > 0) {
            cheatTracker.timer -= elapsedMs;
            if (cheatTracker.timer <= 0 && cheatTracker.overlayMenu != null) {
                cheatTracker.overlayMenu.dispose();
                cheatTracker.overlayMenu = null;
                CheatTracker.overlayActive = false;
            }
        }

        switch (screenType) {
            case 12:
                // Screen 12 ends at once with -2 on every update that reaches the switch.
                return -2;
            case 13:
                timeLeft -= keyCode;
                if (timeLeft < 0) {
                    return -2;
                }
                break;
            case 19:
                // GameFlow results map 1 to screen 12, 4 to 15 and 2 to 14; any other result falls
                // through to the trailing checks, none of which include 19, so the call returns
                // -1.
                int result = GameFlow.tick(keyCode);
                if (result == 1) {
                    return 12;
                } else if (result == 4) {
                    return 15;
                } else if (result == 2) {
                    return 14;
                }
                break;
            case 22:
                int result2 = GameFlow.tick(keyCode);
                // Only result 2 ends screen 22; everything else keeps it running with -1.
                if (result2 == 2) {
                    return -2;
                }
                break;
            case 14:
            case 15: {
                GameMidlet.dirty = true;
                // Accumulates elapsed time for the transfer and marks the display dirty on every
                // update while the screen is active.
                Transfer.elapsed += keyCode;
                int transferResult;
                Object[] pending = {};
                if (pending.length == 0) {
                    transferResult = 2;
                } else {
                    Transfer.status = Transfer.nextStatus;
                    Transfer.current = null;
                    ListMenu pendingMenu = null;
                    pendingMenu.tick(keyCode);
                    transferResult = 0;
                }
                // When nothing is pending the result is 2, which clears inputSuppressed and
                // returns -3 on this update.
                if (transferResult != 0) {
                    inputSuppressed = false;
                    return -3;
                }
                break;
            }
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
                // The settings store runs its own update; a non-zero result both finishes the
                // screen and re-derives smallScreen, so 4 turns the alternate label on and any
                // other non-zero value turns it off.
                int menuResult = gameState.update(keyCode);
                if (menuResult != 0) {
                    smallScreen = (menuResult == 4);
                    ScreenManager.setAltLabelEnabled(smallScreen);
                    // Screen 18 finishes with -3, the other settings screens with -2.
                    return screenType == 18 ? -3 : -2;
                }
                break;
            case 24: {
                int stateResult = GameFlow.tick(keyCode);
                // Result 2 resumes the suspended grid game before returning -2, while result 3
                // returns -3 without resuming it.
                if (stateResult == 2) {
                    GridGame.resume();
                    return -2;
                }
                if (stateResult == 3) {
                    return -3;
                }
                break;
            }
            case 23:
            case 25:
            case 26:
            case 27:
            case 28:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
                // For these ids GameFlow's result is passed back unchanged, including 0 or -1.
                return GameFlow.tick(keyCode);
        }

        // These three checks run only when the switch did not return, and send nine more screen
        // ids to GameFlow.tick with its result returned as is.
        if (screenType == 33 || screenType == 43 || screenType == 32) {
            return GameFlow.tick(keyCode);
        }
        if (screenType == 31 || screenType == 30 || screenType == 29) {
            return GameFlow.tick(keyCode);
        }
        if (screenType == 42 || screenType == 34 || screenType == 41) {
            return GameFlow.tick(keyCode);
        }
        // Reached by screen 13 while time remains, by settings screens whose update returned 0,
        // and by any unhandled id.
        return -1;
    }

    public final void paintScreen(int screenType, Graphics g) {
        PlayerProfile profile = GameScreen.getProfile();
        // The profile layer is painted first, so everything below draws over it.
        profile.paint(g);

        switch (screenType) {
            case 13:
                // The splash clears the full 240x320 area and centres splashSprite at (120, 160);
                // splashSprite must have been loaded by entering transition 13.
                g.setColor(BACKGROUND_COLOR);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                splashSprite.draw(g, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2);
                break;
            case 14:
            case 15:
                // The transfer screens draw only the row-coloured gradient background here.
                paintFrame(g);

                ListMenu menu = null;
                if (Transfer.status < 0 && menu != null) {
                    if (Transfer.status == -1) {
                        menu.paint(g, 0, 0);
                    }
                    if (Transfer.status == -2) {
                        menu.paint(g, 0, 0);
                    }
                }
                break;
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
                // The active settings screen is painted at the origin over the gradient, and only
                // while the store is enabled and has a screen.
                paintFrame(g);
                SettingsStore store = gameState;
                if (store.enabled && store.currentScreen != null) {
                    store.currentScreen.paint(g, 0, 0);
                }
                break;
            case 19:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
                GameFlow.paint(g);
                break;
        }

        // These checks mirror the trailing ones in handleKey so that the same nine ids are painted
        // by GameFlow.
        if (screenType == 33 || screenType == 43 || screenType == 32) {
            GameFlow.paint(g);
        }
        if (screenType == 31 || screenType == 30 || screenType == 29) {
            GameFlow.paint(g);
        }
        if (screenType == 42 || screenType == 34 || screenType == 41) {
            GameFlow.paint(g);
        }
    }

    /**
     * Runs on each screen change: transitionType selects most behaviour, screenType refines it,
     * and newScreen becomes currentScreen at the end. The call saves settings for some pairs, may
     * move focus, forwards gameplay transitions to GameFlow, loads or re-shows the splash, and
     * picks the sound for the new screen.
     */
    public final void enterScreen(int screenType, int transitionType, ListMenu newScreen) {
        keyHandled = false;
        // Settings are written for transition 0 or 65539 with screen 2, 42, 65537, 6 or 65541, and
        // for transition 48 with screen 35, so volume and visited-link changes made there persist.
        if ((transitionType == 0 || transitionType == 65539) && (screenType == 2 || screenType == 42 || screenType == 65537)
                || transitionType == 48 && screenType == 35
                || (transitionType == 0 || transitionType == 65539) && (screenType == 6 || screenType == 65541)) {
            saveSettings();
        }

        switch (transitionType) {
            case 0:
                if (screenType == 15) {
                    // Screen 15 gets focus on item 6 after transition 0 and on item 4 after
                    // transition 65539; newScreen must be non-null in these cases.
                    newScreen.setFocusIndex(6);
                }
                break;
            case 19:
                GameFlow.changeScreen(screenType, transitionType);
                // Only transition 19 sets keyHandled, which stops handleKey from forcing a redraw
                // on each update.
                keyHandled = true;
                break;
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
                GameFlow.changeScreen(screenType, transitionType);
                break;
            case 13:
                // Load the splash images on first entry
                if (splashSprite == null) {
                    // The first entry loads both sprites; later entries show an alert with string
                    // 2 instead, keeping the sprites already loaded.
                    splashSprite = new Sprite(ImageStore.load(65621, true), true);
                    titleLabel = new Sprite(ImageStore.load(65619, true), true);
                } else {
                    String splashText = GameScreen.getString(2);
                    ListMenu.showAlert(splashText, DCThrillNY.display, 222);
                }
                // The splash gets 5000 rather than the 3000 default, and extraTimeSet makes
                // onActivate add titleLabel's height to panelHeight, which is safe because this
                // branch guarantees titleLabel was created.
                timeLeft = 5000;
                extraTimeSet = true;
                break;
            case 65539:
                if (screenType == 15) {
                    newScreen.setFocusIndex(4);
                }
                break;
        }

        // Nine more transition ids are sent to GameFlow.changeScreen, matching the trailing checks
        // in handleKey and paintScreen.
        if (transitionType == 33 || transitionType == 43 || transitionType == 32) {
            GameFlow.changeScreen(screenType, transitionType);
        }
        if (transitionType == 31 || transitionType == 30 || transitionType == 29) {
            GameFlow.changeScreen(screenType, transitionType);
        }
        if (transitionType == 42 || transitionType == 34 || transitionType == 41) {
            GameFlow.changeScreen(screenType, transitionType);
        }

        // Pick the sound for the new screen and play it when it changes
        lastKeyCode = screenType;
        // While inputSuppressed is set, entering screen 15 leaves the sound state and
        // lastKeyMapping untouched.
        if (inputSuppressed && screenType == 15) {
            // Suppress
        } else {
            int key = transitionType;
            if (inputSuppressed && (key == 15 || lastKeyCode == 15)) {
                // Suppress
            } else {
                // Transition ids in the first group map to sound 65546 and those in the second to
                // 65548; every other id leaves -1, which stops the current player.
                int inputMapping = -1;
                switch (key) {
                    case 0:
                    case 1:
                    case 9:
                    case 11:
                    case 13:
                    case 23:
                    case 25:
                    case 26:
                    case 28:
                    case 65542:
                    case 29:
                    case 30:
                    case 31:
                    case 34:
                    case 40:
                    case 32:
                    case 33:
                    case 65546:
                    case 65543:
                    case 65545:
                    case 65539:
                    case 65547:
                    case 65540:
                    case 65544:
                        inputMapping = 65546;
                        break;
                    case 8:
                    case 10:
                    case 22:
                    case 24:
                    case 27:
                    case 19:
                    case 36:
                    case 38:
                    case 39:
                    case 65538:
                    case 37:
                        inputMapping = 65548;
                        break;
                }

                if (inputMapping != -1) {
                    // A sound is started only when the mapping differs from the last one, so going
                    // from transition 0 to transition 1 (both 65546) plays it once and lets it
                    // continue.
                    if (inputMapping != lastKeyMapping) {
                        GameScreen.playSound(inputMapping, -1);
                    }
                } else {
                    GameScreen.releaseCurrentPlayer();
                }
                // Remembering -1 as well means that after a silent screen the next mapped sound
                // always starts.
                lastKeyMapping = inputMapping;
            }
        }

        // Stored so that handleAction 18 and 42 can read the selected option of the screen that is
        // showing.
        this.currentScreen = newScreen;
    }

    public final void dispatchEvent(int screenType, int keyCode, int eventType) {
        // A press counts as select either as event type 0 whose game-action key is 53, or as event
        // type 3 whose soft key has priority 0.
        int keyAction = GameScreen.gameActionToKey(keyCode);
        boolean selectPressed = (eventType == 0 && keyAction == 53) ||
                (eventType == 3 && GameScreen.getSoftkeyPriority(keyCode) == 0);

        switch (screenType) {
            case 12:
            case 13:
                if (selectPressed) {
                    // Setting the countdown to zero ends the splash on the next update with a
                    // positive elapsed time, because handleKey tests for below zero.
                    timeLeft = 0;
                }
                break;
            case 14:
            case 15:
                break;
            case 0:
            case 65539:
                // Cheat code detection
                if (eventType == 0 && GameScreen.getAppText(16) != null) {
                    if (cheatTracker.history == null) {
                        // The history is sized to match the sequence on first use, making it a
                        // ring buffer of the most recent key actions.
                        cheatTracker.history = new int[cheatTracker.sequence.length];
                    }
                    // Writes at writeIndex mod length and then compares from writeIndex+1, which
                    // is the oldest entry; with length 4 and writeIndex 5 it writes slot 1 and
                    // compares slots 2, 3, 0, 1 against sequence[0..3].
                    cheatTracker.history[cheatTracker.writeIndex % cheatTracker.sequence.length] = keyAction;

                    int mismatch = 0;
                    for (int i = 0; i < cheatTracker.sequence.length && mismatch == 0; i++) {
                        int held = cheatTracker.history[(cheatTracker.writeIndex + i + 1) % cheatTracker.sequence.length];
                        int wanted = cheatTracker.sequence[i];
                        if (held != wanted) {
                            mismatch = 1;
                        }
                    }

                    // Fires once per tracker because cheatsEnabled stays true afterwards.
                    if (mismatch == 0 && !cheatTracker.cheatsEnabled) {
                        // Turning on the cheat first disables saving.
                        GameFlow.disableSaving();
                        cheatTracker.cheatsEnabled = true;
                        System.out.println("smCheatEnabled: " + cheatTracker.cheatsEnabled);
                        System.out.println("Cheats enabled");

                        // The prompt is as tall as the screen width less one line and is centred
                        // in the 320-pixel height; a line height of 20 gives height 220 at y 50,
                        // with the box at x 30 and 180 wide.
                        int promptHeight = SCREEN_WIDTH - GameScreen.getLineHeight();
                        int promptY = (SCREEN_HEIGHT - promptHeight) >> 1;
                        // handleKey counts this 2000 down by elapsed time and disposes the overlay
                        // when it runs out.
                        cheatTracker.timer = 2000;
                        cheatTracker.overlayMenu = new ListMenu();
                        cheatTracker.overlayMenu.initItems(1, 1, 3);
                        cheatTracker.overlayMenu.setItem(0, 1, GameScreen.getString(130), null, -1);
                        cheatTracker.overlayMenu.softKeyActions[0] = 1;
                        cheatTracker.overlayMenu.setStyle(4);
                        cheatTracker.overlayMenu.setBounds(30, promptY, 180, promptHeight);
                        CheatTracker.overlayActive = true;
                    }

                    // The index advances on every key-down that reaches this block, match or not,
                    // so the buffer keeps sliding.
                    cheatTracker.writeIndex++;
                }
                break;
            case 19:
                GameFlow.handleKey(keyCode, eventType);
                break;
            default:
                // Java matches switch cases by value, so placing default before the settings cases
                // does not change which ids reach it.
                if (screenType == 22 || screenType == 23 || screenType == 24 ||
                        screenType == 25 || screenType == 26 || screenType == 27 ||
                        screenType == 28 || screenType == 35 || screenType == 36 ||
                        screenType == 37 || screenType == 38 || screenType == 39 ||
                        screenType == 40) {
                    GameFlow.handleKey(keyCode, eventType);
                }
                break;
            case 4:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
                SettingsStore store = gameState;
                // Keys reach the settings screen only while the store is enabled, not finished,
                // and has a current screen.
                if (store.enabled && !store.finished && store.currentScreen != null) {
                    store.currentScreen.handleKey(keyCode, eventType);
                }
                break;
        }

        if (screenType == 33 || screenType == 43 || screenType == 32) {
            GameFlow.handleKey(keyCode, eventType);
        }
        if (screenType == 31 || screenType == 30 || screenType == 29) {
            GameFlow.handleKey(keyCode, eventType);
        }
        if (screenType == 42 || screenType == 34 || screenType == 41) {
            GameFlow.handleKey(keyCode, eventType);
        }
    }

    /**
     * Answers numbered conditions for the menu flow; several also redirect through
     * ScreenManager.setScreenId as a side effect. Unlisted ids return false.
     */
    public final boolean evaluateCheck(int checkId) {
        switch (checkId) {
            case 57:
                return true;
            case 54:
                boolean hasMultipleMissions = GameFlow.gameMode > 1;
                // Condition 54 is true for game modes above 1; for mode 1 it also redirects to
                // screen 15.
                if (!hasMultipleMissions) {
                    ScreenManager.setScreenId(15);
                }
                return hasMultipleMissions;
            case 50:
                return GameFlow.introEnabled;
            case 53:
                boolean moreInSubMission = GameFlow.levelsPlayed > GameFlow.gameMode;
                // Condition 53 is true while levelsPlayed exceeds gameMode; otherwise it opens the
                // score form before returning false.
                if (!moreInSubMission) {
                    ScreenManager.showScoreForm();
                }
                return moreInSubMission;
            case 45:
                return helpShown;
            case 46:
                // Condition 46 applies the stored Defaults.soundOn to the volume and always
                // answers false.
                setSoundOn(Defaults.soundOn);
                return false;
            case 47:
                // Conditions 47 and 48 are answered by the settings store through handleKey with 3
                // and 5 respectively.
                return gameState.handleKey(3);
            case 48:
                return gameState.handleKey(5);
            case 44:
            case 49:
                return false;
            case 51:
            case 52:
                return GameFlow.gameMode > 1;
            case 59:
                if (GameFlow.levelFinished) {
                    return true;
                }
                // Condition 59 is true once the level is finished; until then it redirects to
                // screen 13.
                ScreenManager.setScreenId(13);
                return false;
            case 55:
                // Conditions 55 and 56 redirect to screens 11 and 12, while 62 checks the same two
                // states without redirecting, so 62 is true exactly when 55 or 56 would be.
                if (!GameFlow.unlimitedMode && GameFlow.allStarsAchieved && !GameFlow.finalLevelUnlocked) {
                    ScreenManager.setScreenId(11);
                    return true;
                }
                return false;
            case 56:
                if (!GameFlow.gameFinished && GameFlow.finalLevelUnlocked) {
                    ScreenManager.setScreenId(12);
                    return true;
                }
                return false;
            case 62:
                if (!GameFlow.unlimitedMode && GameFlow.allStarsAchieved && !GameFlow.finalLevelUnlocked) {
                    return true;
                }
                if (!GameFlow.gameFinished && GameFlow.finalLevelUnlocked) {
                    return true;
                }
                return false;
            case 58:
                // Condition 58 redirects to screen 16 on the first unlock state equal to 1 and is
                // false when no entry is 1, including for an empty array.
                for (int i = 0; i < BoardState.unlockStates.length; i++) {
                    if (BoardState.unlockStates[i] == 1) {
                        ScreenManager.setScreenId(16);
                        return true;
                    }
                }
                return false;
            case 60:
                // Condition 60 marks the last level of a row in grid mode 2 at column 11;
                // condition 61 consumes the mark once, copying the row into the cursor only if the
                // round was completed.
                if (GridGame.getMode() == 2 && GridGame.getCurrentColumn() == 11) {
                    GridGame.lastLevelOfRow = true;
                    return true;
                }
                return false;
            case 61:
                if (GridGame.lastLevelOfRow) {
                    if (GridGame.roundCompleted) {
                        GameFlow.cursorRow = GridGame.getCurrentRow();
                    }
                    GridGame.lastLevelOfRow = false;
                    return true;
                }
                return false;
            case 63:
                // Condition 63 redirects only at column 11 of row 3 (to screen 19) or row 6 (to
                // screen 20) after a completed round; rows from 9 up never qualify.
                if (GridGame.roundCompleted && GridGame.getCurrentRow() < 9) {
                    if (GridGame.getCurrentColumn() == 11) {
                        if (GridGame.getCurrentRow() == 3) {
                            GameFlow.cursorRow = GridGame.getCurrentRow();
                            ScreenManager.setScreenId(19);
                            return true;
                        } else if (GridGame.getCurrentRow() == 6) {
                            GameFlow.cursorRow = GridGame.getCurrentRow();
                            ScreenManager.setScreenId(20);
                            return true;
                        }
                    }
                }
                return false;
        }
        return false;
    }

    public final void paintOverlay(int screenType, Graphics g, ListMenu bar) {
        // The bar is painted first, so on menu screens 0 and 65539 the cheat overlay stays on top
        // of it while it exists.
        bar.paint(g);

        if (screenType == 0 || screenType == 65539) {
            if (cheatTracker.overlayMenu != null) {
                cheatTracker.overlayMenu.paint(g);
            }
        }
    }

    private static void paintFrame(Graphics g) {
        // The gradient colours come from row GameFlow.lastRow of RaceView.lightColors, so lastRow
        // must be a valid index with at least two colours in that row.
        ListMenu.fillGradient(g, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, RaceView.lightColors[GameFlow.lastRow][0], RaceView.lightColors[GameFlow.lastRow][1], 1);
    }

    /**
     * Runs the side effect of a menu action id; some ids share a branch, and ids with no case do
     * nothing.
     */
    public final void handleAction(int action) {
        switch (action) {
            case 5:
                // Multiplayer restarts the grid game in its reset mode without changing gameMode
                // or levelsPlayed.
                multiplayer = true;
                GridGame.requestRestart();
                GridGame.resetMode();
                break;
            case -268:
            case 3:
                // Marking the link visited and saving at once makes isItemVisible switch menu 0
                // from item 1 to item 6 and menu 65539 from item 1 to item 4, including after a
                // restart.
                moreGamesVisited = true;
                saveSettings();
                break;
            case -265:
            case 19:
            case 43:
            case 20:
            case 44:
                GameFlow.startGame();
                BoardState.updateUnlocks();
                break;
            case -269:
            case 4:
                multiplayer = false;
                // A single-player start resets mode and level count to 1, restarts the grid, and
                // goes to screen 7 only while the intro is enabled.
                GameFlow.gameMode = 1;
                GameFlow.levelsPlayed = 1;
                GridGame.requestRestart();
                GridGame.resetMode();
                if (GameFlow.introEnabled) {
                    ScreenManager.setScreenId(7);
                }
                break;
            case 39:
                GameFlow.introEnabled = false;
                break;
            case 9:
                ScreenManager.setScreenId(9);
                // The cursor is placed one row above the grid's current row.
                GameFlow.cursorRow = GridGame.getCurrentRow() - 1;
                break;
            case -263:
            case 37:
            case 21:
                GameFlow.clearLevelFlags();
                break;
            case 45:
            case 40:
            case 48:
                GameFlow.showPopup(GameScreen.getString(85), false);
                break;
            case 12:
                GameFlow.paused = false;
                break;
            case 16:
                ScreenManager.updateMainForm();
                ScreenManager.setScreenId(10);
                break;
            case 17:
                break;
            case 29:
                GameFlow.startResultScreen();
                break;
            case 32:
                GameFlow.levelsPlayed = 1;
                ScreenManager.showScoreForm();
                ScreenManager.setScreenId(9);
                break;
            case 33:
                // Actions 33, 34 and 35 choose modes 2, 3 and 4, each restarting the level count
                // at 1.
                GameFlow.gameMode = 2;
                GameFlow.levelsPlayed = 1;
                break;
            case 34:
                GameFlow.gameMode = 3;
                GameFlow.levelsPlayed = 1;
                break;
            case 35:
                GameFlow.gameMode = 4;
                GameFlow.levelsPlayed = 1;
                break;
            case 10:
                // The cursor returns to the last stored column and row.
                GameFlow.cursorCol = GameFlow.lastCol;
                GameFlow.cursorRow = GameFlow.lastRow;
                break;
            case 2:
                GameFlow.cursorRow = GridGame.findPreviousRow();
                break;
            case 28:
                // The cursor follows the current row only after a completed round; either way play
                // continues, the same as action -262.
                if (GridGame.roundCompleted) {
                    GameFlow.cursorRow = GridGame.getCurrentRow();
                }
                GameFlow.continueGame();
                break;
            case 11:
                GameFlow.travelTo(GameFlow.currentDestination(), true);
                GameFlow.refreshMap();
                break;
            case 27:
            case 36:
                GameFlow.recordLevelResult();
                break;
            case 30:
                GridGame.requestRowChange();
                break;
            case 23:
                ScreenManager.setScreenId(2);
                break;
            case 24:
                ScreenManager.setScreenId(3);
                break;
            case 25:
                ScreenManager.setScreenId(4);
                break;
            case 26:
                ScreenManager.setScreenId(5);
                break;
            case 31:
                ScreenManager.setScreenId(14);
                GameFlow.cursorCol = GameFlow.lastCol;
                GameFlow.cursorRow = GameFlow.lastRow;
                break;
            case 18:
            case 42:
                int i = action == 42 ? 0 : 1;
                // Action 42 reads option 0 and 18 reads option 1 of the current screen, matching
                // where updateScreenIcon writes the sound state for screens 2 and 6/65541; a
                // non-zero choice turns sound on.
                setSoundOn(currentScreen.selectedOptions[i] != 0);
                GameScreen.playSound(65547, 1);
                break;
            case 6:
                ScreenManager.setScreenId(8);
                break;
            case -257:
                break;
            case -258:
                // The link is opened on a new thread.
                new LinkOpenerThread().start();
                break;
            case -264:
                GameFlow.startResultScreen();
                break;
            case -262:
                if (GridGame.roundCompleted) {
                    GameFlow.cursorRow = GridGame.getCurrentRow();
                }
                GameFlow.continueGame();
                break;
            case 46:
                setSoundOn(true);
                break;
            case 47:
                setSoundOn(false);
                break;
            case -256:
                break;
        }
    }

    /**
     * Returns the text for one menu label: li 0 on menus 65539 and 0 is the store's link label, li
     * 6 on 65539 and li 10 on 0 get null, and every other label is looked up in the string table
     * by labelId.
     */
    public final String getLabelText(int screenId, int labelId, int li) {
        if (screenId == 65546 && li == 0 && smallScreen) {
            // On screen 65546 in small-screen mode the first label looks up string -2 instead.
            labelId = -2;
        }
        if (screenId == 65539) {
            if (li == 0) {
                return gameState.getLinkLabel();
            } else if (li == 6) {
                return null;
            }
        } else if (screenId == 0) {
            if (li == 0) {
                return gameState.getLinkLabel();
            } else if (li == 10) {
                return null;
            }
        }
        return GameScreen.getString(labelId);
    }

    public final void updateScreenIcon(int screenId, ListMenu item, int iconType) {
        // Icon type 0 is ignored, type 1 applies titleFont to screens 3 and 4, and type 2 mirrors
        // the volume into a two-option selector.
        if (iconType == 0) {
            return;
        }
        if (iconType == 1) {
            switch (screenId) {
                case 3:
                case 4:
                    item.setFonts(null, titleFont, titleFont);
                    break;
            }
        } else if (iconType == 2) {
            int volume = GameScreen.getVolume();
            int selected;
            // Any non-zero volume shows as option 1, and setSoundOn only ever sets 0 or 3.
            if (volume == 0) {
                selected = 0;
            } else {
                selected = 1;
            }
            switch (screenId) {
                case 2:
                    item.selectedOptions[0] = selected;
                    break;
                case 6:
                case 65541:
                    item.selectedOptions[1] = selected;
                    break;
            }
        }
    }

    public static boolean isAcceptCommand(int keyType) {
        // Only key types 4 and 5 are not accept commands.
        return keyType != 4 && keyType != 5;
    }

    /**
     * Allowed moves: into 1 from 0 or 2, 0 to 6, 2 to 7, 8 or 9, and 6 to 12; for example 2 to 8
     * is true and 6 to 1 is false.
     */
    public static boolean isValidTransition(int from, int to) {
        if (to == 1) {
            return from == 0 || from == 2;
        } else if (from == 0) {
            return to == 6;
        } else if (from == 2) {
            return to == 7 || to == 8 || to == 9;
        } else if (from == 6) {
            return to == 12;
        }
        return false;
    }

    /**
     * Returns how many load steps screen index needs; index 0 also records its step count in
     * GameFlow.pendingSubscreen and switches to screen 21, and unlisted indices return 0.
     */
    public final int getLoadStepCount(int index) {
        int height = 0;
        switch (index) {
            case 0:
                int spriteHeight = sequenceStarted ? 0 : 1;
                int barSpacing = Preload.done ? 0 : 10;
                // The count is 1 until the sequence has started plus 10 while preloading is not
                // done; a fresh start gives 11, stored as pendingSubscreen, and 14 is returned
                // after adding 3.
                height = spriteHeight + barSpacing;
                GameFlow.pendingSubscreen = height;
                ScreenManager.setScreenId(21);
                height += 3;
                break;
            case 1:
                ScreenManager.setScreenId(1);
                height += 3;
                break;
            case 3:
                height = 4;
                break;
            case 4:
                height = 1;
                break;
            case 2:
            case 5:
            case 11:
            case 13:
                // These indices take their count from GameFlow, matching the indices that
                // onLoadAction and onUnload hand to GameFlow.
                height = GameFlow.resolveNextScreen(index);
                break;
        }
        return height;
    }

    /**
     * Performs one load step; for screen 0 it also creates one preload layer per step until step 9
     * marks preloading done.
     */
    public final void onLoadAction(int screenType, int itemIndex) {
        switch (screenType) {
            case 0:
                if (!sequenceStarted) {
                    sequenceStarted = true;
                }
                int step = itemIndex;

                if (!Preload.done) {
                    // Each step from 0 to 8 creates the layer with the same number, and step 9
                    // sets done, so later load sequences skip creation.
                    switch (step) {
                        case 0:
                            Preload.layer0 = new Sprite(65636);
                            break;
                        case 9:
                            Preload.done = true;
                            break;
                        case 8:
                            Preload.layer8 = new Sprite(131141);
                            break;
                        case 7:
                            Preload.layer7 = new Sprite(131140);
                            break;
                        case 6:
                            Preload.layer6 = new Sprite(131138);
                            break;
                        case 5:
                            Preload.layer5 = new Sprite(131139);
                            break;
                        case 4:
                            Preload.layer4 = new Sprite(65681);
                            break;
                        case 3:
                            Preload.layer3 = new Sprite(65684);
                            break;
                        case 2:
                            Preload.layer2 = new Sprite(65682);
                            break;
                        case 1:
                            Preload.layer1 = new Sprite(65683);
                            break;
                    }
                }
                // Every screen-0 step also sets up the subscreen chosen in getLoadStepCount with
                // this item index.
                ScreenManager.setupScreen(GameFlow.pendingSubscreen, itemIndex);
                break;
            case 1:
            case 2:
            case 5:
            case 11:
            case 13:
                GameFlow.onCommand(screenType, itemIndex);
                break;
            case 4:
                GameFlow.loadProgress();
                break;
            case 3:
                if (itemIndex == 0) {
                    // Step 0 stores the store's answer to key 2 in helpShown, step 1 builds the
                    // store's screens only when that answer was true, and step 2 loads the
                    // sprites.
                    helpShown = gameState.handleKey(2);
                } else if (itemIndex == 1) {
                    if (helpShown) {
                        gameState.buildScreens();
                    }
                } else if (itemIndex == 2) {
                    introLabel = new Sprite(131131);
                    transitionSprite = null;
                    // Once transitionSprite is set, paintProgress draws the sprite reveal instead
                    // of the bar.
                    transitionSprite = new Sprite(131092);
                }
                break;
        }
    }

    /**
     * Undoes what loading created: screen 0 clears sequenceStarted so the next load counts its
     * extra step again and disposes every screen, and screen 3 releases introLabel, which assumes
     * load step 2 has run.
     */
    public final void onUnload(int screenType) {
        switch (screenType) {
            case 0:
                sequenceStarted = false;
                ScreenManager.disposeAll();
                break;
            case 1:
            case 2:
            case 5:
            case 11:
            case 13:
                GameFlow.onScreenLeave(screenType);
                break;
            case 4:
                splashSprite = null;
                break;
            case 3:
                introLabel.release();
                introLabel = null;
                break;
        }
    }

    /**
     * Number of entry steps for onEntryStep: 3 for most gameplay screens, 4 for screen 37, 100 for
     * screens 14, 15 and 18, and 0 otherwise.
     */
    public static int getEntryStepCount(int screenId) {
        switch (screenId) {
            case 28:
            case 27:
            case 43:
            case 38:
            case 39:
            case 40:
                return 3;
            case 37:
                return 4;
            case 15:
            case 14:
            case 18:
                return 100;
            default:
                return 0;
        }
    }

    /**
     * Activation stops the sound and forgets the last mapping, so the next screen restarts its
     * sound; deactivation resumes the game screen.
     */
    public final boolean onActivate(boolean activated) {
        if (activated) {
            GameScreen.releaseCurrentPlayer();
            lastKeyMapping = -1;
            // With extraTimeSet and a 40-pixel title the panel is 40 + 15 + 12 = 67 pixels;
            // without it the panel is 27.
            panelHeight = (extraTimeSet ? titleLabel.getHeight() : 0) + 15 + Math.max(12, 5);
        } else {
            GameScreen.instance.resume();
        }
        return false;
    }

    public final void onEntryStep(int index, int dir) {
        switch (index) {
            case 28:
            case 27:
            case 43:
            case 38:
            case 39:
            case 40:
                ScreenManager.setupScreen(0, dir);
                break;
            case 37:
                ScreenManager.buildPanel(dir);
                break;
            case 15:
            case 14:
                new LinkOpenerThread().start();
                break;
            case 18:
                // Only a step with dir 1 asks the store to handle key 4 and rebuild its screens.
                if (dir == 1) {
                    gameState.handleKey(4);
                    gameState.buildScreens();
                }
                break;
        }
    }

    public static void onExit(int screenType) {
        switch (screenType) {
            case 27:
            case 28:
            case 38:
            case 39:
            case 40:
                ScreenManager.disposeAll();
                break;
            case 37:
                ScreenManager.disposeMainForm();
                break;
            case 24:
                // Leaving screen 24 resumes a suspended grid game before saving progress.
                if (GridGame.isSuspended()) {
                    GridGame.resume();
                }
                GameFlow.saveProgress();
                break;
        }
    }

    private static void setSoundOn(boolean enabled) {
        // Sound on is volume 3 and off is 0.
        int mode = 0;
        if (enabled) {
            mode = 3;
        }
        GameScreen.setVolume(mode);
    }

    private void saveSettings() {
        // Four bytes in the layout the constructor reads; bytes 1 and 2 stay zero.
        byte[] data = new byte[4];
        data[0] = (byte) GameScreen.getVolume();
        data[3] = moreGamesVisited ? (byte) 1 : (byte) 0;
        GameScreen.saveRecordChecked("settings", data, 1);
    }

    public final void setSkipPending() {
        skipPending = true;
    }

    /**
     * Unlisted screens and items are visible by default, so the explicit true entries only
     * document them.
     */
    private boolean isItemVisible(int screenClass, int itemId) {
        switch (screenClass) {
            case 0:
                if (itemId == 7) return false;
                // Of the two link items only one shows at a time: item 1 before the link was
                // visited and item 6 after, and neither shows without a link.
                if (itemId == 1) return hasMoreGamesLink && !moreGamesVisited;
                if (itemId == 6) return hasMoreGamesLink && moreGamesVisited;
                if (itemId == 3) return true;
                if (itemId == 4) return true;
                if (itemId == 0) return gameState.getLinkLabel() != null;
                if (itemId == 10) return false;
                if (itemId == 4) return true;
                break;
            case 1:
                if (itemId == 2) return true;
                if (itemId == 3) return true;
                break;
            case 2:
                if (itemId == 0) return true;
                if (itemId == 1) return false;
                if (itemId == 2) return false;
                if (itemId == 3) return false;
                break;
            case 65539:
                if (itemId == 5) return false;
                if (itemId == 1) return hasMoreGamesLink && !moreGamesVisited;
                if (itemId == 4) return hasMoreGamesLink && moreGamesVisited;
                if (itemId == 3) return true;
                if (itemId == 0) return gameState.getLinkLabel() != null;
                if (itemId == 6) return false;
                break;
            case 65541:
            case 6:
                if (itemId == 0) return true;
                if (itemId == 1) return true;
                if (itemId == 2) return false;
                if (itemId == 3) return false;
                // Item 4 of screens 6 and 65541 appears only in game mode 1.
                if (itemId == 4) return GameFlow.gameMode == 1;
                break;
            case 65540:
                if (itemId == 0) return true;
                break;
        }
        return true;
    }

    public final void setLabel(ListMenu item, String text, Sprite sprite, int style) {
        // A sprite replaces the title text, and once an item has a sprite hasSprites stays true
        // even if a later call passes none.
        String labelText = sprite == null ? text : null;
        item.setTitle(labelText, null, style);
        item.hasSprites = item.hasSprites || sprite != null;
        item.titleSprite = sprite;
    }

    public static void addItem(int screenId, ListMenu item, int itemId, int option1, int initValue) {
        // Screen 65538 fills its items from the ranking list; every other screen uses the plain
        // item setup.
        if (screenId == 65538) {
            GameFlow.fillRankingList(item, itemId, initValue);
        } else {
            item.initItems(itemId, option1, initValue);
        }
    }

    public static void setText(ListMenu item, String text, Image icon, int style) {
        item.setTitle(icon == null ? text : null, icon, style);
    }

    public final void setFlag(int screenId, ListMenu item, int flagType, int slot) {
        // On screen 36, after the first level, flag type 5 is not applied, so the slot keeps its
        // previous action.
        if (screenId == 36 && GameFlow.levelsPlayed > 1 && flagType == 5) {
            return;
        }
        item.softKeyActions[slot] = flagType;
    }

    public final void setEntry(int screenId, ListMenu item, int itemId, int textEnabled, String text, Sprite sprite, Image[] images, int style) {
        if (screenId == 36 && itemId == 0) {
            // Item 0 of screen 36 has levelsPlayed put into its text.
            text = GameScreen.formatString(text, new String[]{"" + GameFlow.levelsPlayed});
        }
        if (isItemVisible(screenId, itemId)) {
            if (sprite != null) {
                item.setItemSprite(itemId, textEnabled, text, sprite, style);
            } else {
                item.setItem(itemId, textEnabled, text, images, style);
            }
        }
        // Item 1 of menus 0 and 65539 gets a 1900/100 flash timing whether or not it is visible;
        // the timing array is created on first use sized by itemCount, so itemCount must exceed 1.
        if (screenId == 65539 || screenId == 0) {
            if (itemId == 1) {
                int[] flashPattern = {1900, 100};
                if (item.flashTimings == null) {
                    item.flashTimings = new int[item.itemCount][];
                }
                item.flashTimings[itemId] = flashPattern;
            }
        }
    }

    public final void setOptionEntry(int screenId, ListMenu item, int itemId, String text, Sprite iconSprite, Image[] iconImages, String[] options, Sprite optSprite, Image[] optImages, int defaultIndex) {
        if (isItemVisible(screenId, itemId)) {
            if (iconSprite != null || optSprite != null) {
                int initIndex = defaultIndex;
                Sprite optionSprite = optSprite;
                String[] optionTexts = options;
                Sprite itemSprite = iconSprite;
                String displayText = text;
                int idx = itemId;
                ListMenu menu = item;
                // The item is set up with text only and the sprites are attached afterwards, with
                // the option count raised to at least the option sprite's frame count.
                item.setOptions(idx, displayText, null, optionTexts, null, initIndex);
                menu.optionCounts[idx] = Math.max(menu.optionCounts[idx], optionSprite != null ? optionSprite.getFrameCount() : 0);
                menu.itemSprites[idx] = new Sprite[] { itemSprite };
                menu.optionSprites[idx] = optionSprite;
            } else {
                item.setOptions(itemId, text, iconImages, options, optImages, defaultIndex);
            }
        }
    }

    public static void setStyle(ListMenu item, int style) {
        item.setStyle(style);
    }

    public final void layoutScreen(ListMenu item) {
        int menuWidth;
        int menuHeight;
        // Styles 4 and 5 are centred in the area above one text line; a preferred width of 200,
        // height 150 and line height 20 give bounds (20, 75, 200, 150). Other styles fill the
        // screen.
        boolean isTabLayout = item.styleId == 4 || item.styleId == 5;

        if (isTabLayout) {
            int availableHeight = SCREEN_HEIGHT - GameScreen.getLineHeight();
            menuWidth = item.preferredWidth(SCREEN_WIDTH);
            menuHeight = item.measure(menuWidth, availableHeight);
            int x = (SCREEN_WIDTH - menuWidth) >> 1;
            int y = (availableHeight - menuHeight) >> 1;
            item.setBounds(x, y, menuWidth, menuHeight);
        } else {
            item.setBounds(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
    }

    /**
     * Screens 33, 3, 13, 12 and 4 cannot be closed; all others can.
     */
    public static boolean allowsClose(int screenId) {
        switch (screenId) {
            case 33:
            case 3:
            case 13:
            case 12:
            case 4:
                return false;
            default:
                return true;
        }
    }

    public final void paintProgress(Graphics g, int progress) {
        // The bar height is 12, the larger of the two constants.
        int menuH = Math.max(12, 5);
        int barY = ((SCREEN_HEIGHT - panelHeight) >> 1) + 5;

        g.setColor(BACKGROUND_COLOR);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        if (transitionSprite != null) {
            int spriteH = transitionSprite.getHeight();
            // Frame 0 is drawn whole, then frame 1 is clipped to the bottom revealH rows so it
            // fills upward; with a 100-pixel sprite, progress 49 reveals 50 rows and progress 99
            // reveals all of it.
            int revealH = (spriteH * (progress + 1)) / 100;
            int spriteY = (SCREEN_HEIGHT - spriteH) >> 1;
            // A sprite taller than the screen uses y 0 as its draw position.
            int spriteBottom = spriteY >= 0 ? spriteY + spriteH : 0;

            transitionSprite.setFrame(0);
            transitionSprite.draw(g, SCREEN_WIDTH / 2, spriteBottom);
            g.setClip(0, spriteY + spriteH - revealH, SCREEN_WIDTH, revealH);
            transitionSprite.setFrame(1);
            transitionSprite.draw(g, SCREEN_WIDTH / 2, spriteBottom);
            // The clip is reset to the whole screen so later drawing is not cut off.
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        } else {
            // The fill grows in proportion to progress, so progress 50 fills 58 of the 116 pixels,
            // drawn 2 pixels inside the outline and 8 pixels tall.
            int barFill = (progress * BAR_WIDTH) / 100;
            g.setColor(BAR_OUTLINE_COLOR);
            g.drawRect(60, barY, 119, menuH - 1);
            g.setColor(BAR_FILL_COLOR);
            g.fillRect(62, barY + 2, barFill, menuH - 4);
        }
    }
}
