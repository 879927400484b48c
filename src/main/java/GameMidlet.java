import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The framework MIDlet: the frame loop, the key queue, staged loading of resource groups, and the screen engine
 * that runs the game's screen graph (tables of the subclass) through the MainScreen callbacks.
 */
public abstract class GameMidlet extends MIDlet implements Runnable {
    public static GameMidlet app;
    public static boolean dirty;
    public boolean exiting;

    /** Screen kinds: a menu the framework runs, a display screen, a menu shown over a display screen. */
    static final int MENU = 0, DISPLAY = 1, HYBRID = 2;
    /** Targets: a branch node (BRANCH + its index) or the end of the application. Also the "exit" soft-key event. */
    static final int BRANCH = 0x40000000, EXIT = -100;

    /** The game's callbacks. */
    protected MainScreen hooks;
    /**
     * {id, kind, group, title string, left command, right command, item count}; a confirmation (a display screen)
     * may name instead the menu it asks for: leaving it counts as leaving that menu (the pause menu's quit saves).
     */
    protected int[][] screens;
    /** {screen, item, 1 = on/off option, label string, event} */
    protected int[][] items;
    /** {screen, event, target} */
    protected int[][] edges;
    /**
     * {check, action if true, target if true, action if false, target if false}; 0 = no action. An action before
     * another branch runs at once (that branch's check reads it); an action before a screen runs on entering it,
     * after the screen's group has loaded (action 9 selects the turn card only after group 2 has built the card).
     */
    protected int[][] branches;

    private Thread thread;
    private boolean paused;
    private long lastTime;
    private int[] keys = new int[16];
    private int keyCount;

    private int current = -1;
    private int[] screen;
    private ListMenu menu;
    private int[] groups = new int[8];
    private int groupCount;
    private boolean loading;
    private int loadGroup, loadStep, loadCount, loadTarget;
    /** The branch action on the way to the screen being entered: it runs once the screen's group has loaded. */
    private int enterAction;

    /** Creates the game's fonts, callbacks and tables; returns the first screen. */
    protected abstract int start();

    public static void openLink(String url) {
        // exiting is set before the request, so the frame loop stops, and a later destroyApp()
        // from another thread does nothing.
        app.exiting = true;
        try {
            app.platformRequest(url);
        } catch (Exception e) {
        }
    }

    public void sendKey(int key, int type) {
        synchronized (this) {
            // Key and type are always pushed as a pair, so room for two is checked.
            if (keyCount + 2 > keys.length) {
                int[] grown = new int[keys.length * 2];
                System.arraycopy(keys, 0, grown, 0, keyCount);
                keys = grown;
            }
            keys[keyCount++] = key;
            keys[keyCount++] = type;
        }
    }

    public void paintBackground(Graphics g) {
        if (loading) {
            // Progress stays at most 99 until the load has finished, and a group with no steps
            // shows 99. 3 of 8 steps gives 37.
            hooks.paintProgress(g, loadCount == 0 ? 99 : Math.min(99, 100 * loadStep / loadCount));
        } else if (current != -1) {
            hooks.paintScreen(current, g);
            if (menu != null)
                hooks.paintOverlay(current, g, menu);
        }
    }

    /** Paints above the soft-key labels; nothing of this game goes there. */
    public void paintForeground(Graphics g) {
    }

    void resetClock() {
        lastTime = System.currentTimeMillis();
    }

    public void startApp() {
        // The first call builds everything; later calls only resume after pauseApp().
        if (thread == null) {
            app = this;
            GameScreen.setMidlet(this);
            GameScreen.initResources();
            int first = start();
            GameScreen.showCanvas(true);
            go(first);
            resetClock();
            thread = new Thread(this);
            thread.start();
        } else if (paused) {
            paused = false;
            GameScreen.flushKeyQueue(3);
            GameScreen.setVolume(GameScreen.getVolume());
            GameScreen.instance.resume();
        }
    }

    public void pauseApp() {
        paused = true;
        GameScreen.flushKeyQueue(0);
        GameScreen.stopCurrentPlayer();
        hooks.reset();
    }

    /** Ends the MIDlet; a link opener that set exiting on its own thread ends it itself. */
    public void destroyApp(boolean unconditional) {
        // Proceeds on the loop's own thread, or when nothing has set exiting yet.
        if (thread == Thread.currentThread() || !exiting) {
            exiting = true;
            GameScreen.releaseCurrentPlayer();
            notifyDestroyed();
        }
    }

    public void run() {
        while (!exiting) {
            long now = System.currentTimeMillis();
            // elapsed is clamped to 0..100 ms, so a clock change or a long stall cannot give a
            // huge or negative step.
            int elapsed = (int) Math.max(0, Math.min(100, now - lastTime));
            lastTime = now;
            if (!paused) {
                frame(elapsed);
                GameScreen.repaintNow();
                dirty = false;
            }
            try {
                // Aims at a 20 ms frame, and sleeps at least 1 ms so other threads can run.
                Thread.sleep(Math.max(1, 20 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame: the queued input, then one loading step or the screen's update. */
    void frame(int ms) {
        int[] input;
        int n;
        synchronized (this) {
            // The queue is swapped under the lock, so sendKey() from the event thread never writes
            // into the array being read.
            input = keys;
            n = keyCount;
            keys = new int[input.length];
            keyCount = 0;
        }
        // Keys after one that starts loading or exiting are dropped for this frame.
        for (int i = 0; i < n && !loading && !exiting; i += 2) {
            hooks.dispatchEvent(current, input[i], input[i + 1]);
            // Only MENU screens get menu input; HYBRID menus get dispatchEvent() only.
            if (menu != null && screen[1] == MENU)
                menuInput(input[i], input[i + 1]);
        }
        if (exiting)
            return;
        if (loading) {
            // One loading step per frame, so the progress screen is repainted between steps.
            if (loadStep < loadCount)
                hooks.onLoadAction(loadGroup, loadStep++);
            if (loadStep >= loadCount) {
                loading = false;
                hooks.onActivate(false);
                hooks.setSkipPending();
                enter(loadTarget);
            }
        } else {
            int event = hooks.handleKey(current, ms);
            if (menu != null)
                menu.tick(ms);
            fire(event);
        }
    }

    /** A menu screen's input: select and the soft keys give events, LEFT/RIGHT on an option item give its event. */
    private void menuInput(int key, int type) {
        int focus = menu.focus;
        int value = focus < menu.itemCount ? menu.selectedOptions[focus] : 0;
        int event = -1;
        // On a soft key (type 3), key 6 exits, an accept command gives -2 and any other gives -3.
        // The fire game action (key '5') on a key press also gives -2.
        if (type == 3)
            event = key == 6 ? EXIT : MainScreen.isAcceptCommand(key) ? -2 : -3;
        else if (type == 0 && GameScreen.gameActionToKey(key) == 53)
            event = -2;
        else
            menu.handleKey(key, type);
        // An item's event fires when it is selected, or when LEFT/RIGHT has changed its option.
        if (focus < menu.itemCount && (event == -2 || menu.selectedOptions[focus] != value)) {
            for (int i = 0; i != items.length; ++i) {
                int[] item = items[i];
                if (item[0] == current && item[1] == focus) {
                    if (event == -2 && item[2] != 0)
                        menu.selectedOptions[focus] = (value + 1) % menu.optionCounts[focus];
                    // If several rows match, the last one wins.
                    event = item[4];
                }
            }
        }
        fire(event);
    }

    /** Handles an event: the action it names, then the edge of the graph it follows from the current screen. */
    void fire(int event) {
        // -1 and 0 mean "no event".
        if (event == -1 || event == 0)
            return;
        // The action runs even when no edge leads anywhere from this screen.
        hooks.handleAction(event);
        int target = -1;
        // The last matching edge wins.
        for (int i = 0; i != edges.length; ++i)
            if (edges[i][0] == current && edges[i][1] == event)
                target = edges[i][2];
        if (target == -1)
            return;
        MainScreen.onExit(current);
        int action = 0;
        // Branches chain. Each step's action runs before the next check, and only the final action
        // waits for the screen's group to load.
        while (target >= BRANCH) {
            if (action != 0)
                hooks.handleAction(action);
            int[] branch = branches[target - BRANCH];
            int k = hooks.evaluateCheck(branch[0]) ? 1 : 3;
            action = branch[k];
            target = branch[k + 1];
        }
        if (target == EXIT) {
            destroyApp(true);
        } else {
            enterAction = action;
            go(target);
        }
    }

    /** Goes to a screen: keeps, stacks or replaces the loaded groups, and loads the screen's group first if needed. */
    void go(int id) {
        int group = row(id)[2];
        int keep = groupCount;
        // Looks for the group in the loaded stack; everything above it is unloaded.
        while (keep > 0 && groups[keep - 1] != group)
            --keep;
        // A group not in the stack may still stack on top of the last one when the transition
        // allows it.
        if (keep == 0 && groupCount != 0 && MainScreen.isValidTransition(groups[groupCount - 1], group))
            keep = groupCount;
        while (groupCount > keep)
            hooks.onUnload(groups[--groupCount]);
        // An already loaded group is entered at once; otherwise it loads in staged steps, one per
        // frame.
        if (groupCount != 0 && groups[groupCount - 1] == group) {
            enter(id);
        } else {
            groups[groupCount++] = group;
            hooks.onActivate(true);
            loadGroup = group;
            loadCount = hooks.getLoadStepCount(group);
            loadStep = 0;
            loadTarget = id;
            loading = true;
        }
    }

    private void enter(int id) {
        // A branch action runs only after the group has loaded, so it can use what the load built.
        if (enterAction != 0) {
            hooks.handleAction(enterAction);
            enterAction = 0;
        }
        int[] next = row(id);
        GameScreen.clearSoftkeys();
        ListMenu m = next[1] == DISPLAY ? null : build(next);
        // The screen being left is passed on, or, for a confirmation, the menu it names.
        hooks.enterScreen(screen != null && screen.length == 4 ? screen[3] : current, id, m);
        current = id;
        screen = next;
        menu = m;
        // Entry steps run after current has been set to the new screen.
        for (int k = 0, n = MainScreen.getEntryStepCount(id); k < n; ++k)
            hooks.onEntryStep(id, k);
        if (m != null) {
            GameScreen.clearSoftkeys();
            m.reset();
        }
    }

    private ListMenu build(int[] row) {
        int id = row[0];
        ListMenu m = new ListMenu();
        MainScreen.addItem(id, m, 1, row[6], 1);
        hooks.setLabel(m, hooks.getLabelText(id, row[3], -1), null, 1);
        for (int i = 0; i != items.length; ++i) {
            int[] item = items[i];
            if (item[0] == id) {
                String text = hooks.getLabelText(id, item[3], item[1]);
                // On/off items get strings 164 and 165 as their two options.
                if (item[2] != 0)
                    hooks.setOptionEntry(id, m, item[1], text, null, null,
                            new String[] { GameScreen.getString(164), GameScreen.getString(165) }, null, null, 0);
                else
                    hooks.setEntry(id, m, item[1], 1, text, null, null, 0);
            }
        }
        hooks.setFlag(id, m, row[4], 0);
        hooks.setFlag(id, m, row[5], 1);
        MainScreen.setStyle(m, 5);
        hooks.updateScreenIcon(id, m, 1);
        hooks.updateScreenIcon(id, m, 2);
        hooks.layoutScreen(m);
        return m;
    }

    private int[] row(int id) {
        int i = 0;
        // id must be one of the ids in screens.
        while (screens[i][0] != id)
            ++i;
        return screens[i];
    }

    /** The screen on show (for tests and tools). */
    public int getScreen() {
        // Returns -1 while a group is loading.
        return loading ? -1 : current;
    }
}
