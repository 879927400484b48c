/*
 * Runs a level-select screen over a 9-row by 11-column progress board, in two views. Mode 1 pages
 * across the nine rows and draws each row's cells. Mode 2 pages across the eleven columns of the
 * chosen row and shows star cards and best scores. handleKey only sets request flags; update
 * consumes them each frame, runs timed carousel jumps and returns an action code; paint draws from
 * the same static state. initStage must run its steps in ascending order, because later steps use
 * the sprites, strings and cards that earlier steps build. save, load and newGame write, read and
 * create the progress arrays.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Level select: a vertical board of the nine rows and a horizontal board of a row's eleven levels.
 */
public final class GridGame {
    // Game state
    private static int mode = 0;         // 0=idle, 1=vertical board, 2=horizontal board
    /**
     * Read only by initStage step base+36, which clears it, switches to mode 1 and snaps the row
     * carousel to page 0.
     */
    private static boolean restartRequested;   // Restart requested from menu
    /**
     * newGame sets it to true, and save and load carry it. update clears it once the overlay is
     * confirmed. While it is true and GameFlow.gameMode is 1, the overlay takes every key and the
     * mode 1 and 2 input branches are skipped.
     */
    private static boolean useAltBoard;
    /**
     * Built only in initStage step base+23, and only when the overlay condition holds at that
     * moment.
     */
    private static ListMenu altBoardMenu; // Alternate board overlay

    /**
     * In mode 1, update overwrites it every frame from rowCarousel.currentIndex. Arrays are
     * indexed with currentRow - 1.
     */
    private static int currentRow;            // 1-indexed row
    /**
     * newGame unlocks only entry 0. checkRoundComplete unlocks one more row at a time, and the
     * unlock-all request sets every entry to 1.
     */
    private static int[] rowUnlocked;        // 1=unlocked, 0=locked
    /**
     * The number of reachable columns, counted from 1: columns 1..value are playable and 0 means
     * none. completeCurrentLevel raises it by one when the frontier column is finished, capped at
     * 11.
     */
    private static int[] levelProgress;      // per row: highest reachable column
    /**
     * A nonzero entry marks a finished cell. Indexed [row - 1][column - 1].
     */
    public static int[][] completedCells;    // 9x11 board

    // Localized texts
    private static String levelLabel;
    /**
     * Measured with the small font in step base+23. paint adds it to the score's width to decide
     * whether a best-score text is near enough to the screen to draw.
     */
    private static int levelLabelWidth;
    /**
     * Prefix of each best-score text drawn in mode 2, as "label score".
     */
    private static String bestLabel;
    /**
     * Shown as a popup during init and restored when mode 2 is left with the back key.
     */
    private static String menuTitle;
    private static String groupNameA;
    private static String groupNameB;
    private static String groupNameC;
    /**
     * Holds the last title built by showStatus, in the form "row. group name".
     */
    private static String currentLabel;
    /**
     * Shown in a dialog when a locked row is selected in mode 1.
     */
    private static String hintText;
    /**
     * Shown in a dialog when a column beyond the row's levelProgress is selected in mode 2.
     */
    private static String statusText;

    // Layout (vertical mode header)
    private static int panelY;
    /**
     * Computed in step base+28. The panel runs 240 + 2*border + 8 wide, so it overhangs both
     * screen edges.
     */
    private static int panelWidth;
    private static int panelHeight;

    // UI elements (vertical mode)
    private static ListMenu[] pageCards;
    /**
     * Header frame painted behind the row sprites in mode 1.
     */
    private static ListMenu headerPanel;

    // Scrollers
    private static Carousel rowCarousel;       // Vertical: row pages
    /**
     * Counted from 1. In mode 2, update copies it every frame from columnCarousel.currentIndex.
     */
    private static int currentColumn;

    // Assets
    private static Sprite[] rowSprites;
    /**
     * Marks the last reachable cell of the first row that still has an unfinished cell. Its width
     * and height also set the cell spacing and row height in paint.
     */
    private static Sprite currentCellSprite;
    private static Sprite doneCellSprite;
    private static Sprite lockedCellSprite;
    /**
     * The widest row sprite, found in step base+37. paint uses half of it as the off-screen margin
     * when culling row sprites.
     */
    private static int maxRowSpriteWidth;

    // Layout (horizontal mode footer)
    private static int footerY;
    /**
     * Computed in step base+31 in the same way as panelWidth, so the footer also overhangs both
     * edges.
     */
    private static int footerWidth;
    /**
     * The large and small font heights plus 1, then plus 10 of padding.
     */
    private static int footerHeight;

    // UI elements (horizontal mode)
    private static ListMenu[] columnCards;
    /**
     * Eleven cards, one per level of the row, each with its own width.
     */
    private static ListMenu[] levelCards;
    private static ListMenu footerPanel;
    /**
     * Drives currentColumn. It steps by the card sprite width, the same spacing paintCells uses.
     */
    private static Carousel columnCarousel;       // Horizontal: column cards
    /**
     * Moves alongside columnCarousel: every key and jump goes to both.
     */
    private static Carousel levelCarousel;        // Horizontal: level labels

    /**
     * Drawn at the screen centre over the cards only while cursorVisible is set. update restarts
     * it at frame 0 each time it is shown again.
     */
    private static Sprite cursorSprite;       // Cursor (animated)
    /**
     * paintCells picks one of these three sprites by star count: below 3, below 5, or 5 and more.
     */
    private static Sprite lowStarSprite;
    private static Sprite midStarSprite;
    private static Sprite highStarSprite;
    private static Sprite lockedCardSprite;
    private static Sprite firstCardSprite;       // First card
    private static Sprite middleCardSprite;      // Middle card
    private static Sprite lastCardSprite;        // Last card
    /**
     * Drawn behind the mode 2 cards. It shifts by one third of the column scroll.
     */
    private static Sprite groupSpriteA;      // Rows 1, 4, 7
    private static Sprite groupSpriteB;      // Rows 2, 5, 8
    private static Sprite groupSpriteC;      // Rows 3, 6, 9

    /**
     * Y of the best-score texts, drawn with a BOTTOM anchor. Computed in step base+35 from the
     * footer and the large font height.
     */
    private static int scoreTextY;

    // Animation/delay state
    private static boolean nextRowLocked;
    /**
     * Consumed by nextRowAvailable in step base+36, which decides whether and where the row
     * carousel jumps.
     */
    private static boolean rowChangeRequested;
    /**
     * Set by checkRoundComplete when finishing the last column unlocks the next row. Step base+36
     * then forces mode 1 and a jump to that row.
     */
    public static boolean roundCompleted;   // Round just completed
    /**
     * Set when finishing the frontier column raises levelProgress. The next column jump then
     * starts from currentColumn instead of column 1. The jump clears it.
     */
    private static boolean columnAdvanced;
    /**
     * Select, back and overlay confirm are set by handleKey and consumed once by the next update.
     */
    private static boolean selectPressed;
    private static boolean backPressed;
    private static boolean altConfirmPressed;
    /**
     * A timed jump runs in three stages. jumpDelay counts milliseconds down, jumpPending holds for
     * one update, and jumping lasts until the carousels stop. isInputBlocked reports any of the
     * three.
     */
    private static boolean jumpPending;
    private static boolean jumping;
    private static int jumpDelay;
    public static boolean lastLevelOfRow;
    /**
     * Both unlock requests are set by keyCode 48 while GameFlow.saveDisabled is true, and are
     * consumed by update. paint draws nothing while either is set.
     */
    private static boolean unlockAllRequested;
    private static boolean unlockRowRequested;
    /**
     * Set when update returns 6 to start a level. It is cleared by resume and onShow, and
     * getPanelOffset reads it.
     */
    private static boolean suspended;

    /**
     * completeCurrentLevel skips this update while an unlock-row request is pending.
     */
    public static boolean lastCellWasEmpty = false;  // True if last filled cell was previously empty
    /**
     * A 1-based destination for the next timed jump. The values -1 and 1 mean that no jump is
     * queued.
     */
    private static int targetIndex;    // Target index for the next carousel jump
    /**
     * onShow sets it so that the next update closes any open popup once.
     */
    private static boolean contentDirty = false;
    /**
     * Refreshing is held back while a manual scroll is running. See the first check in update.
     */
    private static boolean softkeysDirty;
    /**
     * Hidden whenever a mode 2 carousel is scrolling.
     */
    private static boolean cursorVisible; // Cursor animation visible

    /**
     * Request a restart (applied on the next layout pass).
     */
    public static void requestRestart() {
        restartRequested = true;
    }

    /**
     * Check if game is in a suspended state.
     */
    public static boolean isSuspended() {
        return suspended;
    }

    /**
     * Resume from suspended state.
     */
    public static void resume() {
        suspended = false;
    }

    /**
     * Get current game mode.
     * @return 0=idle, 1=vertical board, 2=horizontal board
     */
    public static int getMode() {
        return mode;
    }

    /**
     * Reset game mode to idle.
     */
    public static void resetMode() {
        mode = 0;
    }

    /**
     * Request scroll to next available row.
     */
    public static void requestRowChange() {
        // Takes effect only when initStage step base+36 runs nextRowAvailable.
        rowChangeRequested = true;
    }

    /**
     * Check if any carousel is currently scrolling.
     */
    private static boolean isScrolling() {
        // Only the carousels of the current view count. In mode 0 this is false.
        if (mode == 1) {
            if (rowCarousel.active) return true;
        } else if (mode == 2) {
            if (columnCarousel.active || levelCarousel.active) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if input should be blocked (scrolling or animating).
     */
    private static boolean isInputBlocked() {
        // Unlike isScrolling, a carousel that the player is scrolling by hand does not block
        // input. Only a carousel in the JUMPING state blocks it, or any stage of the timed jump,
        // including a countdown that has not started the jump yet.
        boolean blocked = false;
        if (mode == 1) {
            blocked = (rowCarousel.state == Carousel.JUMPING);
        } else if (mode == 2) {
            blocked = (columnCarousel.state == Carousel.JUMPING
                    || levelCarousel.state == Carousel.JUMPING);
        }
        if (!blocked) {
            blocked = (jumpPending || jumping || jumpDelay > 0);
        }
        return blocked;
    }

    /**
     * Find the previous row (before first locked row).
     */
    public static int findPreviousRow() {
        // Find first locked row
        int firstEmpty = 0;
        // The loop finds the 0-based index of the first locked row. Setting i to 9 ends the loop
        // at the first match.
        for (int i = 0; i < 9; i++) {
            if (rowUnlocked[i] == 0) {
                firstEmpty = i;
                i = 9; // break
            }
        }
        // Return row before first locked (wrap to 8 if at start)
        if (firstEmpty == 0) firstEmpty = 8;
        else firstEmpty -= 1;
        // Returns a 0-based row index. With rowUnlocked {1,1,0,...} the first locked index is 2,
        // so the result is 1. When every row is unlocked, or the first row itself is locked,
        // firstEmpty stays 0 and the result wraps to 8.
        return firstEmpty;
    }

    /**
     * Get current row number.
     */
    public static int getCurrentRow() {
        return currentRow;
    }

    /**
     * Get current column number.
     */
    public static int getCurrentColumn() {
        return currentColumn;
    }

    /**
     * Mark the current cell as completed.
     */
    public static void completeCurrentLevel() {
        // Check if this completes a round
        checkRoundComplete();
        // Runs after checkRoundComplete, so a row unlock is decided on levelProgress before this
        // call changes it. While an unlock-row request is pending, the cell and progress writes
        // are skipped, and update's unlock path fills the row instead.
        if (!unlockRowRequested) {
            // Track if we're filling an empty cell
            if (completedCells[currentRow - 1][currentColumn - 1] == 0) {
                lastCellWasEmpty = true;
            } else {
                lastCellWasEmpty = false;
            }
            // Marks the current cell finished, whether or not it was finished before.
            completedCells[currentRow - 1][currentColumn - 1] = 1;
            // Unlock the next column of this row
            if (levelProgress[currentRow - 1] < 11 && currentColumn == levelProgress[currentRow - 1]) {
                // Only finishing the frontier column moves it. With levelProgress 4, finishing
                // column 4 gives 5 and sets columnAdvanced. Finishing column 2 leaves it at 4, and
                // at 11 nothing changes.
                levelProgress[currentRow - 1] += 1;
                columnAdvanced = true;
            }
        }
    }

    /**
     * Check if current round is complete.
     */
    public static void checkRoundComplete() {
        // rowIndex is the 0-based index of the first locked row, found with the same scan as
        // findPreviousRow.
        int rowIndex = -1;
        for (int i = 0; i < 9; i++) {
            if (rowUnlocked[i] == 0) {
                rowIndex = i;
                i = 9; // break
            }
        }
        // With no locked row there is nothing left to unlock.
        if (rowIndex == -1) return;

        // Compares the 1-based currentRow with the 0-based rowIndex, so this matches the row just
        // before the first locked one. For example, with rows 0 and 1 unlocked and row 2 locked,
        // rowIndex is 2. The player must be on row 2 (index 1) with levelProgress[1] at 11,
        // completing column 11.
        if (currentRow == rowIndex && levelProgress[rowIndex - 1] == 11 && currentColumn == 11) {
            // Unlocks that row, makes its first column reachable, and flags the round for the row
            // jump in step base+36.
            rowUnlocked[rowIndex] = 1;
            levelProgress[rowIndex] = 1;
            roundCompleted = true;
        }
    }

    /**
     * Check if a row is completely filled.
     */
    public static boolean isRowFull(int row) {
        // row is 0-based. Returns true only when all 11 cells are nonzero.
        for (int i = 0; i < 11; i++) {
            if (completedCells[row][i] == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Show title for current row (used in horizontal mode).
     * Groups rows into 3 categories: rows 1,4,7 / rows 2,5,8 / rows 3,6,9
     */
    private static void showStatus() {
        currentLabel = null;
        // Rows are grouped by (row - 1) mod 3, the same rotation used for the page cards and the
        // group sprites.
        if (currentRow == 1 || currentRow == 4 || currentRow == 7) {
            currentLabel = groupNameA;
        } else if (currentRow == 2 || currentRow == 5 || currentRow == 8) {
            currentLabel = groupNameB;
        } else {
            currentLabel = groupNameC;
        }
        // Stores "row. name", for example "4. " plus groupNameA, in currentLabel and shows it as
        // the popup title.
        GameFlow.updatePopup(currentLabel = currentRow + ". " + currentLabel, false);
    }

    /**
     * Get Y offset for level panel (38 normally, 0 when suspended).
     */
    public static int getPanelOffset() {
        return suspended ? 0 : 38;
    }

    /**
     * Run one step of the staged initialization.
     */
    public static void initStage(int base, int step) {
        // Each call runs only the step where step equals base + k, for k from 0 to 37; any other
        // value does nothing. Later steps read earlier results. Step 28 uses currentCellSprite
        // from step 9. Step 29 uses the card sprites from 17 to 19. Step 30 uses levelLabel from
        // 23. Steps 32 to 35 use the cards and panel positions from 26 to 31. Steps 36 and 37 use
        // the carousels.
        if (step == base) {
            // Allocates the array that the next eight steps fill, one sprite per row.
            rowSprites = new Sprite[9];
            rowSprites[0] = new Sprite(65668);
        } else if (step == base + 1) {
            rowSprites[1] = new Sprite(65638);
        } else if (step == base + 2) {
            rowSprites[2] = new Sprite(65626);
        } else if (step == base + 3) {
            rowSprites[3] = new Sprite(65627);
        } else if (step == base + 4) {
            rowSprites[4] = new Sprite(65633);
        } else if (step == base + 5) {
            rowSprites[5] = new Sprite(65659);
        } else if (step == base + 6) {
            rowSprites[6] = new Sprite(65658);
        } else if (step == base + 7) {
            rowSprites[7] = new Sprite(65644);
        } else if (step == base + 8) {
            rowSprites[8] = new Sprite(65662);
        } else if (step == base + 9) {
            currentCellSprite = new Sprite(65666);
        } else if (step == base + 10) {
            doneCellSprite = new Sprite(65670);
        } else if (step == base + 11) {
            lockedCellSprite = new Sprite(65673);
        } else if (step == base + 12) {
            cursorSprite = new Sprite(65630);
            // Puts the cursor animation on frame 0 before its first use.
            cursorSprite.select(0, -1, false);
            cursorSprite.setFrame(0);
        } else if (step == base + 13) {
            lowStarSprite = new Sprite(131086);
        } else if (step == base + 14) {
            midStarSprite = new Sprite(131085);
        } else if (step == base + 15) {
            highStarSprite = new Sprite(65672);
        } else if (step == base + 16) {
            lockedCardSprite = new Sprite(65623);
        } else if (step == base + 17) {
            firstCardSprite = new Sprite(65669);
        } else if (step == base + 18) {
            middleCardSprite = new Sprite(65622);
        } else if (step == base + 19) {
            lastCardSprite = new Sprite(65650);
        } else if (step == base + 20) {
            groupSpriteA = new Sprite(65660);
        } else if (step == base + 21) {
            groupSpriteB = new Sprite(65675);
        } else if (step == base + 22) {
            groupSpriteC = new Sprite(65632);
        } else if (step == base + 23) {
            // Localized strings
            levelLabel = GameScreen.getString(15);
            // Measured once here. paint reuses it for every best-score text.
            levelLabelWidth = DCThrillNY.smallFont.stringWidth(levelLabel);
            bestLabel = GameScreen.getString(19);
            menuTitle = GameScreen.getString(22);
            groupNameA = GameScreen.getString(24);
            groupNameB = GameScreen.getString(25);
            groupNameC = GameScreen.getString(26);
            hintText = GameScreen.getString(32);
            statusText = GameScreen.getString(31);

            // Alternate board overlay
            if (useAltBoard && GameFlow.gameMode == 1) {
                altBoardMenu = new ListMenu();
                altBoardMenu.initItems(1, 1, 1);
                altBoardMenu.setStyle(4);
                altBoardMenu.setItem(0, 1, GameScreen.getString(36), null, 0);
                int borderH = ListMenu.getIconHeight();
                // The height left for the overlay: 315 minus both borders, 2 px and one large-font
                // line kept for the soft keys. With a 10 px border and a 20 px font this is 315 -
                // 20 - 2 - 20 = 273.
                int availableH = 315 - (borderH << 1) - 2 - DCThrillNY.largeFont.getHeight();
                int menuH = altBoardMenu.measure(210, availableH);
                int menuY;
                // A menu that fits is centred on screen y 160.
                if (menuH < availableH) {
                    menuY = 160 - (menuH >> 1);
                } else {
                    // Otherwise it starts just below the top. If its bottom passes the soft-key
                    // line, it is moved up by the overflow and then trimmed by 5. For menuY 10,
                    // menuH 300 and a limit of 296, it is moved up by 14 to -4, then becomes 1
                    // with a height of 295.
                    menuY = 5 + (borderH >> 1);
                    int bottom = menuY + menuH;
                    int limit = 318 - DCThrillNY.largeFont.getHeight() - 2;
                    if (bottom > limit) {
                        menuY -= (bottom - limit);
                        menuY += 5;
                        menuH -= 5;
                    }
                }
                altBoardMenu.setBounds(15, menuY, 210, menuH);
            }
        } else if (step == base + 24) {
            // Steps base+24 and base+25 show the menu title and then close it again on the next
            // step.
            GameFlow.showPopup(menuTitle, false);
        } else if (step == base + 25) {
            GameFlow.closePopup();
        } else if (step == base + 26) {
            String label;
            String hint;
            int maxW = 0;
            pageCards = new ListMenu[9];

            for (int i = 0; i < pageCards.length; i++) {
                // Cards take the group names in turn: rows 1, 4 and 7 get A, rows 2, 5 and 8 get
                // B, and the rest get C.
                if (i == 0 || i == 3 || i == 6) label = groupNameA;
                else if (i == 1 || i == 4 || i == 7) label = groupNameB;
                else label = groupNameC;

                String text = (i + 1) + ". " + label;

                // The hint line is chosen by thirds of the board: rows 1 to 3, 4 to 6 and 7 to 9.
                if (i < 3) hint = GameScreen.getString(27);
                else if (i < 6) hint = GameScreen.getString(28);
                else hint = GameScreen.getString(29);

                ListMenu card = new ListMenu();
                pageCards[i] = card;
                // Each page card holds two text lines: the title in the large font and the hint in
                // the small font.
                card.initItems(1, 2, 3);
                card.setStyle(2); // Card style
                card.setItem(0, 1, text, null, 0);
                card.setItem(1, 1, hint, null, 0);
                card.setFonts(DCThrillNY.largeFont, DCThrillNY.smallFont, DCThrillNY.smallFont);
                card.setAlignment(0);

                // maxW ends as the widest title or hint over all nine cards.
                if (i == 0) maxW = DCThrillNY.largeFont.stringWidth(text);
                else if (DCThrillNY.largeFont.stringWidth(text) > maxW) maxW = DCThrillNY.largeFont.stringWidth(text);
                if (DCThrillNY.smallFont.stringWidth(hint) > maxW) maxW = DCThrillNY.smallFont.stringWidth(hint);
            }

            // Apply common wrapping width (max text + padding)
            int wrapW = maxW + (pageCards[0].padX * 2 + 10);

            // Every page gets the same width, the widest text plus padding, while each height is
            // measured on its own. The pages then line up at the carousel's fixed 240 px step.
            for (int i = 0; i < pageCards.length; i++) {
                int h = pageCards[i].measure(wrapW, 320);
                pageCards[i].setSize(wrapW, h, false);
            }

        } else if (step == base + 27) {
            // Builds a menu, clears its first item's data and discards it again
            ListMenu scratch = new ListMenu();
            scratch.initItems(1, 1, 3);
            scratch.setItem(0, 6, null, null, -1);
            if (scratch.itemTypes == null) {
                scratch.itemTypes = new int[scratch.itemCount][];
                scratch.itemValues = new int[scratch.itemCount][];
                scratch.itemTexts = new String[scratch.itemCount][];
                scratch.itemImages = new Image[scratch.itemCount][];
            }
            if (scratch.itemSprites == null) {
                scratch.itemSprites = new Sprite[scratch.itemCount][];
            }
            scratch.itemTypes[0] = null;
            scratch.itemValues[0] = null;
            scratch.itemTexts[0] = null;
            scratch.itemImages[0] = null;
            scratch.itemSprites[0] = null;
            scratch.dispose();

        } else if (step == base + 28) {
            // Header panel for the vertical board
            int borderW = ListMenu.getIconWidth();
            int borderH = ListMenu.getIconHeight();
            // Together with the x of -borderW - 4 below, this width makes the frame stick out past
            // both edges of the 240 px screen. For example, with a 6 px border the frame runs from
            // -10 to 250.
            panelWidth = 240 + (borderW << 1) + 8;
            // The panel is tall enough for a title line, a hint line and one row of cells, plus 30
            // px.
            panelHeight = DCThrillNY.largeFont.getHeight() + DCThrillNY.smallFont.getHeight()
                    + currentCellSprite.getHeight() + 30;
            // Places the panel so that its lower border ends 5 + 2 px and one large-font line
            // above the bottom of the 320 px screen.
            panelY = 320 - panelHeight - borderH - 5 - 2 - DCThrillNY.largeFont.getHeight();

            ListMenu headerView = new ListMenu();
            headerPanel = headerView;
            headerView.initItems(1, 0, 1);
            headerView.setStyle(4);
            headerView.setBounds(0 - borderW - 4,
                    panelY - borderH, panelWidth, panelHeight + (borderH << 1));

        } else if (step == base + 29) {
            buildColumnCards();
        } else if (step == base + 30) {
            buildLevelCards();
        } else if (step == base + 31) {
            // Footer panel for the horizontal board
            int borderW = ListMenu.getIconWidth();
            int borderH = ListMenu.getIconHeight();
            // Uses the same overhang as the header, so the footer frame's side borders fall off
            // screen.
            footerWidth = 240 + (borderW << 1) + 8;
            footerHeight = DCThrillNY.largeFont.getHeight() + DCThrillNY.smallFont.getHeight() + 1;
            footerHeight += 10;
            // Uses the same bottom clearance as panelY, but the footer is shorter because it holds
            // no cells.
            footerY = 320 - footerHeight - borderH - 5 - 2 - DCThrillNY.largeFont.getHeight();

            ListMenu footerView = new ListMenu();
            footerPanel = footerView;
            footerView.initItems(1, 0, 1);
            footerView.setStyle(4);
            footerView.setBounds(0 - borderW - 4,
                    footerY - borderH, footerWidth, footerHeight + (borderH << 1));

        } else if (step == base + 32) {
            // Vertical scroller over the row pages
            rowCarousel = new Carousel();
            rowCarousel.setItems(pageCards, false, true, true, false,
                    0, 550, 800, 1000);
            rowCarousel.holdDelay = 250;
            // One page per 240 px of scroll, the same step that paint uses for row sprites and
            // cells.
            rowCarousel.setItemSize(240);
            rowCarousel.reservedDim = 0;
            rowCarousel.pendingFrame = 0;

            // The anchor is a y just inside the header's top padding. centerOffset stores it
            // relative to the screen centre at 160. With panelY 200 and padY 4, the anchor is 219
            // and the offset is 59.
            int anchor = panelY + pageCards[0].padY + 5;
            anchor += 10;
            rowCarousel.centerOffset = anchor - 160;

        } else if (step == base + 33) {
            // Horizontal scroller over the column cards
            columnCarousel = new Carousel();
            columnCarousel.setItems(columnCards, false, false, true, true, 72,
                    550, 550, 1000);
            // Matches the step between cards in paintCells, so scroll positions and drawn cards
            // line up.
            columnCarousel.setItemSize(middleCardSprite.getWidth());
            columnCarousel.reservedDim = 0;
            columnCarousel.pendingFrame = 0;

        } else if (step == base + 34) {
            // Horizontal scroller over the level labels
            levelCarousel = new Carousel();
            levelCarousel.setItems(levelCards, false, false, false, false, 0,
                    2200, 2200, 4000);
            // Matches the 240 px step of the best-score texts in paint.
            levelCarousel.setItemSize(240);
            levelCarousel.reservedDim = 0;
            levelCarousel.pendingFrame = 0;

            // Uses the same anchor rule as the row carousel, applied to the footer.
            int anchor = footerY + levelCards[0].padY + 5;
            anchor += 10;
            levelCarousel.centerOffset = anchor - 160;

        } else if (step == base + 35) {
            // Y position of the best score texts
            scoreTextY = footerY + levelCards[0].padY + 5 + DCThrillNY.largeFont.getHeight() + 1 + 10;

        } else if (step == base + 36) {
            // A restart ends here, on page 0 in mode 1, with no row jump.
            if (restartRequested) {
                restartRequested = false;
                mode = 1;
                rowCarousel.select(0);
                return;
            }
            if (mode == 0) mode = 1;
            // A completed round always returns to mode 1 and asks nextRowAvailable for a jump to
            // the new row.
            if (roundCompleted) {
                rowChangeRequested = true;
                mode = 1;
            }

            if (mode == 1) {
                // Snaps to the row that was being played, so the timed jump starts from there.
                if (roundCompleted) {
                    rowCarousel.select(currentRow - 1);
                }
                // When no timed jump is queued, the carousel snaps straight to targetIndex. When
                // one is queued, update runs it after jumpDelay.
                if (!nextRowAvailable()) {
                    rowCarousel.select(targetIndex - 1);
                    return;
                }
            } else if (mode == 2) {
                // When coming back to mode 2, the carousels snap to the current column. After a
                // frontier level they stay put, and the jump queued by prepareNextMove moves them
                // on.
                rowCarousel.select(currentRow - 1);
                if (!columnAdvanced) {
                    columnCarousel.select(currentColumn - 1);
                    levelCarousel.select(currentColumn - 1);
                    return;
                }
            }
        } else if (step == base + 37) {
            int cardOffset = panelY + 10;

            // Center of card minus screen center = Scroll 0 position
            rowCarousel.anchorY = cardOffset + (rowCarousel.leftSprite.getHeight() >> 1) - 160;

            // Recomputed on every pass, so it always reflects the loaded row sprites.
            maxRowSpriteWidth = 0;
            for (int index = 0; index < rowSprites.length; index++) {
                int spriteWidth = rowSprites[index].getWidth();
                if (spriteWidth > maxRowSpriteWidth) {
                    maxRowSpriteWidth = spriteWidth;
                }
            }
        }
    }

    /**
     * Build the column cards of the horizontal board.
     */
    private static void buildColumnCards() {
        // Eleven cards. The first and last use their own sprites, and every middle card shares
        // middleCardSprite.
        columnCards = new ListMenu[11];
        for (int i = 0; i < columnCards.length; i++) {
            ListMenu card = new ListMenu();
            columnCards[i] = card;
            if (i == 0) {
                card.initItems(1, 1, 6);
                card.setItemSprite(0, 1, null, firstCardSprite, 0);
            } else if (i == 10) {
                card.initItems(1, 1, 2);
                card.setItemSprite(0, 1, null, lastCardSprite, 0);
            } else {
                card.initItems(1, 1, 3);
                card.setItemSprite(0, 1, null, middleCardSprite, 0);
            }
        }

        // Every card gets the width of the middle sprite plus padding, with padding read from card
        // 0. The drawn spacing in paintCells is the sprite width alone.
        int innerW = middleCardSprite.getWidth() + (columnCards[0].padX * 2 + 10);
        for (int i = 0; i < columnCards.length; i++) {
            int h = columnCards[i].measure(innerW, 320);
            columnCards[i].setSize(innerW, h, false);
        }
    }

    /**
     * Build the level label cards of the horizontal board.
     */
    private static void buildLevelCards() {
        levelCards = new ListMenu[11];
        for (int i = 0; i < levelCards.length; i++) {
            // Each label reads levelLabel, then "n/11" for its column.
            String text = levelLabel + " " + (i + 1) + "/" + 11;
            ListMenu card = new ListMenu();
            levelCards[i] = card;
            card.initItems(1, 1, 1); // 1 row
            card.setStyle(2); // Card style
            card.setFonts(DCThrillNY.largeFont, DCThrillNY.smallFont, DCThrillNY.smallFont);
            card.setItem(0, 1, text, null, 0);
            card.setAlignment(0);

            // Each level card is sized to its own text. The carousel spaces them by a fixed 240 px
            // regardless of width.
            int plannedW = DCThrillNY.largeFont.stringWidth(text) + (card.padX * 2 + 10);
            int h = card.measure(plannedW, 320);
            card.setSize(plannedW, h, false);
        }
    }

    /**
     * Release all resources.
     */
    public static void releaseResources() {
        // Release scrollers
        if (rowCarousel != null) { rowCarousel.release(); rowCarousel = null; }
        // Carousels and sprites are null-checked, so a second call skips what is already released.
        // The card arrays are disposed element by element, which expects every element built in
        // steps base+26, 29 and 30.
        if (columnCarousel != null) { columnCarousel.release(); columnCarousel = null; }
        if (levelCarousel != null) { levelCarousel.release(); levelCarousel = null; }

        // Release View containers
        if (pageCards != null) {
            for (int index = 0; index < pageCards.length; index++) {
                pageCards[index].dispose();
                pageCards[index] = null;
            }
            pageCards = null;
        }
        if (headerPanel != null) { headerPanel.dispose(); headerPanel = null; }

        if (columnCards != null) {
            for (int index = 0; index < columnCards.length; index++) {
                columnCards[index].dispose();
                columnCards[index] = null;
            }
            columnCards = null;
        }
        if (levelCards != null) {
            for (int index = 0; index < levelCards.length; index++) {
                levelCards[index].dispose();
                levelCards[index] = null;
            }
            levelCards = null;
        }
        if (footerPanel != null) { footerPanel.dispose(); footerPanel = null; }

        // Release Strings
        levelLabel = null;
        bestLabel = null;
        menuTitle = null;
        groupNameA = null;
        groupNameB = null;
        groupNameC = null;
        currentLabel = null;
        hintText = null;
        statusText = null;

        // The popup may still hold a title built from the strings cleared above.
        GameFlow.clearPopup();

        // Release Sprites
        if (rowSprites != null) {
            for (int index = 0; index < rowSprites.length; index++) {
                rowSprites[index].release();
                rowSprites[index] = null;
            }
            rowSprites = null;
        }
        if (currentCellSprite != null) { currentCellSprite.release(); currentCellSprite = null; }
        if (doneCellSprite != null) { doneCellSprite.release(); doneCellSprite = null; }
        if (lockedCellSprite != null) { lockedCellSprite.release(); lockedCellSprite = null; }
        if (cursorSprite != null) { cursorSprite.release(); cursorSprite = null; }
        if (lowStarSprite != null) { lowStarSprite.release(); lowStarSprite = null; }
        if (midStarSprite != null) { midStarSprite.release(); midStarSprite = null; }
        if (highStarSprite != null) { highStarSprite.release(); highStarSprite = null; }
        if (lockedCardSprite != null) { lockedCardSprite.release(); lockedCardSprite = null; }
        if (firstCardSprite != null) { firstCardSprite.release(); firstCardSprite = null; }
        if (middleCardSprite != null) { middleCardSprite.release(); middleCardSprite = null; }
        if (lastCardSprite != null) { lastCardSprite.release(); lastCardSprite = null; }
        if (groupSpriteA != null) { groupSpriteA.release(); groupSpriteA = null; }
        if (groupSpriteB != null) { groupSpriteB.release(); groupSpriteB = null; }
        if (groupSpriteC != null) { groupSpriteC.release(); groupSpriteC = null; }
    }

    /**
     * Check if another row is available for selection.
     */
    private static boolean nextRowAvailable() {
        // The result tells the caller whether a timed jump to targetIndex is queued (true, with a
        // 500 ms delay) or whether it should snap there directly (false). update later jumps from
        // currentRow to targetIndex, so this also sets the start row.
        if (rowChangeRequested) {
            rowChangeRequested = false;
            targetIndex = 1;
            // After a round, the jump goes from the row just played to the newly unlocked row
            // after it.
            if (roundCompleted) {
                roundCompleted = false;
                targetIndex = currentRow + 1;
                jumpDelay = 500;
                return true;
            }
            // Before the game is finished, the jump starts at row 1 and goes to the highest
            // unlocked row. Setting i to 0 ends the downward scan. For example, with rows 0 to 3
            // unlocked the target is 4, and the carousel runs from page 1 to page 4.
            if (!GameFlow.gameFinished) {
                currentRow = 1;
                for (int i = 8; i >= 0; i--) {
                    if (rowUnlocked[i] == 1) {
                        targetIndex = i + 1;
                        i = 0;
                    }
                }
            } else if (rowUnlocked[currentRow - 1] == 1) {
                targetIndex = currentRow;
                currentRow = 1;
            }
            // A target of 1 means the start and destination are the same page, so no jump is
            // queued.
            if (targetIndex == 1) {
                currentRow = 1;
                jumpDelay = 0;
                return false;
            }
            jumpDelay = 500;
            return true;
        } else {
            // Without a request, the caller snaps to the current row.
            targetIndex = currentRow;
            return false;
        }
    }

    /**
     * Choose the column to jump to after entering the horizontal board.
     */
    private static boolean prepareNextMove() {
        // Returns true when a column jump is queued with a 250 ms delay, and false when there is
        // nothing to animate.
        targetIndex = -1;
        int idx = currentRow - 1;
        // After a frontier level, the carousel snaps to the finished column, and the jump goes on
        // to the next one. Finishing column 4 snaps to index 3 and targets 5.
        if (columnAdvanced) {
            columnCarousel.select(currentColumn - 1);
            targetIndex = currentColumn + 1;
        } else if (idx < 8 ? rowUnlocked[idx + 1] == 0 : idx == 8 && !GameFlow.gameFinished || idx != 8 || levelProgress[idx] < 11) {
            targetIndex = levelProgress[idx];
        }
        // A target of 1 equals the start column of an entry jump, so nothing moves.
        if (targetIndex == -1 || targetIndex == 1) {
            jumpDelay = 0;
            return false;
        }
        jumpDelay = 250;
        return true;
    }

    /**
     * Reset per-turn flags and set current mode/scroll states.
     */
    public static void onShow() {
        // On the first show the screen opens on the row view.
        if (mode == 0) {
            mode = 1;
        } else if (mode == 2) {
            // Returning to mode 2 from a level refreshes the title. If the finished level raised
            // the frontier, it also queues the column jump.
            showStatus();
            if (columnAdvanced) {
                prepareNextMove();
            }
        }
        // Drops any input flags and jump stages left over from before. jumpDelay is not cleared,
        // so a delay that prepareNextMove has just set still runs.
        jumpPending = false;
        jumping = false;
        selectPressed = false;
        backPressed = false;
        // Makes the next update close any open popup and refresh the soft keys.
        contentDirty = true;
        suspended = false;
        softkeysDirty = true;
    }

    /**
     * Update soft-key labels based on current state.
     */
    public static void updateSoftkeys() {
        // Soft key ids are 1 to confirm the overlay, 14 to skip a jump, 5 for back and 0 for
        // select. handleKey maps them back when type is 3.
        GameScreen.clearSoftkeys();

        // Alternate board mode: show select only
        if (useAltBoard && GameFlow.gameMode == 1 && mode == 1) {
            GameScreen.setSoftkey(1, 0);
            return;
        }

        if (mode == 1) {
            // Vertical board mode
            if (jumpDelay > 0 || jumpPending || jumping) {
                GameScreen.setSoftkey(14, 0);
            } else if (jumpDelay <= 0 && !isInputBlocked()) {
                // Back is offered as soon as no jump is blocking input. Select appears only once
                // the carousel has stopped, matching the scroll check on select in handleKey.
                GameScreen.setSoftkey(5, 0);
                if (isScrolling() == false) {
                    GameScreen.setSoftkey(0, 0);
                }
            }
        } else if (mode == 2) {
            // Horizontal board mode
            if (jumpDelay > 0 || jumpPending || jumping) {
                GameScreen.setSoftkey(14, 0);
            } else if (jumpDelay <= 0 && !isInputBlocked()) {
                GameScreen.setSoftkey(5, 0);
                if (isScrolling() == false) {
                    GameScreen.setSoftkey(0, 0);
                }
            }
        }
    }

    /**
     * Update game state.
     * @return requested MIDlet action code (-1 = noAction)
     */
    public static int update(int delta) {
        // Refreshing waits while a manual scroll runs without blocking input, so the keys do not
        // flicker. The flag stays set until the carousel settles.
        if (softkeysDirty && (isInputBlocked() || !isScrolling())) {
            updateSoftkeys();
            softkeysDirty = false;
        }
        if (contentDirty) {
            contentDirty = false;
            GameFlow.closePopup();
        }

        // While the overlay is up, only its confirm is handled here, and it hides the overlay for
        // good.
        if (useAltBoard && GameFlow.gameMode == 1) {
            if (altConfirmPressed) {
                // Leave the alternate board overlay
                altConfirmPressed = false;
                useAltBoard = false;
                softkeysDirty = true;
            }
        } else if (mode == 1) {
            // Vertical board mode
            if (selectPressed) {
                selectPressed = false;
                // A locked row opens a hint dialog instead of the column view.
                if (rowUnlocked[currentRow - 1] == 0) {
                    GameFlow.showDialog(hintText);
                    GameFlow.dialogPending = true;
                } else {
                    softkeysDirty = true;
                    // Queues the jump to the frontier column, then puts both column carousels on
                    // column 1, where that jump starts.
                    prepareNextMove();
                    columnCarousel.select(0);
                    levelCarousel.select(0);
                    showStatus();
                    // Here currentRow, used as a 0-based index, points at the next row. Row 9 has
                    // no next row, so it counts as not locked.
                    if (currentRow < 9) {
                        if (rowUnlocked[currentRow] == 0) {
                            nextRowLocked = true;
                        } else {
                            nextRowLocked = false;
                        }
                    } else {
                        nextRowLocked = false;
                    }
                    mode = 2;
                }
            } else if (backPressed) {
                backPressed = false;
                // Returns -3 in multiplayer without saving. Otherwise it saves progress and
                // returns 7.
                if (MainScreen.multiplayer) {
                    return -3;
                }
                GameFlow.saveProgress();
                return 7;
            } else if (unlockAllRequested) {
                // Unlock every row and column
                unlockAllRequested = false;
                // Unlocks all nine rows, makes all 11 columns reachable and marks every cell
                // finished. Any zero best score is set to 100, every unlockStates entry but the
                // last is set to 2, and the game is flagged finished before returning 8.
                int i;
                for (i = 0; i < 9; i++) {
                    rowUnlocked[i] = 1;
                }
                for (i = 0; i < 9; i++) {
                    levelProgress[i] = 11;
                }
                for (i = 0; i < 9; i++) {
                    for (int j = 0; j < 11; j++) {
                        completedCells[i][j] = 1;
                        if (GameFlow.bestScores[i][j] == 0) {
                            GameFlow.bestScores[i][j] = 100;
                        }
                    }
                }
                for (i = 0; i < BoardState.unlockStates.length - 1; i++) {
                    BoardState.unlockStates[i] = 2;
                }
                GameFlow.gameFinished = true;
                GameFlow.lastRow = 8;
                return 8;
            }
        } else if (mode == 2) {
            // Horizontal board mode
            if (selectPressed) {
                selectPressed = false;
                // A column within the row's reachable range starts play. The screen is suspended,
                // GameFlow gets the 0-based cell, and the result is 6.
                if (levelProgress[currentRow - 1] >= currentColumn) {
                    suspended = true;
                    GameFlow.cursorRow = currentRow - 1;
                    GameFlow.cursorCol = currentColumn - 1;
                    return 6;
                } else {
                    GameFlow.showDialog(statusText);
                    GameFlow.dialogPending = true;
                }
            } else if (backPressed) {
                // Back resets both column carousels, restores the menu title as the popup and
                // returns to the row view.
                backPressed = false;
                if (mode == 1) {
                    rowCarousel.reset();
                } else if (mode == 2) {
                    columnCarousel.reset();
                    levelCarousel.reset();
                }
                GameFlow.updatePopup(menuTitle, false);
                mode = 1;
            } else if (unlockRowRequested) {
                // Unlock the current row up to the selected column
                if (levelProgress[currentRow - 1] < currentColumn + 1) {
                    // Raises progress to currentColumn + 1, capped at 11. With column 4 and
                    // progress 2 it becomes 5; with column 11 it stays at 11.
                    if (currentColumn == 11) {
                        levelProgress[currentRow - 1] = currentColumn;
                    } else {
                        levelProgress[currentRow - 1] = currentColumn + 1;
                    }
                }
                // Marks columns 1 to currentColumn finished and gives any zero best score among
                // them the value 100.
                for (int i = 0; i < currentColumn; i++) {
                    completedCells[currentRow - 1][i] = 1;
                    if (GameFlow.bestScores[currentRow - 1][i] == 0) {
                        GameFlow.bestScores[currentRow - 1][i] = 100;
                    }
                }
                if (currentColumn == 11) {
                    completedCells[currentRow - 1][10] = 1;
                }
                // Saves first and clears the request afterwards, then returns 8.
                GameFlow.saveProgress();
                unlockRowRequested = false;
                return 8;
            }
        }

        // Alternate board overlay update
        if (useAltBoard && GameFlow.gameMode == 1) {
            altBoardMenu.tick(delta);
        }

        // Counts the delay down by delta in milliseconds. On the update where it reaches zero or
        // below, it is clamped to 0 and the jump stage moves to pending. With 500 ms and a delta
        // of 33, that is the 16th update.
        if (!jumpPending && jumpDelay > 0
                && (jumpDelay -= delta) <= 0) {
            jumpDelay = 0;
            jumpPending = true;
        }
        // The jump starts on the same update the delay ends.
        if (jumpPending) {
            jumpPending = false;
            jumping = true;
            softkeysDirty = true;
            if (mode == 1) {
                // Runs from the current row page to targetIndex; nextRowAvailable has set both.
                rowCarousel.jumpTo(currentRow, targetIndex);
            } else if (mode == 2) {
                // A normal entry jump starts at column 1. After a frontier level it starts at the
                // finished column.
                int start = 1;
                if (columnAdvanced) {
                    columnAdvanced = false;
                    start = currentColumn;
                }
                columnCarousel.jumpTo(start, targetIndex);
                levelCarousel.jumpTo(start, targetIndex);
            }
        }
        // The jump sequence ends once the carousels stop moving, and the soft keys are refreshed.
        if (jumping && isScrolling() == false) {
            jumping = false;
            softkeysDirty = true;
        }

        // BoardState advances every frame, in both views.
        BoardState.update(delta);

        if (mode == 1) {
            rowCarousel.update(delta);
            // The carousel position is the source of truth for the selected row.
            currentRow = rowCarousel.currentIndex;
        } else if (mode == 2) {
            columnCarousel.update(delta);
            levelCarousel.update(delta);
            // The column follows columnCarousel. levelCarousel gets the same keys and jumps, so it
            // stays on the same column.
            currentColumn = columnCarousel.currentIndex;
            if (isScrolling() == true && cursorVisible) {
                cursorVisible = false;
            }
            // While the carousels are idle, a visible cursor is hidden if a jump delay is
            // counting, and a hidden cursor is shown again from frame 0.
            if (isScrolling() == false) {
                if (cursorVisible && jumpDelay > 0) {
                    cursorVisible = false;
                } else if (!cursorVisible) {
                    cursorVisible = true;
                    cursorSprite.setFrame(0);
                }
            }
            if (cursorVisible) {
                cursorSprite.step(delta);
            }
        }
        GameFlow.scrollPopup(delta);
        // -1 means no action for the caller.
        return -1;
    }

    /**
     * Render the game.
     */
    public static void paint(Graphics g) {
        // Nothing is drawn while an unlock request waits for the next update.
        if (unlockAllRequested || unlockRowRequested) {
            return;
        }

        if (mode == 1) {
            BoardState.paintBackground(g);

            // 1. Paint Header
            headerPanel.paint(g);

            // 2. Paint row sprites
            int cardX = 120 + rowCarousel.scrollPos;
            // Row sprites hang from the top border of the header panel.
            int cardY = panelY - ListMenu.getIconHeight();
            // Page i sits at x = 120 + scrollPos + 240*i and is drawn only within half the widest
            // sprite of the 240 px screen. At scrollPos -480, page 2 is centred at x 120.
            for (int i = 0; i < rowSprites.length; i++) {
                if (i > 0) cardX += 240;
                if (cardX > -(maxRowSpriteWidth >> 1) && cardX < 240 + (maxRowSpriteWidth >> 1)) {
                    rowSprites[i].draw(g, cardX, cardY);
                }
            }

            // 3. Paint Cells
            int circleW = currentCellSprite.getWidth();
            int circleH = currentCellSprite.getHeight();
            // Centres the 11 cells of a page: the total is 11 cell widths plus 40 px for the ten 4
            // px gaps. With 16 px cells that is (176 + 40) / 2 = 108, so the first cell is at x 12
            // and the last at 212.
            int rowStartX = 120 - (circleW * 11 + 40 >> 1) + rowCarousel.scrollPos;
            // Cells sit above the soft-key line, one large-font line and one border height from
            // the bottom.
            int cellY = 318 - DCThrillNY.largeFont.getHeight() - circleH - ListMenu.getIconHeight() - 10;
            boolean markCurrent = false;
            boolean searching = true;
            for (int i = 0; i < 9; i++) {
                if (i > 0) {
                    rowStartX += 240;
                }
                int x = rowStartX;
                // The first row with an unfinished cell highlights its last reachable cell
                if (searching) {
                    for (int col = 0; col < 11; col++) {
                        if (completedCells[i][col] == 0) {
                            markCurrent = true;
                            col = 11;
                        }
                    }
                }
                // Reachable columns are drawn as done, whatever completedCells says, except the
                // marked last one.
                for (int col = 0; col < levelProgress[i]; col++) {
                    if (x > -(circleW >> 1) && x < 240 + (circleW >> 1)) {
                        if (markCurrent && col == levelProgress[i] - 1) {
                            currentCellSprite.draw(g, x, cellY);
                        } else {
                            doneCellSprite.draw(g, x, cellY);
                        }
                    }
                    // x moves on even for culled cells, so later cells keep their spacing.
                    x += circleW + 4;
                }
                for (int col = levelProgress[i]; col < 11; col++) {
                    if (x > -(circleW >> 1) && x < 240 + (circleW >> 1)) {
                        lockedCellSprite.draw(g, x, cellY);
                    }
                    x += circleW + 4;
                }
                if (markCurrent) {
                    markCurrent = false;
                    searching = false;
                }
            }
            rowCarousel.paint(g);
            // Arrows are hidden during a jump countdown.
            if (jumpDelay <= 0) {
                rowCarousel.paintArrows(g, false);
            }
        } else if (mode == 2) {
            int groupY = 160;
            // Scrolling at one third of the column speed makes the group sprite drift behind the
            // cards.
            int groupX = columnCarousel.scrollPos / 3;
            if (currentRow == 1 || currentRow == 4 || currentRow == 7) {
                groupSpriteA.draw(g, groupX, groupY);
            } else if (currentRow == 2 || currentRow == 5 || currentRow == 8) {
                groupSpriteB.draw(g, groupX, groupY);
            } else {
                groupSpriteC.draw(g, groupX, groupY);
            }

            footerPanel.paint(g);

            columnCarousel.paint(g);
            levelCarousel.paint(g);

            // Best scores under the level labels
            int textX = 120 + levelCarousel.scrollPos;
            // Best scores are spaced 240 px apart, like the level labels, and culled by an
            // estimate that uses levelLabelWidth.
            for (int i = 0; i < 11; i++) {
                int score = GameFlow.bestScores[currentRow - 1][i];
                int scoreW = DCThrillNY.smallFont.stringWidth("" + score);
                String fullScoreText = bestLabel + " " + score;
                int textW = levelLabelWidth + scoreW;
                if (i > 0) textX += 240;
                if (textX > -(textW >> 1) && textX < 240 + (textW >> 1)) {
                    DCThrillNY.smallFont.drawString(g, fullScoreText, textX, scoreTextY, Graphics.HCENTER | Graphics.BOTTOM);
                }
            }

            // Paint 11 horizontal cell cards
            paintCells(g);
            if (jumpDelay <= 0) {
                columnCarousel.paintArrows(g, false);
            }
        }

        GameFlow.paintPopup(g);

        // The overlay is drawn last, over the popup, and only in mode 1.
        if (useAltBoard && GameFlow.gameMode == 1 && mode == 1) {
            altBoardMenu.paint(g);
        }
    }

    /**
     * Paint horizontal mode cell cards (11 cards with stars).
     */
    private static void paintCells(Graphics g) {
        // Cards are spaced by the sprite width, the same item size given to columnCarousel.
        int cardSize = middleCardSprite.getWidth();
        int r = currentRow - 1;
        int cardX = 120 + columnCarousel.scrollPos;
        int startY = 160;

        for (int i = 0; i < columnCarousel.count; i++) {
            if (i > 0) cardX += cardSize;
            if (cardX > -(cardSize >> 1) && cardX < 240 + (cardSize >> 1)) {
                // Columns beyond the row's progress show the locked card.
                if (levelProgress[currentRow - 1] < i + 1) {
                    lockedCardSprite.draw(g, cardX, startY);
                } else {
                    // Until the game is finished, the frontier card gets no star sprite on row 9,
                    // or on a row whose next row is locked.
                    boolean shouldDrawStar = true;
                    if (!GameFlow.gameFinished) {
                        if (currentRow == 9) {
                            if (i == levelProgress[r] - 1) shouldDrawStar = false;
                        } else if (nextRowLocked && i == levelProgress[r] - 1) {
                            shouldDrawStar = false;
                        }
                    }
                    if (shouldDrawStar) {
                        // For example, 2 stars draws the low sprite, 4 the middle one and 5 or
                        // more the high one.
                        int stars = GameFlow.starsFor(currentRow - 1, i);
                        if (stars < 3) {
                            lowStarSprite.draw(g, cardX, startY);
                        } else if (stars < 5) {
                            midStarSprite.draw(g, cardX, startY);
                        } else {
                            highStarSprite.draw(g, cardX, startY);
                        }
                    }
                }
            }
        }

        if (cursorVisible) {
            // The cursor is fixed at the screen centre. The cards scroll under it.
            cursorSprite.draw(g, 120, startY);
        }
    }

    // ========== Input Handling ==========

    /**
     * Handle key input.
     */
    public static void handleKey(int keyCode, int type) {
        // key is the mapped game key. 53 selects, and 52 and 54 move the carousels. Other checks
        // use the raw keyCode.
        int key = GameScreen.gameActionToKey(keyCode);

        // Type 3 delivers a soft key id, matching the ids set in updateSoftkeys.
        if (type == 3) {
            // Soft key command
            if (keyCode == 0) {
                // Select is ignored while a carousel is still scrolling.
                if (!isScrolling()) {
                    selectPressed = true;
                }
            } else if (keyCode == 5) {
                backPressed = true;
            } else if (keyCode == 1) {
                altConfirmPressed = true;
            } else if (keyCode == 14) {
                // Skip card animation if delaying
                if (mode == 1) {
                    rowCarousel.reset();
                    rowCarousel.select(targetIndex - 1);
                } else if (mode == 2) {
                    columnCarousel.reset();
                    columnCarousel.select(targetIndex - 1);
                    levelCarousel.reset();
                    levelCarousel.select(targetIndex - 1);
                }
                jumpDelay = 0;
                jumpPending = false;
                jumping = false;
                softkeysDirty = true;
            }
        } else if (type == 0) {
            // Key pressed
            if (useAltBoard && GameFlow.gameMode == 1) {
                // Alternate board overlay handling
                altBoardMenu.handleKey(keyCode, type);
                // Key 53 confirms the overlay only while a left soft key is shown.
                if (key == 53 && GameScreen.getLeftSoftkeyId() != -1) {
                    altConfirmPressed = true;
                }
            } else if (mode == 1) {
                // Vertical mode input
                if (key == 53 && GameScreen.getLeftSoftkeyId() != -1) {
                    if (!isScrolling()) {
                        selectPressed = true;
                    }
                } else if (key != 52 && key != 54) {
                    // Among the non-move keys, only keyCode 48 does anything, and only while
                    // GameFlow.saveDisabled is set: it requests unlocking everything.
                    if (GameFlow.saveDisabled && keyCode == 48) {
                        unlockAllRequested = true;
                    }
                } else if (!isInputBlocked()) {
                    // Move keys reach the carousel only when no jump is blocking. The soft keys
                    // are refreshed now and again on the next update.
                    rowCarousel.handleKey(keyCode, type);
                    updateSoftkeys();
                    softkeysDirty = true;
                }
            } else if (mode == 2) {
                // Horizontal mode input
                if (key == 53 && GameScreen.getLeftSoftkeyId() != -1) {
                    if (!isScrolling()) {
                        selectPressed = true;
                    }
                } else if (key != 52 && key != 54) {
                    // In the column view, the same key requests unlocking the current row up to
                    // the selected column.
                    if (GameFlow.saveDisabled && keyCode == 48) {
                        unlockRowRequested = true;
                    }
                } else if (!isInputBlocked()) {
                    columnCarousel.handleKey(keyCode, type);
                    levelCarousel.handleKey(keyCode, type);
                    updateSoftkeys();
                    softkeysDirty = true;
                }
            }
        } else if (type == 1) {
            // Key repeated or held
            if (mode == 1) {
                // Repeated or held keys go straight to the carousels, without the jump check used
                // for first presses.
                rowCarousel.handleKey(keyCode, type);
            } else if (mode == 2) {
                columnCarousel.handleKey(keyCode, type);
                levelCarousel.handleKey(keyCode, type);
            }
        }
    }

    // ========== Save/Load ==========

    /**
     * Save game state.
     */
    public static ResourceData save(ResourceData stream) {
        // Save useAltBoard state
        if (!stream.reading) {
            // The flag is written straight to dataStream, and a failed write is ignored. When
            // reading, nothing is done here, so this method writes only.
            try {
                stream.dataStream.writeBoolean(useAltBoard);
            } catch (IOException error) {
            }
        }

        // Save current row
        stream.writeInt(currentRow);

        // Save row unlock status
        stream.writeInt(rowUnlocked.length);
        int i;
        for (i = 0; i < rowUnlocked.length; i++) {
            stream.writeInt(rowUnlocked[i]);
        }

        // Save level progress
        stream.writeInt(levelProgress.length);
        for (i = 0; i < levelProgress.length; i++) {
            stream.writeInt(levelProgress[i]);
        }

        // Save board content
        int rows = completedCells.length;
        // The column count is taken from row 0, so the board needs at least one row.
        int cols = completedCells[0].length;
        stream.writeInt(rows);
        stream.writeInt(cols);
        for (i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                stream.writeInt(completedCells[i][j]);
            }
        }

        return stream;
    }

    /**
     * Load game state.
     */
    public static ResourceData load(ResourceData stream) {
        // Load useAltBoard state
        useAltBoard = stream.readBoolean();

        // Load current row
        currentRow = stream.readInt();

        // Load row unlock status
        int len = stream.readInt();
        // Arrays are sized from the stream, so the lengths written by save come back unchanged.
        rowUnlocked = new int[len];
        int i;
        for (i = 0; i < len; i++) {
            rowUnlocked[i] = stream.readInt();
        }

        // Load level progress
        len = stream.readInt();
        levelProgress = new int[len];
        for (i = 0; i < len; i++) {
            levelProgress[i] = stream.readInt();
        }

        // Load board content
        int rows = stream.readInt();
        int cols = stream.readInt();
        // Rebuilt from the saved dimensions rather than a fixed 9 by 11.
        completedCells = new int[rows][cols];
        for (i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                completedCells[i][j] = stream.readInt();
            }
        }

        return stream;
    }

    /**
     * Create new game.
     */
    public static ResourceData newGame(ResourceData stream) {
        // A new game starts with the overlay shown.
        useAltBoard = true;
        currentRow = 1;

        // Only the first row is unlocked
        rowUnlocked = new int[9];
        // Only row 1 starts unlocked.
        for (int i = 0; i < rowUnlocked.length; i++) {
            if (i == 0) {
                rowUnlocked[i] = 1;
            } else {
                rowUnlocked[i] = 0;
            }
        }
        // Allocates 11 entries. Only entry 0 starts at 1, so only column 1 of row 1 is reachable.
        levelProgress = new int[11];
        for (int i = 0; i < levelProgress.length; i++) {
            if (i == 0) {
                levelProgress[i] = 1;
            } else {
                levelProgress[i] = 0;
            }
        }
        // All board cells start unfinished
        completedCells = new int[9][11];
        // Writes the zeros that a new Java int array already holds, so every cell starts
        // unfinished.
        for (int i = 0; i < completedCells.length; i++) {
            for (int j = 0; j < completedCells[i].length; j++) {
                completedCells[i][j] = 0;
            }
        }

        // Returns null and leaves the given stream untouched.
        return null;
    }
}
