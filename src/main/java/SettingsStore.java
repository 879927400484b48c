/*
 * Tracks how often the app has been launched and drives a small notice flow of three list screens
 * with an optional store link. The constructor reads app texts 10 to 12 (link URL, timeout in
 * seconds, play limit), bumps a launch counter kept in record "pc", and starts on screen 1 once
 * the limit is passed. The caller polls update each tick; it builds the screens lazily, shows the
 * one whose index equals state, and turns soft-key action codes into a return value or an exit.
 * handleKey moves state from outside the poll loop.
 */
import javax.microedition.lcdui.Image;

public final class SettingsStore implements Runnable
{
    /** The screen states. */
    int state;

    /** The delay. */
    int delay;

    /** The timeout ms. */
    int timeoutMs;

    /** The active flag. */
    boolean active;

    /** The current screen. */
    ListMenu currentScreen;

    /** The menu screens. */
    private ListMenu[] screens;

    /** Record store play count. */
    private int count;

    /** Play limit (0 = unlimited). */
    private int limit;

    /** Whether a store link is available. */
    private boolean linkEnabled;

    /** The enabled flag. */
    boolean enabled;

    /** The finished flag. */
    boolean finished;

    /** The link URL. */
    private String linkUrl;

    /**
     * Instantiates a new settings store.
     */
    public SettingsStore()
    {
        state = 0;
        linkUrl = GameScreen.getAppText(10);
        enabled = linkUrl != null;
        // A null URL also gives true here, but that case never matters because enabled is false
        // and update returns early.
        linkEnabled = !"nolink".equals(linkUrl);

        String timeoutVal;
        if ((timeoutVal = GameScreen.getAppText(11)) != null) {
            // The text holds seconds, so "30" becomes 30000; a non-numeric text makes parseInt
            // throw.
            timeoutMs = Integer.parseInt(timeoutVal) * 1000;
        }

        String limitVal;
        if ((limitVal = GameScreen.getAppText(12)) != null) {
            limit = Integer.parseInt(limitVal);
            if (limit != 0) {
                byte[] data;
                // The byte is read unsigned, so a stored 200 stays 200 rather than turning
                // negative.
                if ((data = GameScreen.readRecord("pc")) != null) {
                    count = data[0] & 0xff;
                } else {
                    data = new byte[1];
                }
                count++;
                // One byte holds the counter, so the saved value stops at 255 even if count keeps
                // rising. With limit 3, the fourth launch gives count 4, which is over 3, so state
                // becomes 1.
                data[0] = (byte) Math.min(count, 255);
                GameScreen.saveRecordChecked("pc", data, 1);
                if (count > limit) {
                    state = 1;
                }
            }
        }
    }

    /**
     * Handle key.
     * @param key the key
     * @return true, if successful
     */
    public final boolean handleKey(final int key)
    {
        if (!enabled) {
            return false;
        }
        if (key == 2) {
            GameScreen.disableStorage();
            // With limit 0 the counter is never loaded and stays 0, so this always picks screen 0.
            state = (count > limit) ? 1 : 0;
            return true;
        }
        if (key == 4) {
            active = false;
            state = 2;
            return true;
        }

        return false;
    }

    /**
     * Update state.
     * @param ticks the ticks
     * @return the int
     */
    public final int update(final int ticks)
    {
        // Returns 2 when there is no link text at all, 4 when a play action was chosen, and 0
        // otherwise.
        if (!enabled) {
            return 2;
        }
        if (finished) {
            return 0;
        }
        int result = 0;

        if (screens == null) {
            buildScreens();
        }
        // A change of state only swaps in and resets the new screen; its first tick happens on the
        // next call.
        if (currentScreen == null || currentScreen != screens[state]) {
            currentScreen = screens[state];
            currentScreen.reset();
        } else {
            int[] actions;
            if ((actions = currentScreen.tick(ticks)) != null) {
                // These codes are the softKeyActions set in buildScreens: 1 and 5 continue, 24
                // opens the link, 6 exits.
                if (actions[1] == 1) {
                    active = true;
                    result = 4;
                } else if (actions[1] == 24) {
                    GameMidlet.openLink(linkUrl);
                    finished = true;
                } else if (actions[1] == 5) {
                    active = true;
                    result = 4;
                } else if (actions[1] == 6) {
                    finished = true;
                }
            }
        }

        // Dropping the screens makes the next use rebuild them, so the counter text is rendered
        // again.
        if (result != 0) {
            state = 0;
            GameScreen.clearSoftkeys();
            currentScreen = null;
            screens = null;
        }
        // Later calls return at the finished check near the top, so this runs once.
        if (finished) {
            try {
                GameMidlet.app.destroyApp(false);
            } catch (Exception e) {
            }
        }
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public final void run()
    {
    }

    /**
     * Builds the screens.
     */
    public final void buildScreens()
    {
        String limitMessage = GameScreen.getString(181);
        // Remaining plays count the current launch: limit 5 and count 2 give 5 - 2 + 1 = 4.
        if (limit > 0) {
            limitMessage = new StringBuffer(String.valueOf(limitMessage)).append(
                "\\n").append(
                GameScreen.formatString(
                    GameScreen.getString(182), new String[] {
                        new StringBuffer("")
                            .append(limit - count + 1).toString()
                    })).toString();
            int countCopy = count;
            int limitCopy = limit;
        }

        String body = GameScreen.getString(183);

        String message;
        String errorBody;

        if (linkEnabled) {
            GameScreen.storeSlot(24, 111, null, 0);
            message = new StringBuffer(String.valueOf(body)).append("\\n").append(
                GameScreen.getString(184)).toString();
            errorBody = GameScreen.getString(185);
        } else {
            errorBody = GameScreen.getString(186);
            message = new StringBuffer(String.valueOf(body)).append("\\n").append(
                errorBody).toString();
        }
        // Array index matches state: 0 shows the limit text, 1 the body message, 2 the error body.
        screens = new ListMenu[3];
        String title = GameScreen.getString(187);
        screens[0] = new ListMenu();
        screens[0].initItems(1, 2, 0);
        screens[0].setTitle(title, (Image) null, 1);

        screens[0].setItem(1, 1, limitMessage, (Image[]) null, 0);
        screens[0].softKeyActions[0] = 1;

        screens[0].setSize(240, 320, false);
        screens[1] = new ListMenu();
        screens[1].initItems(1, 2, 0);

        screens[1].setTitle(title, (Image) null, 1);
        screens[1].setItem(1, 1, message, (Image[]) null, 0);
        if (linkEnabled) {
            screens[1].softKeyActions[0] = 24;
        }
        screens[1].softKeyActions[1] = 6;

        screens[1].setSize(240, 320, false);
        screens[2] = new ListMenu();
        screens[2].initItems(1, 2, 0);
        screens[2].setTitle(title, (Image) null, 1);

        screens[2].setItem(1, 1, errorBody, (Image[]) null, 0);
        if (linkEnabled) {
            screens[2].softKeyActions[0] = 24;
        }
        // Once the limit is exceeded, the right key on screen 2 exits; otherwise it continues with
        // result 4.
        if (count > limit) {
            screens[2].softKeyActions[1] = 6;
        } else {
            screens[2].softKeyActions[1] = 5;
        }

        screens[2].setSize(240, 320, false);
    }

    /**
     * Gets the link label.
     * @return the link label
     */
    public final String getLinkLabel()
    {
        // Callers get null here when no link text was configured.
        if (!enabled) {
            return null;
        }
        return GameScreen.getString(188);
    }
}
