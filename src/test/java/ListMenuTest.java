/*
 * Tests ListMenu on the emulated platform, which supplies its fonts and soft keys: line breaks and
 * wrapping in measure, soft key and fire results from tick, option cycling, focus movement and key
 * repeat.
 */
import static org.junit.Assert.*;


import org.junit.BeforeClass;
import org.junit.Test;

public class ListMenuTest {
    @BeforeClass
    public static void platform() throws Exception {
        Emulator.platform();
    }

    /**
     * Builds a menu of count slots, with left and right as its two soft key actions, in style 5.
     */
    private static ListMenu menu(int count, int left, int right) {
        ListMenu menu = new ListMenu();
        menu.initItems(1, count, 1);
        menu.softKeyActions[0] = left;
        menu.softKeyActions[1] = right;
        menu.setStyle(5);
        return menu;
    }

    @Test
    public void backslashNBreaksLinesAndLongTextWraps() {
        ListMenu page = menu(1, -1, -1);
        page.setItem(0, 1, "One", null, 0);
        int one = page.measure(210, 1000);
        // The escaped backslash-n and the real newline both break lines, so three lines measure
        // two line heights more than one.
        page.setItem(0, 1, "One\\nTwo\nThree", null, 0);
        int lineHeight = DCThrillNY.textFont.getHeight();
        assertEquals(one + 2 * lineHeight, page.measure(210, 1000));
        page.setItem(0, 1, "word word word word word word word word word word word word", null, 0);
        assertTrue(page.measure(80, 1000) >= one + 3 * lineHeight);
        // The measured height is capped at the space given: 50 in, 50 out.
        assertEquals(50, page.measure(80, 50));
    }

    @Test
    public void softKeyAndFireAreReturnedOnceByTick() {
        ListMenu dialog = menu(1, 1, 5);
        dialog.setItem(0, 1, "Text", null, 0);
        dialog.setBounds(30, 100, 180, 60);
        dialog.reset();
        assertEquals(1, GameScreen.getLeftSoftkeyId());
        // A soft key press comes back from the next tick as {1, 5} only once; key 9, which is not
        // one of its actions, gives nothing.
        dialog.handleKey(5, 3);
        assertArrayEquals(new int[] { 1, 5 }, dialog.tick(20));
        assertNull(dialog.tick(20));
        dialog.handleKey(9, 3);
        assertNull(dialog.tick(20));
        dialog.handleKey(53, 0);
        assertArrayEquals(new int[] { 0, 1 }, dialog.tick(20));
        assertNull(dialog.tick(20));
    }

    @Test
    public void leftRightChangeTheFocusedOptionWithWrapAround() {
        ListMenu options = menu(2, 1, 5);
        options.setOptions(0, "Sound", null, new String[] { "Off", "On", "Loud" }, null, 0);
        options.setItem(1, 1, "Reset", null, 0);
        options.reset();
        // Key 52 wraps the selection from 0 back to 2; two presses of 54 step it 2 to 0 to 1.
        options.handleKey(52, 0);
        assertEquals(2, options.selectedOptions[0]);
        options.handleKey(54, 0);
        options.handleKey(54, 0);
        assertEquals(1, options.selectedOptions[0]);
    }

    @Test
    public void focusSkipsEmptySlotsAndHeldKeysRepeat() {
        ListMenu menu = menu(5, 1, 5);
        menu.setItem(1, 1, "A", null, 0);
        menu.setItem(2, 1, null, null, 0);
        menu.setItem(3, 1, "B", null, 0);
        menu.setItem(4, 1, "C", null, 0);
        menu.setBounds(20, 20, 200, 200);
        menu.reset();
        // Focus starts on slot 1, the first with text; key 56 skips the null slot 2 to reach 3,
        // and held for 500 ms it repeats to 4; key 50, released at once, moves only to 3.
        assertEquals(1, menu.focus);
        menu.handleKey(56, 0);
        assertEquals(3, menu.focus);
        menu.tick(500);
        assertEquals(4, menu.focus);
        menu.handleKey(56, 1);
        menu.handleKey(50, 0);
        menu.handleKey(50, 1);
        menu.tick(500);
        assertEquals(3, menu.focus);
    }
}
