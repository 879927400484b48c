/*
 * Serves as the game's only full-screen canvas and as a static hub for its resources, input,
 * sound, softkeys and saved data. Strings and binary resources come from packed archives; only one
 * archive is held in memory at a time, and items read from it are cached by id. Key events are
 * queued and passed to the midlet with a mode (0 press, 1 release, 2 repeat, 3 softkey). Sounds
 * play as MIDI through the media API, and data persists in record stores that hold a single record
 * each. setMidlet must run first, because it creates the instance that loading uses, and
 * initResources must run before strings, resources or softkeys are used, because it creates the
 * caches and tables.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements PlayerListener {
    private static String leftLabel;
    private static Image leftImage;
    private static int leftPriority;
    private static int leftSoftkeyId;
    private static String rightLabel;
    private static Image rightImage;
    private static int rightPriority;
    private static int rightSoftkeyId;
    /**
     * Softkey data keyed by slot id, with the field kind in the top byte (see storeSlot): 1 is the
     * label, 2 the image and 3 the priority.
     */
    private static Hashtable resourceTable;
    private static Font font;
    private static boolean repainting;
    public static GameScreen instance;
    /**
     * Ids of keys pressed and not yet released, in press order; keyCount is the index of the last
     * one.
     */
    private static int[] keyQueue;
    /**
     * -1 means the queue is empty.
     */
    private static int keyCount;
    private static int lineHeight;
    private static final String[] mimeTypes = { "audio/midi", "audio/wav", "audio/amr", "audio/mpeg" };
    private static Player currentPlayer;
    /**
     * Id and loop count of the sound last started, so setVolume can start it again at a new level.
     */
    private static int currentId;
    private static int volume;
    private static int currentLoopCount;
    /**
     * Set by flushKeyQueue(0) and cleared by mode 3, which keyPressed uses; while set, playSound
     * does nothing.
     */
    private static boolean soundMuted;
    private static String loadedName;
    /**
     * Whole bytes of the archive named loadedName, with its four-byte length prefix counted in the
     * size.
     */
    private static byte[] archiveData;
    private static Hashtable resourceCache;
    private static Hashtable stringCache;
    /**
     * Twenty-five texts indexed from 1 by getAppText, read from the "p" resource and then
     * overridden by app properties.
     */
    private static String[] appTexts;
    private static GameMidlet midlet;
    private static String resourcePrefix = "";
    /**
     * Once set, saveRecord and saveRecordChecked without flag 1 leave record stores untouched.
     */
    private static boolean storageDisabled;
    private static boolean paused;
    private static boolean restoring;
    private static SettingsStore settings;
    private static PlayerProfile profile;

    public GameScreen() {
        keyQueue = new int[5];
        keyCount = -1;
    }

    /**
     * Reads a big-endian int from archiveData; for example, bytes 00 00 01 2C give 300.
     */
    private static int readInt(int offset) {
        return ((archiveData[offset] & 0xff) << 24) + ((archiveData[offset + 1] & 0xff) << 16)
                + ((archiveData[offset + 2] & 0xff) << 8) + (archiveData[offset + 3] & 0xff);
    }

    public static void stopCurrentPlayer() {
        if (currentPlayer != null)
            stopPlayer(currentPlayer);
    }

    /**
     * Builds, prefetches and starts a player for resource id. Any failure is swallowed, so the
     * result may be null or a player that did not start.
     */
    private static Player startPlayer(int id, int loopCount, int volume) {
        Player player = null;
        try {
            player = createPlayer(id);
            if (player.getState() != Player.PREFETCHED)
                player.prefetch();
            player.setLoopCount(loopCount);

            VolumeControl vc;
            if ((vc = (VolumeControl) player.getControl("VolumeControl")) != null)
                vc.setLevel(volume * 20);
            player.start();
        } catch (Exception e) {
        }
        return player;
    }

    protected final void hideNotify() {
        try {
            midlet.pauseApp();
        } catch (Throwable t) {
        }
    }

    /**
     * Makes the named archive current in archiveData and returns whether it is loaded. A new name
     * drops the previous archive first, so any entry offsets read earlier refer to the old data.
     */
    private static boolean loadArchive(String name) {
        boolean loaded = false;
        // Asking for the archive already held costs nothing.
        if (name.equals(loadedName)) {
            loaded = true;
        } else {
            GameMidlet.dirty = true;
            loadedName = null;
            archiveData = null;
            try {
                archiveData = new byte[4];
                Class cls = instance.getClass();
                InputStream is;
                if ((is = cls.getResourceAsStream(resourcePrefix + name)) != null) {
                    // The first four bytes give the total size including themselves, so reading
                    // continues from position 4. Those four bytes stay zero in the new array, and
                    // entry offsets count from the start of the prefix.
                    is.read(archiveData, 0, 4);
                    int size = readInt(0), pos = 4;
                    archiveData = new byte[size];
                    while (pos < size) {
                        pos += is.read(archiveData, pos, size - pos);
                    }
                    is.close();
                    loadedName = name;
                    loaded = true;
                }
            } catch (Exception e) {
            }
        }
        return loaded;
    }

    public static void showCanvas(boolean keepKeys) {
        paused = false;
        restoring = true; // the next showNotify does not resume the app
        Display.getDisplay(GameMidlet.app).setCurrent(instance);
    }

    /**
     * Places slot id on the left or right softkey. Priority 1 forces the left, 0 chooses by the
     * slot's stored priority, and any other value forces the right. The id must have been given to
     * storeSlot first, since its stored priority is unboxed with no null check.
     */
    public static void setSoftkey(int id, int priority) {
        final Integer key = new Integer((1 << 24) | id);
        String label = (String) resourceTable.get(key);

        final Integer key2 = new Integer((2 << 24) | id);
        Image image = (Image) resourceTable.get(key2);

        final Integer key3 = new Integer((3 << 24) | id);
        int itemPriority = ((Integer) resourceTable.get(key3)).intValue();

        boolean isLeft = true;
        int swapId = -1;

        // Slots with stored priority 0 or 1 prefer the left and take it when it is empty or their
        // priority is lower than the current left key's; otherwise they go right. Other slots go
        // right when it is empty or their priority is higher than the current right key's.
        if (priority == 0) {
            if (itemPriority == 0 || itemPriority == 1) {
                if (leftSoftkeyId != -1) {
                    if (itemPriority < leftPriority) {
                        swapId = leftSoftkeyId;
                    } else {
                        isLeft = false;
                    }
                }
            } else {
                if (rightSoftkeyId == -1) {
                    isLeft = false;
                } else if (itemPriority > rightPriority) {
                    isLeft = false;
                    swapId = rightSoftkeyId;
                }
            }
            // Trace: the left holds slot A with priority 1, and slot B with priority 0 arrives.
            // Both sides are cleared, A is placed on the right with priority 3, and B then takes
            // the left. The key that was on the other side before the clear is not placed again.
            if (swapId != -1) {
                clearSoftkeys();

                if (isLeft)
                    setSoftkey(swapId, 3);
                else
                    setSoftkey(swapId, 1);
            }
        } else if (priority != 1) {
            // Any priority other than 0 or 1, such as the 3 used when a key is moved, puts the
            // slot on the right.
            isLeft = false;
        }

        if (isLeft) {
            leftSoftkeyId = id;
            leftImage = image;
            leftLabel = label;
            leftPriority = itemPriority;
        } else {
            rightSoftkeyId = id;
            rightImage = image;
            rightLabel = label;
            rightPriority = itemPriority;
        }
    }

    public static int getSoftkeyPriority(int id) {
        final Integer key = new Integer((3 << 24) | id);
        return ((Integer) resourceTable.get(key)).intValue();
    }

    public static Image loadImage(int id) {
        Image image = null;
        if (id != -1) {
            byte[] bytes = getResourceBytes(id);
            image = Image.createImage(bytes, 0, bytes.length);
        }
        return image;
    }

    public static void releasePlayer() {
        releaseCurrentPlayer();
    }

    /**
     * Loads the 25 app texts, creates the string, resource and softkey tables, clears both
     * softkeys and picks the font. It must run after setMidlet, because it reads the "p" resource
     * through instance.
     */
    public static void initResources() {
        GameMidlet.dirty = true;
        appTexts = new String[25];

        if (!"null".equals("null"))
            resourcePrefix = "null";
        String propFile = "p";
        try {
            Class cls = instance.getClass();
            InputStream is;
            if ((is = cls.getResourceAsStream(resourcePrefix + propFile)) != null) {
                DataInputStream dis = new DataInputStream(is);
                try {
                    // Each record is an index byte from 1 to 25 followed by a UTF string, and the
                    // loop ends only when EOFException closes the stream.
                    while (true) {
                        byte index = dis.readByte();
                        appTexts[index - 1] = dis.readUTF();
                    }
                } catch (EOFException eofe) {
                    dis.close();
                    dis = null;
                }
            }
        } catch (Exception e) {
        }

        String appProperty;
        // An app property "DCHOC-n" replaces text n. For example, DCHOC-3 overrides appTexts[2].
        for (int idx = 1; idx <= 25; ++idx) {
            if ((appProperty = GameMidlet.app.getAppProperty("DCHOC-" + idx)) != null) {
                appTexts[idx - 1] = appProperty;
            }
        }

        resourceCache = new Hashtable();
        stringCache = new Hashtable();
        String defaultTitle = GameScreen.getString(1);
        resourceTable = new Hashtable();
        leftSoftkeyId = -1;
        rightSoftkeyId = -1;

        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Line height is the font height plus 6 pixels of padding.
        lineHeight = font.getHeight() + 2 + 2 + 2;
    }

    protected final void keyPressed(int key) {
        // Mode 3 only clears soundMuted, so any key press turns sound back on.
        flushKeyQueue(3);

        // When the queue is full, it grows by one slot, so holding many keys at once never
        // overflows it.
        if (++keyCount >= keyQueue.length) {
            final int[] oldQueue = keyQueue;
            final int[] newQueue = new int[oldQueue.length + 1];
            System.arraycopy(oldQueue, 0, newQueue, 0, oldQueue.length);
            keyQueue = newQueue;
        }
        keyQueue[keyCount] = key;

        // Codes -6 and -7 are the left and right soft keys. They send the id of the softkey
        // currently shown in mode 3 and are ignored when that side is empty. All other keys go on
        // with mode 0.
        if (key == -6) {
            if (leftSoftkeyId != -1)
                midlet.sendKey(leftSoftkeyId, 3);
        } else if (key == -7) {
            if (rightSoftkeyId != -1)
                midlet.sendKey(rightSoftkeyId, 3);
        } else {
            midlet.sendKey(key, 0);
        }
    }

    /**
     * Replaces any current sound. The call does nothing while muted, at volume 0 or for id -1.
     */
    public static void playSound(int id, int loopCount) {
        if (soundMuted)
            return;
        if (volume != 0 && id != -1) {
            releaseCurrentPlayer();
            currentLoopCount = loopCount;
            currentPlayer = startPlayer(id, loopCount, volume);
            currentId = id;
        }
    }

    /**
     * One argument replaces "%U"; several replace "%0U", "%1U" and so on by position, and each
     * marker is replaced only once. For example, "Score %U" with {"12"} gives "Score 12".
     */
    public static String formatString(String value, String[] args) {
        try {
            if (args.length == 1)
                value = replaceText(value, "%U", args[0]);
            else {
                for (int idx = 0; idx < args.length; ++idx)
                    value = replaceText(value, "%" + idx + "U", args[idx]);
            }
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Returns null for -1, "" for -2, and otherwise a UTF string from a language archive, cached
     * by id. If a load fails, the exception is swallowed and null is returned without being
     * cached.
     */
    public static String getString(int id) {
        String s = null;

        if (id == -1) {
            s = null;
        } else if (id == -2) {
            s = "";
        } else if ((s = (String) stringCache.get(new Integer(id))) == null) {
            try {
                // The high 16 bits choose the archive and the low 16 the entry. For example,
                // 0x00030005 reads entry 5 of "l0_3".
                final int archiveId = id >>> 16;
                final int entryId = id & ((1 << 16) - 1);
                final String archiveName = "l" + 0 + "_" + archiveId;

                loadArchive(archiveName);
                byte[] bytes = readEntry(entryId);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
                s = dis.readUTF();
                dis.close();
                dis = null;
            } catch (Exception e) {
            }
            // Only strings that loaded are cached, so a failed id is tried again on the next call.
            if (s != null)
                stringCache.put(new Integer(id), s);
        }
        return s;
    }

    public final void playerUpdate(Player player, String event, Object data) {
    }

    // The archive holds the entry count at offset 4 and a table of entry offsets from offset 8
    private static byte[] readEntry(int id) {
        final int size = archiveData.length;
        final int numEntries = readInt(4);

        final int offset = readInt(8 + (id << 2));
        final int entrySize;

        // The last entry runs to the end of the archive; any other entry ends where the next
        // offset begins. For example, offsets 20 and 50 make entry 0 thirty bytes long.
        if (id == numEntries - 1)
            entrySize = size - offset;
        else
            entrySize = readInt(8 + (id << 2) + 4) - offset;
        final byte[] tmp = new byte[entrySize];
        System.arraycopy(archiveData, offset, tmp, 0, entrySize);
        return tmp;
    }

    public static int getLineHeight() {
        return lineHeight;
    }

    public static void setMidlet(GameMidlet m) {
        if (instance == null)
            instance = new GameScreen();
        midlet = m;
    }

    /**
     * Returns the raw bytes of resource id from archive "r" plus the high 16 bits, cached by id
     * for reuse. For -1 it returns null.
     */
    public static byte[] getResourceBytes(int id) {
        byte[] bytes = null;

        if (id != -1) {
            if ((bytes = (byte[]) resourceCache.get(new Integer(id))) == null) {
                final int archiveId = id >>> 16;
                final int entryId = id & ((1 << 16) - 1);
                final String archiveName = "r" + archiveId;

                loadArchive(archiveName);
                bytes = readEntry(entryId);
                resourceCache.put(new Integer(id), bytes);
            }
        }
        return bytes;
    }

    /**
     * Returns a parsed ResourceData. On a cache hit it is parsed again from the cached bytes; on a
     * miss it is parsed straight from the archive buffer, and its serialized form is then cached.
     */
    public static ResourceData getResourceObject(int id) {
        ResourceData data = null;

        if (id != -1) {
            final byte[] rsBytes = (byte[]) resourceCache.get(new Integer(id));
            if (rsBytes != null)
                data = ResourceData.parse(rsBytes, 0, rsBytes.length);

            if (data == null) {
                final int archiveId = id >>> 16;
                final int entryId = id & ((1 << 16) - 1);
                final String archiveName = "r" + archiveId;

                loadArchive(archiveName);

                final int size = archiveData.length;
                final int numEntries = readInt(4);

                final int offset = readInt(8 + (entryId << 2));
                final int entrySize;
                if (entryId == numEntries - 1)
                    entrySize = size - offset;
                else
                    entrySize = readInt(8 + (entryId << 2) + 4) - offset;
                // Parsing at the entry's offset inside archiveData avoids copying the entry out
                // first, as readEntry would.
                data = ResourceData.parse(archiveData, offset, entrySize);
                resourceCache.put(new Integer(id), data.toBytes());
            }
        }
        return data;
    }

    private static Player createPlayer(int id) {
        try {
            // Every sound is created with the first MIME type, audio/midi.
            Player player = Manager.createPlayer(new ByteArrayInputStream(getResourceBytes(id)), mimeTypes[0]);
            player.addPlayerListener(instance);
            return player;
        } catch (Exception e) {
            return null;
        }

    }

    public static ResourceData loadRecordObject(String name) {
        ResourceData res = null;
        byte[] tmp;
        if ((tmp = readRecord(name)) != null)
            res = ResourceData.parse(tmp, 0, tmp.length);
        return res;
    }

    /**
     * Replaces the record store name with a single record holding data. Null data only deletes it,
     * and nothing happens once storage is disabled.
     */
    public static void saveRecord(String name, byte[] data) {
        GameMidlet.dirty = true;
        if (storageDisabled)
            return;

        try {
            // Deleting first makes the new record the store's only one, record 1, which readRecord
            // reads back. A missing store just throws here and is ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }

        if (data != null) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(name, true);
                rs.addRecord(data, 0, data.length);
                rs.closeRecordStore();
            } catch (Exception e) {
                closeRecordStore(rs);
                return;
            }
        }
    }

    /** Closes a record store that an error left open, so that it can be deleted and written again. */
    private static void closeRecordStore(RecordStore rs) {
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static DataInputStream openStream(int id) {
        DataInputStream stream = null;
        if (id != -1)
            stream = new DataInputStream(new ByteArrayInputStream(getResourceBytes(id)));
        return stream;
    }

    private static void stopPlayer(Player player) {
        if (player != null) {
            try {
                player.stop();
                player.deallocate();
                player.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Passes digit, star and pound codes through unchanged and maps game actions to keypad digits:
     * fire to 5, up to 2, down to 8, left to 4 and right to 6. Anything else gives 0.
     */
    public static int gameActionToKey(int keyCode) {
        int key = 0;
        if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
                || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND)
            key = keyCode;
        else {
            int action = 0;
            try {
                action = instance.getGameAction(keyCode);
            } catch (Exception e) {
            }
            if (action != 0) {
                key = 0;
                if (action == Canvas.FIRE)
                    key = Canvas.KEY_NUM5;
                else if (action == Canvas.UP)
                    key = Canvas.KEY_NUM2;
                else if (action == Canvas.DOWN)
                    key = Canvas.KEY_NUM8;
                else if (action == Canvas.LEFT)
                    key = Canvas.KEY_NUM4;
                else if (action == Canvas.RIGHT)
                    key = Canvas.KEY_NUM6;
            }
        }
        return key;
    }

    /**
     * Mode 0 sends a release (mode 1) for every queued key, empties the queue and mutes sound.
     * Mode 3 unmutes, and other modes do nothing.
     */
    public static void flushKeyQueue(int mode) {
        if (mode == 0) {
            for (int idx = 0; idx <= keyCount; ++idx)
                midlet.sendKey(keyQueue[idx], 1);
            keyCount = -1;
        }
        if (mode == 0)
            soundMuted = true;
        if (mode == 3)
            soundMuted = false;
    }

    /**
     * Unlike stopCurrentPlayer, this also forgets the player and its id, so a later setVolume
     * cannot start the sound again.
     */
    public static void releaseCurrentPlayer() {
        stopPlayer(currentPlayer);
        currentId = -1;
        currentPlayer = null;
    }

    // The top byte of the key selects which field of the slot is stored
    public static void storeSlot(int id, int nameId, Image image, int priority) {
        resourceTable.put(new Integer(id | (0 << 24)), new Integer(nameId));
        resourceTable.put(new Integer(id | (1 << 24)), getString(nameId));
        if (image != null)
            resourceTable.put(new Integer(id | (2 << 24)), image);
        resourceTable.put(new Integer(id | (3 << 24)), new Integer(priority));
    }

    public static void clearSoftkeys() {
        leftSoftkeyId = -1;
        leftImage = null;
        leftLabel = null;

        rightSoftkeyId = -1;
        rightImage = null;
        rightLabel = null;
    }

    public static int getLeftSoftkeyId() {
        return leftSoftkeyId;
    }

    /**
     * Paint draws only while this flag is set, so repaints the system asks for leave the screen
     * unchanged. serviceRepaints makes the paint happen before the flag is cleared.
     */
    public static void repaintNow() {
        repainting = true;

        instance.repaint();
        instance.serviceRepaints();
        repainting = false;
    }

    // Back to the canvas after a long load or an alert, with the frame clock restarted
    public void resume() {
        if (Display.getDisplay(GameMidlet.app).getCurrent() != this)
            showCanvas(true);
        midlet.resetClock();
    }

    public static int getVolume() {
        return volume;
    }

    /**
     * Replaces only the first occurrence of key. If key is absent, value is returned unchanged.
     */
    private static String replaceText(String value, String key, String text) {
        final int idx;
        if ((idx = value.indexOf(key)) >= 0)
            value = value.substring(0, idx) + text + value.substring(idx + key.length());
        return value;
    }

    /**
     * Soft keys do not repeat. Other keys send mode 2.
     */
    protected final void keyRepeated(int key) {
        if (key != -6 && key != -7)
            midlet.sendKey(key, 2);
    }

    public static void disableStorage() {
        storageDisabled = true;
    }

    /**
     * Volume 0 releases the sound. Any other value closes the current player and, when one exists
     * and sound is not muted, builds a new one from currentId and currentLoopCount at the new
     * level.
     */
    public static void setVolume(int volume) {
        GameScreen.volume = volume;
        if (volume == 0)
            releaseCurrentPlayer();
        else {
            stopPlayer(currentPlayer);
            if (!soundMuted && GameScreen.volume != 0 && currentPlayer != null)
                currentPlayer = startPlayer(currentId, currentLoopCount, GameScreen.volume);
        }
    }

    /**
     * Serializes data and saves it with flag 0, so disabled storage blocks the write. Null data
     * deletes the store.
     */
    public static void saveResource(String name, ResourceData data, int flags) {
        byte[] bytes = null;
        if (data != null)
            bytes = data.toBytes();
        saveRecordChecked(name, bytes, 0);
    }

    /**
     * Text 5 is a list of parts separated by "!.!". App property "DCHOC-GMG-i" replaces part i,
     * and a value equal to text 25 turns into "none". The list is then joined again, or null is
     * returned if every part is "none" or text 5 is missing or empty. For example, "a!.!b" with
     * DCHOC-GMG-1 equal to text 25 gives "a!.!none".
     */
    public static String getAppText(int idx) {
        String value = appTexts[idx - 1];

        if (idx == 5) {
            final String originalValue = value;
            value = null;
            if (originalValue != null) {
                final String token = "!" + "." + "!";
                final String offMarker = appTexts[24];
                boolean allNone = true;

                int pos = 0, part = 0;
                // Counts the parts: for "a!.!b" the separator is found at 1, so pos becomes 4;
                // then no further separator is found, so pos becomes 8 and the count ends at 2.
                while (pos < originalValue.length()) {
                    ++part;
                    pos = originalValue.indexOf(token, pos);
                    if (pos == -1)
                        pos = originalValue.length();
                    pos += token.length();
                }

                final String[] tmp = new String[part];
                pos = 0;
                for (int idx2 = 0; idx2 < tmp.length; ++idx2) {
                    int newPos = 0;
                    if ((newPos = originalValue.indexOf(token, pos)) == -1)
                        newPos = originalValue.length();

                    String val = originalValue.substring(pos, newPos);
                    String overrideKey = "DCHOC-GMG-" + idx2;
                    String override;
                    // An empty property is treated as absent, so the part keeps its value.
                    if ((override = GameMidlet.app.getAppProperty(overrideKey)) != null && !override.equals(""))
                        val = override.equals(offMarker) ? "none" : override;

                    if (!val.equals("none") && allNone)
                        allNone = false;
                    tmp[idx2] = val;
                    pos = newPos + token.length();
                }
                if (!allNone) {
                    value = tmp[0];
                    for (int idx3 = 1; idx3 < tmp.length; ++idx3)
                        value = value + token + tmp[idx3];
                }
            }
        }
        return value;
    }

    /**
     * Layout assumes a 240 by 320 screen. The midlet draws the background, the softkeys go in the
     * bottom corners, and the midlet then draws the foreground.
     */
    public final void paint(Graphics g) {
        if (repainting) {
            midlet.paintBackground(g);
            g.setClip(0, 0, 240, 320);
            g.setFont(font);

            if (leftSoftkeyId != -1) {
                if (leftImage != null)
                    g.drawImage(leftImage, 2, 318 - leftImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                else {
                    // Drawing the label in black one pixel to the left, above, right and below,
                    // and then in white at the center, gives it a black outline.
                    g.setColor(0);
                    g.drawString(leftLabel, 2, 317, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString(leftLabel, 3, 316, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString(leftLabel, 4, 317, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawString(leftLabel, 3, 318, Graphics.BOTTOM | Graphics.LEFT);
                    g.setColor(0xffffff);
                    g.drawString(leftLabel, 3, 317, Graphics.BOTTOM | Graphics.LEFT);
                }
            }

            if (rightSoftkeyId != -1) {
                if (rightImage != null)
                    g.drawImage(rightImage, 238 - rightImage.getWidth(), 318 - rightImage.getHeight(),
                            Graphics.TOP | Graphics.LEFT);
                else {
                    g.setColor(0);
                    g.drawString(rightLabel, 237, 317, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawString(rightLabel, 238, 316, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawString(rightLabel, 239, 317, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawString(rightLabel, 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
                    g.setColor(0xffffff);
                    g.drawString(rightLabel, 238, 317, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
            midlet.paintForeground(g);
        }
    }

    /**
     * Each showCanvas suppresses one startApp here. Any other show, such as a return from the
     * background, restarts the app.
     */
    protected final void showNotify() {
        try {
            if (restoring)
                restoring = false;
            else
                midlet.startApp();
        } catch (Throwable t) {
        }
    }

    /**
     * Returns record 1 of store id, or null if the store does not exist or cannot be read. Any
     * store left open by an error is closed.
     */
    public static byte[] readRecord(String id) {
        GameMidlet.dirty = true;
        byte[] data = null;

        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(id, false);
            data = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception e) {
            closeRecordStore(rs);
        }
        return data;
    }

    /**
     * Shifts later entries down past the keys that match. For example, queue [4,5,4] released with
     * 4 becomes [5], and keyCount drops from 2 to 0. Soft keys are not reported as releases.
     */
    protected final void keyReleased(int key) {
        int off = 0;
        for (int idx = 0; idx <= keyCount; ++idx) {
            if (keyQueue[idx] == key)
                ++off;
            if (idx + off <= keyCount)
                keyQueue[idx] = keyQueue[idx + off];
        }
        keyCount -= off;
        if (key != -6 && key != -7)
            midlet.sendKey(key, 1);
    }

    /**
     * Same as saveRecord, except flag 1 still writes after disableStorage.
     */
    public static void saveRecordChecked(String name, byte[] data, int flags) {
        GameMidlet.dirty = true;

        if (storageDisabled && flags != 1)
            return;

        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }

        if (data != null) {
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(name, true);

                rs.addRecord(data, 0, data.length);
                rs.closeRecordStore();
            } catch (Exception e) {
                closeRecordStore(rs);
                return;
            }
        }
    }

    /**
     * Both objects are created on first request and shared after that.
     */
    public static SettingsStore getSettings() {
        if (settings == null)
            settings = new SettingsStore();
        return settings;
    }

    public static PlayerProfile getProfile() {
        if (profile == null)
            profile = new PlayerProfile();
        return profile;
    }
}
