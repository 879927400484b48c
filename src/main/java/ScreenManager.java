/*
 * Builds, places, updates and draws a set of list menus for one numbered screen at a time, all
 * held in static fields and selected by screenId. setupScreen runs in three phases counted from a
 * base: it creates and titles the forms, then fills their items, then measures and places them.
 * After setup, tick, paintScreen and handleKeyEvent each send their work to the one form the
 * current id selects. handleKeyEvent latches navigation flags, and tick turns them into a return
 * code, where -1 means stay on the screen. buildPanel creates, fills and places a results form in
 * separate steps, and the dispose methods free forms according to the id that is current when they
 * are called.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenManager {
    /**
     * Chooses between two strings for the first item of screen 21 at phase base+1, and is read
     * nowhere else.
     */
    private static boolean altLabelEnabled = false;
    
    /**
     * Argument array used by showScoreForm, which allocates a new one on each call.
     */
    private static String[] stringArgs = null;
    
    /**
     * tick, paintScreen, handleKeyEvent and resetInputState use the form selected by screenId
     * without a null check, so the matching setupScreen phases must have run first.
     */
    private static ListMenu mainForm;
    private static ListMenu leftForm;
    private static ListMenu rightForm;
    
    /**
     * These four forms are built together for screen 1; screens 2 to 5 each route to one of them.
     */
    private static ListMenu topLeftForm;
    private static ListMenu topRightForm;
    
    private static ListMenu bottomLeftForm;
    private static ListMenu bottomRightForm;
    
    /**
     * Sprite picked in buildPanel kind 2 from the score ratio, kept here so that disposeMainForm
     * can release it.
     */
    private static Sprite statusIcon;
    
    /**
     * Drives every method below; 65538 is handled like 14, and tick itself moves the id from 16 to
     * 17 to 18.
     */
    private static int screenId;
    
    /**
     * Set by handleKeyEvent and cleared by tick when it acts on one, or all at once by
     * resetInputState; a flag the current screen never checks stays set until that reset.
     */
    private static boolean navUp;
    private static boolean navSelect;
    private static boolean navDown;
    private static boolean navBack;
    
    public static void setAltLabelEnabled(boolean enabled) {
        altLabelEnabled = enabled;
    }
    
    /**
     * Only stores the id; no form is built or freed until setupScreen or a dispose method runs.
     */
    public static void setScreenId(int id) {
        screenId = id;
    }
    
    public static void updateMainForm() {
        if (mainForm != null) {
            mainForm.resetScrollState();
        }
    }
    
    /**
     * Each call runs one phase, chosen by phase minus base: 0 creates and titles forms, 1 fills
     * their items, 2 measures and places them; any other offset does nothing. The phases must run
     * in order, because phase 1 calls setItem on forms that phase 0 created.
     */
    public static void setupScreen(int base, int phase) {
        if (phase == base) {
            // Ids not listed here, such as 6, 7, 11, 12, 14, 19 and 20, get only mainForm, while
            // 15 gets only rightForm and 8 only leftForm.
            if (screenId == 1) {
                topLeftForm = new ListMenu();
                topRightForm = new ListMenu();
                bottomLeftForm = new ListMenu();
                bottomRightForm = new ListMenu();
            } else if (screenId == 8) {
                leftForm = new ListMenu();
            } else if (screenId == 16) {
                mainForm = new ListMenu();
                leftForm = new ListMenu();
                rightForm = new ListMenu();
            } else if (screenId == 15) {
                rightForm = new ListMenu();
            } else if (screenId == 21) {
                mainForm = new ListMenu();
                leftForm = new ListMenu();
                rightForm = new ListMenu();
            } else {
                mainForm = new ListMenu();
            }
            
            // Screen 1 sets up its four quadrant forms in this separate block; the chain below
            // handles the other screens.
            if (screenId == 1) {
                topLeftForm.initItems(1, 1, 1);
                topLeftForm.setTitle(GameScreen.getString(75), null, 1);
                topLeftForm.setStyle(5);
                
                topRightForm.initItems(1, 1, 1);
                topRightForm.setTitle(GameScreen.getString(79), null, 1);
                topRightForm.setStyle(5);
                
                bottomLeftForm.initItems(1, 1, 1);
                bottomLeftForm.setTitle(GameScreen.getString(77), null, 1);
                bottomLeftForm.setStyle(5);
                
                bottomRightForm.initItems(1, 1, 1);
                bottomRightForm.setTitle(GameScreen.getString(80), null, 1);
                bottomRightForm.setStyle(5);
            }
            
            if (screenId == 6) {
                // Nine item slots; phase base+1 fills slots 0 to 7.
                mainForm.initItems(1, 9, 1);
                mainForm.setTitle(GameScreen.getString(6), null, 1);
                mainForm.setStyle(5);
            } else if (screenId == 7) {
                mainForm.initItems(1, 1, 0);
                mainForm.setTitle(GameScreen.getString(40), null, 1);
                mainForm.setStyle(5);
            } else if (screenId == 14 || screenId == 65538) {
                // The slot count follows GameFlow.gameMode, which matches the number of score
                // lines written at base+1.
                mainForm.initItems(1, GameFlow.gameMode, 1);
                mainForm.setTitle(GameScreen.getString(7), null, 1);
                mainForm.setStyle(5);
            } else if (screenId == 15) {
                // Screen 15 gets no title; its two items are filled at base+1.
                rightForm.initItems(1, 2, 1);
                rightForm.setStyle(4);
            } else if (screenId == 16) {
                mainForm.initItems(1, 4, 1);
                mainForm.setTitle(GameScreen.getString(86), null, 1);
                mainForm.setStyle(5);
                
                leftForm.initItems(1, 4, 1);
                leftForm.setTitle(GameScreen.getString(86), null, 1);
                leftForm.setStyle(5);
                
                rightForm.initItems(1, 4, 1);
                rightForm.setTitle(GameScreen.getString(86), null, 1);
                rightForm.setStyle(5);
            } else if (screenId == 19 || screenId == 20) {
                mainForm.initItems(1, 1, 1);
                mainForm.setStyle(4);
            } else if (screenId == 8) {
                leftForm.initItems(1, 1, 1);
                leftForm.setTitle(GameScreen.getString(131), null, 1);
                leftForm.setStyle(5);
            } else if (screenId == 11 || screenId == 12) {
                mainForm.initItems(1, 1, 0);
                mainForm.setTitle(GameScreen.getString(42), null, 1);
                mainForm.setStyle(5);
            } else if (screenId == 21) {
                mainForm.initItems(1, 2, 0);
                mainForm.setTitle(GameScreen.getString(146), null, 1);
                mainForm.setStyle(5);
                
                leftForm.initItems(1, 1, 1);
                leftForm.setTitle(GameScreen.getString(131), null, 1);
                leftForm.setStyle(5);
                
                rightForm.initItems(1, 1, 1);
                rightForm.setTitle(GameScreen.getString(131), null, 1);
                rightForm.setStyle(5);
            }
        } else if (phase == base + 1) {
            String text = null;
            
            if (screenId == 1) {
                topLeftForm.setItem(0, 1, GameScreen.getString(76), null, 0);
                topLeftForm.setFonts(DCThrillNY.largeFont, DCThrillNY.smallFont, DCThrillNY.smallFont);
                
                topRightForm.setItem(0, 1, GameScreen.getString(82), null, 0);
                topRightForm.setFonts(DCThrillNY.largeFont, DCThrillNY.smallFont, DCThrillNY.smallFont);
                
                bottomLeftForm.setItem(0, 1, GameScreen.getString(78), null, 0);
                bottomLeftForm.setFonts(DCThrillNY.largeFont, DCThrillNY.smallFont, DCThrillNY.smallFont);
                
                bottomRightForm.setItem(0, 1, GameScreen.getString(81), null, 0);
                bottomRightForm.setFonts(DCThrillNY.largeFont, DCThrillNY.smallFont, DCThrillNY.smallFont);
            } else if (screenId == 6) {
                // Builds eight statistic lines. The search for the best-rated level below uses
                // strict greater-than, so a tie keeps the first cell in row-major order, and found
                // stays false when no rating is above zero.
                int bestScore = 0;
                int bestRow = 0;
                int bestColumn = 0;
                boolean found = false;
                int total = GameFlow.sumBestScores();
                String label = GameScreen.getString(66);
                String[] scoreArgs = new String[]{Integer.toString(total)};
                text = GameScreen.formatString(label, scoreArgs);
                mainForm.setItem(0, 1, new StringBuffer().append(text).append("\\n").toString(), null, 0);
                
                // Splits play time in milliseconds into hours, minutes and seconds by repeated
                // subtraction; for example, 3,725,000 ms gives 3725 s, which is 1 h with 125 s
                // left, then 2 min and 5 s.
                int elapsed = BoardState.playTime / 1000;
                int hours = elapsed / 3600;
                elapsed -= hours * 3600;
                int minutes = elapsed / 60;
                elapsed -= minutes * 60;
                int seconds = elapsed;
                
                label = GameScreen.getString(65);
                String[] elapsedArgs = new String[]{Integer.toString(hours), Integer.toString(minutes), Integer.toString(seconds)};
                text = GameScreen.formatString(label, elapsedArgs);
                mainForm.setItem(1, 1, new StringBuffer().append(text).append("\\n").toString(), null, 0);
                
                int totalRatings = 0;
                
                for (int i = 0; i < 9; i++) {
                    totalRatings += GameFlow.rowStars(i);
                }
                
                // Integer percentage of 495, with the multiply done before the divide to keep
                // precision; for example, a star total of 99 gives 9900 / 495 = 20.
                totalRatings = totalRatings * 100 / 495;
                
                label = GameScreen.getString(68);
                scoreArgs = new String[]{Integer.toString(totalRatings)};
                text = GameScreen.formatString(label, scoreArgs);
                mainForm.setItem(2, 1, new StringBuffer().append(text).append("\\n").toString(), null, 0);
                
                for (int i = 0; i < 9; i++) {
                    for (int j = 0; j < 11; j++) {
                        if (GameFlow.starRatings[i][j] > bestScore) {
                            found = true;
                            bestScore = GameFlow.starRatings[i][j];
                            bestRow = i;
                            bestColumn = j;
                        }
                    }
                }
                
                if (found) {
                    label = GameScreen.getString(69);
                    scoreArgs = new String[]{GameFlow.formatLevelLabel(bestRow, bestColumn)};
                    text = GameScreen.formatString(label, scoreArgs);
                    mainForm.setItem(3, 1, new StringBuffer().append(text).append("\\n").toString(), null, 0);
                } else {
                    // When no level has a rating, slot 3 is still set, but with null text.
                    mainForm.setItem(3, 1, null, null, 0);
                }
                
                label = GameScreen.getString(71);
                // Shifting right by 12 divides by 4096, so 40960 shows as 10.
                scoreArgs = new String[]{Integer.toString(BoardState.distanceRidden >> 12)};
                text = GameScreen.formatString(label, scoreArgs);
                mainForm.setItem(4, 1, text, null, 0);
                
                label = GameScreen.getString(72);
                // Multiplies by 30, then divides by 4096; for example, 8192 gives 245760 >> 12 =
                // 60.
                scoreArgs = new String[]{Integer.toString(BoardState.bestTopSpeed * 30 >> 12)};
                text = GameScreen.formatString(label, scoreArgs);
                mainForm.setItem(5, 1, text, null, 0);
                
                label = GameScreen.getString(73);
                // Halves the stored value and shows the result as hundredths; for example, 2468
                // becomes 1234 and prints as 12.34.
                scoreArgs = new String[]{formatHundredths(BoardState.bestTension >> 1)};
                text = GameScreen.formatString(label, scoreArgs);
                mainForm.setItem(6, 1, text, null, 0);
                
                label = GameScreen.getString(74);
                // Scales by 100 before the 12-bit shift so that two decimals survive; for example,
                // 8192 gives 819200 >> 12 = 200, shown as 2.00.
                scoreArgs = new String[]{formatHundredths(BoardState.bestDistance * 100 >> 12)};
                text = GameScreen.formatString(label, scoreArgs);
                mainForm.setItem(7, 1, text, null, 0);
            } else if (screenId == 7) {
                mainForm.setItem(0, 1, GameScreen.getString(41), null, 0);
                mainForm.setFonts(DCThrillNY.largeFont, DCThrillNY.smallFont, DCThrillNY.smallFont);
            } else if (screenId == 11) {
                mainForm.setItem(0, 1, GameScreen.getString(43), null, 0);
                mainForm.setFonts(DCThrillNY.largeFont, DCThrillNY.smallFont, DCThrillNY.smallFont);
            } else if (screenId == 12) {
                mainForm.setItem(0, 1, GameScreen.getString(44), null, 0);
                mainForm.setFonts(DCThrillNY.largeFont, DCThrillNY.smallFont, DCThrillNY.smallFont);
            } else if (screenId == 14 || screenId == 65538) {
                // used marks the levels already listed so each one appears once; the outer loop
                // works as a selection sort and writes one line per slot, highest score first.
                boolean[] used = new boolean[GameFlow.gameMode];
                
                // List the scores from highest to lowest
                for (int i = 0; i < GameFlow.gameMode; i++) {
                    // Starting at Integer.MIN_VALUE lets negative scores be picked, and strict
                    // greater-than keeps the lowest index on a tie; for example, scores {30, 50,
                    // 30} list as level 2, then level 1, then level 3.
                    int bestScore = Integer.MIN_VALUE;
                    int bestRow = 0;
                    
                    for (int j = 0; j != GameFlow.gameMode; j++) {
                        if (!used[j] && GameFlow.levelScores[j] > bestScore) {
                            bestScore = GameFlow.levelScores[j];
                            bestRow = j;
                        }
                    }
                    
                    used[bestRow] = true;
                    
                    String label = GameScreen.getString(50);
                    // Level numbers are shown counting from 1.
                    String[] scoreArgs = new String[]{Integer.toString(bestRow + 1), Integer.toString(bestScore)};
                    text = GameScreen.formatString(label, scoreArgs);
                    mainForm.setItem(i, 1, text, null, 0);
                }
            } else if (screenId == 15) {
                rightForm.setItem(0, 1, GameScreen.getString(13), null, 0);
                rightForm.setItem(1, 1, GameScreen.getString(9), null, 0);
                rightForm.setFonts(DCThrillNY.largeFont, DCThrillNY.smallFont, DCThrillNY.smallFont);
                rightForm.setFocusIndex(0);
            } else if (screenId == 16) {
                // Each addUnlockPrompt call uses up the next pending unlock, so the main, left and
                // right forms can show up to three different unlocks. The result for mainForm is
                // ignored. If the left form gets nothing, both side forms are disposed and set to
                // null, and tick reads those nulls to end the sequence.
                addUnlockPrompt(mainForm);
                
                if (!addUnlockPrompt(leftForm)) {
                    leftForm.dispose();
                    leftForm = null;
                    
                    rightForm.dispose();
                    rightForm = null;
                    
                    // These returns only leave this phase early; phase base+2 checks the side
                    // forms for null before placing them.
                    return;
                }
                
                if (!addUnlockPrompt(rightForm)) {
                    rightForm.dispose();
                    rightForm = null;
                    
                    return;
                }
            } else if (screenId == 19 || screenId == 20) {
                if (screenId == 19) {
                    text = GameScreen.getString(37);
                } else if (screenId == 20) {
                    text = GameScreen.getString(38);
                }
                
                mainForm.setItem(0, 1, text, null, 0);
                mainForm.setFonts(DCThrillNY.largeFont, DCThrillNY.smallFont, DCThrillNY.smallFont);
            } else if (screenId == 8) {
                leftForm.setItem(0, 1, GameScreen.getString(149), null, 0);
                leftForm.setFonts(DCThrillNY.largeFont, DCThrillNY.smallFont, DCThrillNY.smallFont);
            } else if (screenId == 21) {
                String title;
                
                // altLabelEnabled picks which string title shows in slot 0.
                if (altLabelEnabled) {
                    title = GameScreen.getString(189);
                } else {
                    title = GameScreen.getString(129);
                }
                
                mainForm.setItem(0, 1, title, null, 0);
                mainForm.setItem(1, 1, GameScreen.getString(190), null, 0);
                mainForm.setFonts(DCThrillNY.largeFont, DCThrillNY.smallFont, DCThrillNY.smallFont);
                
                leftForm.setItem(0, 1, GameScreen.getString(128), null, 0);
                leftForm.setFonts(DCThrillNY.largeFont, DCThrillNY.smallFont, DCThrillNY.smallFont);
                
                rightForm.setItem(0, 1, GameScreen.getString(142), null, 0);
                rightForm.setFonts(DCThrillNY.largeFont, DCThrillNY.smallFont, DCThrillNY.smallFont);
            }
        } else if (phase == base + 2) {
            // Each height here starts from a fixed 315 or 320 and subtracts twice the icon width,
            // a small margin and one large-font line; for example, an icon width of 16 and a font
            // height of 20 give 315 - 32 - 2 - 20 = 261.
            int iconWidth = ListMenu.getIconWidth();
            
            int availableHeight;
            
            if (screenId == 1) {
                availableHeight = 315 - (iconWidth << 1) - 2 - DCThrillNY.largeFont.getHeight();
                
                // positionForm returns the form it was given, or null, so these assignments keep
                // the same form in each field.
                topLeftForm = positionForm(topLeftForm, availableHeight, true);
                topRightForm = positionForm(topRightForm, availableHeight, true);
                bottomLeftForm = positionForm(bottomLeftForm, availableHeight, true);
                bottomRightForm = positionForm(bottomRightForm, availableHeight, true);
            } else if (screenId == 6 || screenId == 7 || screenId == 11 || screenId == 12) {
                availableHeight = 315 - (iconWidth << 1) - 2 - DCThrillNY.largeFont.getHeight();
                
                mainForm = positionForm(mainForm, availableHeight, false);
            } else if (screenId == 8) {
                // Screen 8 also subtracts a second large-font line and extra margin.
                availableHeight = 315 - DCThrillNY.largeFont.getHeight() - 5 - (iconWidth << 1) - 4 - DCThrillNY.largeFont.getHeight();
                
                leftForm = positionForm(leftForm, availableHeight, true);
                
                // In multiplayer, showScoreForm replaces mainForm. tick, paintScreen and
                // handleKeyEvent route screen 8 to mainForm, not to leftForm.
                if (MainScreen.multiplayer) {
                    showScoreForm();
                }
            } else if (screenId == 14 || screenId == 65538 || screenId == 15 || screenId == 16 || screenId == 19 || screenId == 20 || screenId == 21) {
                availableHeight = 320 - (iconWidth << 1) - 4 - DCThrillNY.largeFont.getHeight();
                
                // Screen 15 has no mainForm, so it is skipped here.
                if (screenId != 15) {
                    mainForm = positionForm(mainForm, availableHeight, true);
                }
                
                // The side forms can be null after phase base+1 on screen 16, hence these checks.
                if (screenId == 15 && rightForm != null) {
                    rightForm = positionForm(rightForm, availableHeight, true);
                } else if (screenId == 16) {
                    if (leftForm != null) {
                        leftForm = positionForm(leftForm, availableHeight, true);
                    }
                    
                    if (rightForm != null) {
                        rightForm = positionForm(rightForm, availableHeight, true);
                    }
                } else if (screenId == 21) {
                    if (leftForm != null) {
                        leftForm = positionForm(leftForm, availableHeight, true);
                    }
                    
                    if (rightForm != null) {
                        rightForm = positionForm(rightForm, availableHeight, true);
                    }
                }
            }
        }
    }
    
    // Places the form on screen; a form taller than the space is pulled up to stay above the softkey bar
    private static ListMenu positionForm(ListMenu form, int availableHeight, boolean centered) {
        if (form != null) {
            int itemHeight;
            int itemY;
            
            int iconWidth = ListMenu.getIconWidth();
            
            // measure takes the width 210 and the height limit. A result below the limit fits, and
            // the form is either centred on y 160 or pinned near the top at 5 plus half the icon
            // width.
            if ((itemHeight = form.measure(210, availableHeight)) < availableHeight) {
                if (centered) {
                    itemY = 160 - (itemHeight >> 1);
                } else {
                    itemY = 5 + (iconWidth >> 1);
                }
            } else {
                // By operator precedence this is (320 - font height - itemHeight) >> 1. If the
                // form still runs past 318 minus font height minus 2, it is lifted by the
                // overflow, then moved down 10 and shortened by 10, so its bottom stays at the
                // limit. For example, with font height 20 and height 300: y is 0 and the bottom
                // 300 is past the limit 296, so the overflow is 4, giving y 6, height 290 and
                // bottom 296.
                itemY = 320 - DCThrillNY.largeFont.getHeight() - itemHeight >> 1;
                
                int maxY = itemY + itemHeight;
                int maxBottom = 318 - DCThrillNY.largeFont.getHeight() - 2;
                
                if (maxY > maxBottom) {
                    int overflow = maxY - maxBottom;
                    
                    itemY -= overflow;
                    itemY += 10;
                    itemHeight -= 10;
                }
            }
            
            // Every form gets x 15 and width 210; reset is called after the new bounds are set.
            form.setBounds(15, itemY, 210, itemHeight);
            form.reset();
            
            return form;
        }
        
        // A null form gives null back, so callers can pass a field that was cleared.
        return null;
    }
    
    // Fills the form with the first pending unlock and marks it as shown
    private static boolean addUnlockPrompt(ListMenu form) {
        boolean found = false;
        int index = 0;
        
        // Looks for the first entry equal to 1; setting i to the array length ends the loop at
        // that match.
        for (int i = 0; i < BoardState.unlockStates.length; i++) {
            if (BoardState.unlockStates[i] == 1) {
                found = true;
                index = i;
                i = BoardState.unlockStates.length;
            }
        }
        
        if (found) {
            // Marking the entry 2 makes the next call find the following pending entry, which is
            // how screen 16 spreads unlocks over three forms.
            BoardState.unlockStates[index] = 2;
            
            // Slot 0 holds an image and slot 1 the first string, which takes focus; slot 2 holds
            // the second string. Both strings are looked up by the same index in two GameFlow
            // tables.
            form.setItemSprite(0, 1, null, new Sprite(131087), 0);
            form.setItem(1, 1, GameScreen.getString(GameFlow.stageTileIdsA[index]), null, 0);
            form.setFocusIndex(1);
            form.setItem(2, 1, GameScreen.getString(GameFlow.stageTileIdsB[index]), null, 0);
            form.setFonts(DCThrillNY.largeFont, DCThrillNY.smallFont, DCThrillNY.smallFont);
        }
        
        // When nothing is pending, the form is left untouched and false is returned.
        return found;
    }
    
    public static void showScoreForm() {
        String text = null;
        stringArgs = new String[1];
        
        int iconWidth = ListMenu.getIconWidth();
        
        int availableHeight = 0;
        int itemHeight = 0;
        int itemY;
        
        // Frees any previous mainForm before building a new one with two slots, of which only slot
        // 0 is filled.
        if (mainForm != null) {
            mainForm.dispose();
            mainForm = null;
        }
        
        mainForm = new ListMenu();
        
        mainForm.initItems(1, 2, 1);
        mainForm.setTitle(GameScreen.getString(49), null, 1);
        mainForm.setStyle(5);
        
        stringArgs[0] = Integer.toString(GameFlow.levelsPlayed);
        
        text = GameScreen.getString(51);
        text = GameScreen.formatString(text, stringArgs);
        mainForm.setItem(0, 1, text, null, 0);
        mainForm.setFonts(DCThrillNY.largeFont, DCThrillNY.smallFont, DCThrillNY.smallFont);
        
        // Uses the 320 base and always centres on y 160, without positionForm's overflow handling
        // and without calling reset.
        availableHeight = 320 - (iconWidth << 1) - 2 - DCThrillNY.largeFont.getHeight();
        itemHeight = mainForm.measure(210, availableHeight);
        itemY = 160 - (itemHeight >> 1);
        
        mainForm.setBounds(15, itemY, 210, itemHeight);
    }
    
    /** A value in hundredths as x.yy (the g-force, a jump in metres). */
    private static String formatHundredths(int value) {
        // Adding 100 to the remainder and dropping its first character pads it to two digits: 1234
        // gives 12 and "134" becomes "34", so 12.34, while 5 gives 0.05. The padding holds only
        // for non-negative values.
        return Integer.toString(value / 100) + "." + Integer.toString(value % 100 + 100).substring(1);
    }

    /**
     * Each kind is a separate step: 0 disposes mainForm, 1 creates an empty titled form with 13
     * slots, 2 fills it from the last level's results, and 3 places it. Kinds 2 and 3 need the
     * mainForm that kind 1 created, and only one kind runs per call.
     */
    public static void buildPanel(int kind) {
        String text;
        
        if (kind == 0) {
            if (mainForm != null) {
                mainForm.dispose();
                mainForm = null;
            }
        }
        
        if (kind == 1) {
            mainForm = new ListMenu();
            
            mainForm.initItems(1, 13, 1);
            mainForm.setTitle(GameScreen.getString(12), null, 1);
            mainForm.setStyle(5);
        }
        
        if (kind == 2) {
            // line counts the slots filled so far, so an optional entry moves every later entry
            // down one slot.
            int line = 0;
            text = null;
            
            // The bonus line appears only when the bonus is positive and the last cell was not
            // empty.
            if (!GridGame.lastCellWasEmpty && GameFlow.scoreBonus > 0) {
                text = new StringBuffer().append(GameScreen.getString(84)).append(" ").append(GameFlow.scoreBonus).append("\\n").toString();
                mainForm.setItem(line++, 1, text, null, 0);
            }
            
            text = new StringBuffer().append(GameScreen.getString(19)).append(" ").append(GameFlow.storedBest).toString();
            mainForm.setItem(line++, 1, text, null, 0);
            
            // The total shown includes the bonus.
            text = new StringBuffer().append(GameScreen.getString(83)).append(" ").append(GameFlow.currentScore + GameFlow.scoreBonus).toString();
            mainForm.setItem(line++, 1, text, null, 0);
            
            text = new StringBuffer().append("\\n").append(GameScreen.getString(18)).toString();
            
            // Row and column count from 1, hence the minus one when indexing parScores. For
            // example, a score of 1000 with par 1000 gives 2,500,000 / 1000 = 2500, then / 500 =
            // 5, which picks the third sprite; a score of 500 gives 2 and picks the first; a
            // result of 3 or 4 picks the second.
            int scoreRatio = GameFlow.currentScore * 2500 / Config.parScores[GridGame.getCurrentRow() - 1][GridGame.getCurrentColumn() - 1] / 500;
            
            if (scoreRatio < 3) {
                statusIcon = new Sprite(131136);
            } else if (scoreRatio < 5) {
                statusIcon = new Sprite(131137);
            } else {
                statusIcon = new Sprite(131135);
            }
            
            // The header text takes one slot and the sprite the next.
            mainForm.setItem(line++, 1, text, null, 0);
            mainForm.setItemSprite(line++, 1, null, statusIcon, 0);
            
            // This compares against the stored best without the bonus, while the total above
            // includes it.
            if (GameFlow.currentScore > GameFlow.storedBest) {
                text = GameScreen.getString(17);
                text = new StringBuffer().append("\\n").append(text).toString();
                mainForm.setItem(line++, 1, text, null, 0);
            }
            
            // Same speed scaling as on screen 6: multiply by 30, then shift right by 12.
            int speed = BoardState.topSpeed * 30 >> 12;
            String statText;
            String[] speedArgs = new String[]{Integer.toString(speed)};
            text = GameScreen.getString(72);
            statText = GameScreen.formatString(text, speedArgs);
            statText = new StringBuffer().append("\\n").append(statText).toString();
            mainForm.setItem(line++, 1, statText, null, 0);
            
            int displayRatio = BoardState.maxTension >> 1;
            String[] gForceArgs = new String[]{formatHundredths(displayRatio)};
            text = GameScreen.getString(73);
            statText = GameScreen.formatString(text, gForceArgs);
            mainForm.setItem(line++, 1, statText, null, 0);
            
            // The same jump scaling as screen 6, done in two steps.
            displayRatio = BoardState.maxDistance * 100;
            displayRatio >>= 12;
            
            String[] jumpArgs = new String[]{formatHundredths(displayRatio)};
            text = GameScreen.getString(74);
            statText = GameScreen.formatString(text, jumpArgs);
            
            mainForm.setItem(line++, 1, statText, null, 0);
            mainForm.setFonts(DCThrillNY.largeFont, DCThrillNY.smallFont, DCThrillNY.smallFont);
        }
        
        if (kind == 3) {
            // Always pinned near the top. An overflowing form is lifted by the overflow, then
            // moved down 5 and shortened by 5, rather than the 10 used in positionForm; reset is
            // not called.
            int iconWidth = ListMenu.getIconWidth();
            
            int availableHeight = 315 - (iconWidth << 1) - 2 - DCThrillNY.largeFont.getHeight();
            int itemHeight = mainForm.measure(210, availableHeight);
            int itemY;
            
            if (itemHeight < availableHeight) {
                itemY = 5 + (iconWidth >> 1);
            } else {
                itemY = 5 + (iconWidth >> 1);
                
                int maxY = itemY + itemHeight;
                int maxBottom = 318 - DCThrillNY.largeFont.getHeight() - 2;
                
                if (maxY > maxBottom) {
                    int overflow = maxY - maxBottom;
                    
                    itemY -= overflow;
                    itemY += 5;
                    itemHeight -= 5;
                }
            }
            
            mainForm.setBounds(15, itemY, 210, itemHeight);
        }
    }
    
    public static void disposeMainForm() {
        // Frees mainForm and also releases the sprite from buildPanel kind 2.
        if (mainForm != null) {
            mainForm.dispose();
            mainForm = null;
        }
        
        if (statusIcon != null) {
            statusIcon.release();
            statusIcon = null;
        }
    }
    
    public static void disposeAll() {
        // Which fields are freed depends on screenId, so call this before the id changes: screens
        // 1 to 5 free the quadrant forms, 15 frees only rightForm, and all other ids free the
        // main, left and right forms. The popup is cleared in every case.
        if (screenId == 1 || screenId == 2 || screenId == 3 || screenId == 4 || screenId == 5) {
            if (topLeftForm != null) {
                topLeftForm.dispose();
                topLeftForm = null;
            }
            
            if (topRightForm != null) {
                topRightForm.dispose();
                topRightForm = null;
            }
            
            if (bottomLeftForm != null) {
                bottomLeftForm.dispose();
                bottomLeftForm = null;
            }
            
            if (bottomRightForm != null) {
                bottomRightForm.dispose();
                bottomRightForm = null;
            }
        } else if (screenId == 15) {
            if (rightForm != null) {
                rightForm.dispose();
                rightForm = null;
            }
        } else {
            if (mainForm != null) {
                mainForm.dispose();
                mainForm = null;
            }
            
            if (leftForm != null) {
                leftForm.dispose();
                leftForm = null;
            }
            
            if (rightForm != null) {
                rightForm.dispose();
                rightForm = null;
            }
        }
        
        GameFlow.clearPopup();
    }
    
    public static void resetInputState() {
        // Clears pending navigation flags so that a press latched on the previous screen does not
        // act on this one, then rebuilds the softkeys.
        navUp = false;
        navSelect = false;
        navDown = false;
        navBack = false;
        
        GameScreen.clearSoftkeys();
        
        // The softkey ids set here are the same key codes that handleKeyEvent maps on event type
        // 3: 1 up, 2 select, 7 down, 5 back.
        if (screenId == 2 || screenId == 3 || screenId == 4 || screenId == 5) {
            GameScreen.setSoftkey(5, 0);
        }
        
        // In this chain, 13, 14 and 65538 reach the final else and get id 1; unlisted ids such as
        // 1, 8 and 21 get no softkey from it.
        if (screenId == 6 || screenId == 22) {
            GameScreen.setSoftkey(5, 0);
        } else if (screenId == 23 || screenId == 24) {
            GameScreen.setSoftkey(2, 0);
            GameScreen.setSoftkey(7, 0);
        } else if (screenId == 9) {
            GameScreen.setSoftkey(1, 0);
            GameScreen.setSoftkey(5, 0);
        } else if (screenId == 10) {
            GameScreen.setSoftkey(2, 0);
            GameScreen.setSoftkey(7, 0);
        } else if (screenId != 13 && screenId != 14 && screenId != 65538) {
            if (screenId == 15) {
                GameScreen.setSoftkey(2, 0);
                GameScreen.setSoftkey(7, 0);
            } else if (screenId == 7 || screenId == 11 || screenId == 12 || screenId == 16 || screenId == 19 || screenId == 20) {
                GameScreen.setSoftkey(1, 0);
            }
        } else {
            GameScreen.setSoftkey(1, 0);
        }
        
        // Only the form shown on screens 2 to 6 and 22 to 24 gets its scroll reset here.
        if (screenId == 2) {
            topLeftForm.resetScroll();
            topLeftForm.resetScrollState();
        } else if (screenId == 3) {
            topRightForm.resetScroll();
            topRightForm.resetScrollState();
        } else if (screenId == 4) {
            bottomLeftForm.resetScroll();
            bottomLeftForm.resetScrollState();
        } else if (screenId == 5) {
            bottomRightForm.resetScroll();
            bottomRightForm.resetScrollState();
        } else if (screenId == 6) {
            mainForm.resetScroll();
            mainForm.resetScrollState();
        } else if (screenId == 22) {
            mainForm.resetScroll();
            mainForm.resetScrollState();
        } else if (screenId == 24) {
            leftForm.resetScroll();
            leftForm.resetScrollState();
        } else if (screenId == 23) {
            rightForm.resetScroll();
            rightForm.resetScrollState();
        }
    }
    
    /**
     * Acts on at most one latched flag per call, clearing it and returning that screen's code.
     * Otherwise it advances the timer, the popup and the visible form, then returns -1.
     */
    public static int tick(int ms) {
        if (screenId == 2 || screenId == 3 || screenId == 4 || screenId == 5) {
            if (navBack) {
                navBack = false;
                return -3;
            }
        } else if (screenId == 6 || screenId == 22) {
            if (navBack) {
                navBack = false;
                return -3;
            }
        } else if (screenId == 23) {
            if (navSelect) {
                navSelect = false;
                return -265;
            }
            
            if (navDown) {
                navDown = false;
                return -3;
            }
        } else if (screenId == 24) {
            if (navSelect) {
                navSelect = false;
                return -258;
            }
            
            if (navDown) {
                navDown = false;
                return -3;
            }
        } else if (screenId == 9) {
            if (navUp) {
                navUp = false;
                return 11;
            } else if (navBack) {
                navBack = false;
                return -3;
            }
        } else if (screenId == 10) {
            if (navSelect) {
                navSelect = false;
                return 22;
            } else if (navDown) {
                navDown = false;
                return -3;
            }
        } else if (screenId == 13) {
            if (navUp) {
                navUp = false;
                return 1;
            }
        } else if (screenId == 14 || screenId == 65538) {
            if (navUp) {
                navUp = false;
                return -2;
            }
        } else if (screenId == 15) {
            if (navSelect) {
                navSelect = false;
                return 37;
            } else if (navDown) {
                navDown = false;
                return 38;
            }
        } else if (screenId == 7) {
            if (navUp) {
                navUp = false;
                return 39;
            }
        } else if (screenId == 11 || screenId == 12) {
            if (navUp) {
                navUp = false;
                return -2;
            }
        } else if (screenId == 16) {
            // Screens 16, 17 and 18 step through up to three unlock forms. Up moves to the next
            // form, or returns -2 when that form was set to null in setupScreen. Changing screenId
            // does not return, so the rest of this call already ticks the new form.
            if (navUp) {
                navUp = false;
                
                if (leftForm == null) {
                    return -2;
                }
                
                screenId = 17;
            }
        } else if (screenId == 17) {
            if (navUp) {
                navUp = false;
                
                if (rightForm == null) {
                    return -2;
                }
                
                screenId = 18;
            }
        } else if (screenId == 18) {
            if (navUp) {
                navUp = false;
                return -2;
            }
        } else if (screenId == 19 || screenId == 20) {
            if (navUp) {
                navUp = false;
                return -2;
            }
        }
        
        // Reached only when no code was returned above.
        BoardState.advanceTimer(ms);
        
        // The popup is not scrolled on screens 6, 7, 9, 10, 13 and 24.
        if (screenId != 6 && screenId != 7 && screenId != 13 && screenId != 9 && screenId != 10 && screenId != 24) {
            GameFlow.scrollPopup(ms);
        }
        
        // Any id not listed, including 8, 16 and 21, falls through to mainForm.
        if (screenId == 2) {
            topLeftForm.tick(ms);
        } else if (screenId == 3) {
            topRightForm.tick(ms);
        } else if (screenId == 4) {
            bottomLeftForm.tick(ms);
        } else if (screenId == 5) {
            bottomRightForm.tick(ms);
        } else if (screenId == 24) {
            leftForm.tick(ms);
        } else if (screenId == 10) {
            leftForm.tick(ms);
        } else if (screenId == 17) {
            leftForm.tick(ms);
        } else if (screenId == 23 || screenId == 15 || screenId == 18) {
            rightForm.tick(ms);
        } else {
            mainForm.tick(ms);
        }
        
        return -1;
    }
    
    public static void paintScreen(Graphics graphics) {
        // Draws in order: the background, then the visible form, then the popup; the popup is
        // skipped for 6, 7, 9, 10 and 13, a list without the 24 that tick also excludes.
        BoardState.paintBackground(graphics);
        
        if (screenId == 2) {
            topLeftForm.paint(graphics);
        } else if (screenId == 3) {
            topRightForm.paint(graphics);
        } else if (screenId == 4) {
            bottomLeftForm.paint(graphics);
        } else if (screenId == 5) {
            bottomRightForm.paint(graphics);
        } else if (screenId == 24) {
            leftForm.paint(graphics);
        } else if (screenId == 10) {
            leftForm.paint(graphics);
        } else if (screenId == 17) {
            leftForm.paint(graphics);
        } else if (screenId == 23 || screenId == 15 || screenId == 18) {
            rightForm.paint(graphics);
        } else {
            mainForm.paint(graphics);
        }
        
        if (screenId != 6 && screenId != 7 && screenId != 13 && screenId != 9 && screenId != 10) {
            GameFlow.paintPopup(graphics);
        }
    }
    
    public static void handleKeyEvent(int keyCode, int eventType) {
        // The visible form receives every key first, chosen by the same routing that tick and
        // paintScreen use.
        if (screenId == 2) {
            topLeftForm.handleKey(keyCode, eventType);
        } else if (screenId == 3) {
            topRightForm.handleKey(keyCode, eventType);
        } else if (screenId == 4) {
            bottomLeftForm.handleKey(keyCode, eventType);
        } else if (screenId == 5) {
            bottomRightForm.handleKey(keyCode, eventType);
        } else if (screenId == 24) {
            leftForm.handleKey(keyCode, eventType);
        } else if (screenId == 10) {
            leftForm.handleKey(keyCode, eventType);
        } else if (screenId == 17) {
            leftForm.handleKey(keyCode, eventType);
        } else if (screenId == 23 || screenId == 15 || screenId == 18) {
            rightForm.handleKey(keyCode, eventType);
        } else {
            mainForm.handleKey(keyCode, eventType);
        }
        
        // Event type 3 latches flags from codes 1, 2, 7 and 5; code 1 is tested in its own if, and
        // the others form one chain.
        if (eventType == 3) {
            if (keyCode == 1) {
                navUp = true;
            }
            
            if (keyCode == 2) {
                navSelect = true;
            } else if (keyCode == 7) {
                navDown = true;
            } else if (keyCode == 5) {
                navBack = true;
            }
        } else if (eventType == 0) {
            // For event type 0, the key is mapped to a game action. Action 53, when a left softkey
            // is assigned, acts as select on 10, 15, 23 and 24 and as up on the screens in the
            // second list.
            int action = GameScreen.gameActionToKey(keyCode);
            
            if (action == 53 && GameScreen.getLeftSoftkeyId() != -1) {
                if (screenId == 15 || screenId == 10 || screenId == 23 || screenId == 24) {
                    navSelect = true;
                } else if (screenId == 7 || screenId == 14 || screenId == 65538 || screenId == 13 || screenId == 11 || screenId == 12 || screenId == 16 || screenId == 17 || screenId == 18 || screenId == 19 || screenId == 20 || screenId == 9) {
                    navUp = true;
                }
            }
        }
    }
}
