import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The framed menu / dialog / card widget. Styles (setStyle): 5 framed dialog with a title bar, 4 framed box without
 * title, 3 title strip at the top of the bounds (style 2 without items too), 2 card, anything else a plain page without
 * frame. The bounds include the frame border (getIconWidth()). Items are texts (wrapped; "\\n" or '\n' break a line),
 * options ("label: value", LEFT/RIGHT change the value) or sprites (centred; their pivot is taken as their centre).
 * A card with one item keeps room for a caption line in the second font under it (the board writes a best score there).
 * A widget with a soft-key action and at least two items is a menu: UP/DOWN move the highlighted focus. Otherwise
 * UP/DOWN scroll the text, and the focused item (setFocusIndex; item 0 of a card) is a headline in the first font.
 */
public final class ListMenu {
    public int width, height;
    public int padX = 6, padY = 4;
    public int titleHeight;
    public int[] softKeyActions = { -1, -1 };
    public int[] selectedOptions;
    public int[] optionCounts;
    public Sprite[] optionSprites;
    public Sprite[][] itemSprites;
    /** Not used by the widget (GridGame's scratch step allocates and clears them). */
    public int[][] itemTypes;
    public int[][] itemValues;
    /** Per item: {text} for a text item, {label, option 0, option 1, ...} for an option item. */
    public String[][] itemTexts;
    /** Not used by the widget (no caller passes images). */
    public Image[][] itemImages;
    public int itemCount;
    /** Per item {on ms, off ms} blink pattern, or null. */
    public int[][] flashTimings;
    public boolean hasSprites;
    public Sprite titleSprite;
    public int styleId;
    /** The focused item. */
    public int focus;

    private static final int OUTLINE = 0x0a1430, BORDER = 0x4a78d0, BORDER_LIGHT = 0xa8c4f4, PANEL = 0x142a5c,
            TITLE_BAR = 0x2a52a8, FOCUS = 0x3c6ad8, FOCUS_LINE = 0xffd040;
    /**
     * A held UP/DOWN first repeats after REPEAT_DELAY ms, then every REPEAT_MS ms.
     */
    private static final int MIN_WIDTH = 160, REPEAT_DELAY = 400, REPEAT_MS = 90;

    private String title;
    private TextFont fontA, fontB;
    private int align;
    private int headline = -1;
    private int posX, posY;

    // Layout (layout(w)): menu mode, wrapped lines, top and height of each item in the content, content height
    private boolean menu;
    private String[][] lines;
    private int[] itemTop, itemHeight;
    private int contentHeight;
    private int layoutWidth;

    private int scroll;
    private int clock, marquee;
    private int holdDir, holdMs;
    private int[] pending;

    /**
     * Reallocates every per-item array for count items and clears the focus, the headline and the
     * soft-key actions.
     */
    public void initItems(int flags, int count, int align) {
        itemCount = count;
        this.align = align;
        softKeyActions = new int[] { -1, -1 };
        selectedOptions = new int[count];
        optionCounts = new int[count];
        optionSprites = new Sprite[count];
        itemSprites = new Sprite[count][];
        itemTexts = new String[count][];
        focus = 0;
        headline = -1;
        // Every setter nulls lines so that ensureLayout() lays the widget out again before the
        // next paint or move.
        lines = null;
    }

    public void setTitle(String text, Image icon, int style) {
        title = text;
        lines = null;
    }

    public void setStyle(int style) {
        styleId = style;
        lines = null;
    }

    public void setItem(int idx, int type, String text, Image[] images, int style) {
        itemTexts[idx] = new String[] { text };
        lines = null;
    }

    public void setItemSprite(int idx, int type, String text, Sprite sprite, int style) {
        itemSprites[idx] = new Sprite[] { sprite };
        hasSprites = true;
        lines = null;
    }

    public void setOptions(int idx, String text, Image[] icons, String[] options, Image[] optImages, int defaultIndex) {
        // texts[0] is the label, so option k is texts[k + 1].
        String[] texts = new String[options.length + 1];
        texts[0] = text;
        System.arraycopy(options, 0, texts, 1, options.length);
        itemTexts[idx] = texts;
        optionCounts[idx] = options.length;
        // The default is not range-checked here. An index past the options shows an empty value.
        selectedOptions[idx] = defaultIndex;
        lines = null;
    }

    /** a: the title and the headline item (default largeFont), b: the other items (default textFont), c: unused. */
    public void setFonts(TextFont a, TextFont b, TextFont c) {
        if (a != null)
            fontA = a;
        if (b != null)
            fontB = b;
        lines = null;
    }

    /** 0 centres the text; otherwise Graphics anchor bits (1 HCENTER, 2 VCENTER) as in initItems. */
    public void setAlignment(int align) {
        // A zero alignment keeps the current bits and adds horizontal centring.
        this.align = align == 0 ? this.align | Graphics.HCENTER : align;
        lines = null;
    }

    public void setFocusIndex(int idx) {
        // The focused item also becomes the headline, which outside menu mode is drawn in the
        // title font.
        focus = headline = idx;
        lines = null;
    }

    /** Height of frame, title and items wrapped to w, at most maxH (the rest then scrolls). */
    public int measure(int w, int maxH) {
        layout(w);
        // A header style is only its title strip; its items are not measured.
        int h = header() ? titleHeight : 2 * (border() + padY) + titleHeight + contentHeight;
        return Math.min(h, maxH);
    }

    /** The natural width (longest unwrapped line plus frame and padding, at least MIN_WIDTH), at most maxW. */
    public int preferredWidth(int maxW) {
        // Set before font(i) is called, because the headline font depends on menu mode.
        menu = isMenu();
        int w = title != null ? titleFont().stringWidth(title) : titleSprite != null ? titleSprite.getWidth() : 0;
        for (int i = 0; i < itemCount; ++i) {
            int kind = kind(i);
            if (kind == 3) {
                w = Math.max(w, itemSprites[i][0].getWidth());
            } else if (kind == 2) {
                for (int k = 0; k < optionCounts[i]; ++k)
                    w = Math.max(w, font(i).stringWidth(optionText(i, k, true)));
            } else if (kind == 1) {
                String[] ls = wrap(itemTexts[i][0], font(i), Integer.MAX_VALUE);
                for (int k = 0; k < ls.length; ++k)
                    w = Math.max(w, font(i).stringWidth(ls[k]));
            }
        }
        // The floor is min(MIN_WIDTH, maxW), so the result never exceeds maxW. Example: maxW 120
        // gives at most 120.
        return Math.min(maxW, Math.max(Math.min(MIN_WIDTH, maxW), w + 2 * (border() + padX)));
    }

    public void setBounds(int x, int y, int w, int h) {
        posX = x;
        posY = y;
        setSize(w, h, false);
    }

    public void setSize(int w, int h, boolean unused) {
        width = w;
        height = h;
        layout(w);
        // A shrinking view can leave scroll past the end; clamp it.
        scroll = Math.min(scroll, maxScroll());
    }

    /** Shown (again): clears the pending action and key hold, puts the focus on an item, registers the soft keys. */
    public void reset() {
        pending = null;
        holdDir = 0;
        ensureLayout();
        // With no items this gives 0 and the search below does nothing.
        focus = Math.max(0, Math.min(focus, itemCount - 1));
        // Searches outward for the nearest non-empty item, trying below before above at each
        // distance.
        for (int d = 0; d < itemCount; ++d) {
            if (focus + d < itemCount && kind(focus + d) != 0) {
                focus += d;
                break;
            }
            if (focus - d >= 0 && kind(focus - d) != 0) {
                focus -= d;
                break;
            }
        }
        scroll = 0;
        if (menu)
            showFocus();
        for (int s = 0; s < 2; ++s)
            if (softKeyActions[s] >= 0)
                GameScreen.setSoftkey(softKeyActions[s], s + 1);
    }

    public void resetScroll() {
        scroll = 0;
        marquee = 0;
    }

    public void resetScrollState() {
        holdDir = 0;
        holdMs = 0;
    }

    /** Advances blinking, the title marquee, held UP/DOWN and sprites; returns a queued {slot, command} once, or null. */
    public int[] tick(int ms) {
        clock += ms;
        marquee += ms;
        // Subtracting REPEAT_MS leaves holdMs at 310, so the next repeat comes 90 ms later. At
        // most one move happens per tick.
        if (holdDir != 0 && (holdMs += ms) >= REPEAT_DELAY) {
            holdMs -= REPEAT_MS;
            move(holdDir);
        }
        if (hasSprites) {
            if (titleSprite != null)
                titleSprite.step(ms);
            for (int i = 0; i < itemCount; ++i)
                for (int k = 0; itemSprites[i] != null && k < itemSprites[i].length; ++k)
                    if (itemSprites[i][k] != null)
                        itemSprites[i][k].step(ms);
        }
        // The queued action is handed out once and then cleared.
        int[] action = pending;
        pending = null;
        return action;
    }

    /**
     * type 3 (soft key): queues {slot, command} if it is softKeyActions[slot]. FIRE queues softKeyActions[0].
     * UP/DOWN press (held: repeated by tick): focus or scroll. LEFT/RIGHT press: the focused option's value.
     */
    public void handleKey(int keyCode, int type) {
        if (type == 3) {
            // Counting down lets slot 0 win when both slots hold the same command.
            for (int s = 1; s >= 0; --s)
                if (keyCode >= 0 && keyCode == softKeyActions[s])
                    pending = new int[] { s, keyCode };
            return;
        }
        // A release stops the repeat.
        if (type == 1) {
            holdDir = 0;
            return;
        }
        int key = GameScreen.gameActionToKey(keyCode);
        int dir = key == 50 ? -1 : key == 56 ? 1 : 0;
        if (dir != 0) {
            if (type == 0) {
                move(dir);
                // A fresh press restarts the delay. Other key types only set the direction, and
                // tick() does the repeating.
                holdMs = 0;
            }
            holdDir = dir;
        } else if (type == 0 && (key == 52 || key == 54) && focus >= 0 && focus < itemCount && optionCounts[focus] > 0) {
            int n = optionCounts[focus];
            // Adding n - 1 modulo n steps back without a negative remainder: n = 3 from 0 gives 2.
            selectedOptions[focus] = (selectedOptions[focus] + (key == 52 ? n - 1 : 1)) % n;
        } else if (type == 0 && key == 53 && softKeyActions[0] >= 0) {
            pending = new int[] { 0, softKeyActions[0] };
        }
    }

    public void paint(Graphics g) {
        paint(g, posX, posY);
    }

    /** Paints with the top-left corner of the bounds at (x, y). */
    public void paint(Graphics g, int x, int y) {
        ensureLayout();
        // The clip is saved because the title and the content narrow it with clipRect and must
        // restore it.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        int b = border();
        boolean header = header();
        if (header) {
            if (titleHeight > 0) {
                g.setColor(PANEL);
                g.fillRect(x, y, width, titleHeight);
                g.setColor(BORDER);
                g.fillRect(x, y + titleHeight - 2, width, 2);
            }
        } else if (b > 0) {
            // Layers: a 1 px outline, the border, a 1 px light line just inside the border width
            // b, then the panel.
            g.setColor(OUTLINE);
            g.fillRect(x, y, width, height);
            g.setColor(BORDER);
            g.fillRect(x + 1, y + 1, width - 2, height - 2);
            g.setColor(BORDER_LIGHT);
            g.fillRect(x + b - 1, y + b - 1, width - 2 * b + 2, height - 2 * b + 2);
            g.setColor(styleId == 5 && titleHeight > 0 ? TITLE_BAR : PANEL);
            g.fillRect(x + b, y + b, width - 2 * b, height - 2 * b);
            if (styleId == 5 && titleHeight > 0) {
                g.setColor(PANEL);
                g.fillRect(x + b, y + b + titleHeight, width - 2 * b, height - 2 * b - titleHeight);
            }
        }
        if (titleHeight > 0) {
            g.clipRect(x + b, y + b, width - 2 * b, titleHeight);
            paintTitle(g, x + b + padX, y + b, width - 2 * (b + padX));
            g.setClip(clipX, clipY, clipW, clipH);
        }
        if (!header) {
            int top = y + viewTop(), view = viewHeight(), left = x + b + padX, inner = width - 2 * (b + padX);
            int margin = menu ? 3 : 0;
            // The clip reaches 3 px past the view in a menu, so the focus box drawn 3 px around an
            // item is not cut off.
            g.clipRect(x + b, top - margin, width - 2 * b, view + 2 * margin);
            // Content is centred vertically only while it fits; otherwise the scroll offset
            // applies.
            int offset = (align & Graphics.VCENTER) != 0 && contentHeight < view ? view - contentHeight >> 1 : -scroll;
            for (int i = 0; i < itemCount; ++i)
                if (kind(i) != 0)
                    paintItem(g, i, left, top + offset + itemTop[i], inner);
            int max = maxScroll();
            if (max > 0) {
                // The thumb length is proportional to view / content, with at least 8 px. Example:
                // view 100 and content 400 give 25.
                int thumb = Math.max(8, view * view / contentHeight);
                g.setColor(BORDER_LIGHT);
                g.fillRect(x + width - b - 3, top + scroll * (view - thumb) / max, 2, thumb);
            }
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    public void dispose() {
        itemCount = 0;
        selectedOptions = optionCounts = null;
        optionSprites = null;
        itemSprites = null;
        itemTypes = itemValues = null;
        itemTexts = null;
        itemImages = null;
        flashTimings = null;
        titleSprite = null;
        title = null;
        lines = null;
        itemTop = itemHeight = null;
        pending = null;
    }

    public static int getIconWidth() {
        // The frame border is 4 px wide.
        return 4;
    }

    public static int getIconHeight() {
        return 4;
    }

    /** A vertical gradient from top to bottom colour in bands of band px; leaves the colour set to bottom. */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom, int band) {
        band = Math.max(1, band);
        int span = Math.max(1, h - band);
        // Only bands inside the clip are painted. first is rounded down to a whole band so band
        // edges do not move with the clip.
        int first = Math.max(0, (g.getClipY() - y) / band * band), end = Math.min(h, g.getClipY() + g.getClipHeight() - y);
        for (int i = first; i < end; i += band) {
            // t stops at span = h - band, so the last band is exactly bottom. Example: h 40, band
            // 8, i 32 gives t = span, which is bottom.
            int t = Math.min(i, span);
            g.setColor(channel(top, bottom, 16, t, span) | channel(top, bottom, 8, t, span) | channel(top, bottom, 0, t, span));
            g.fillRect(x, y + i, w, Math.min(band, h - i));
        }
        g.setColor(bottom);
    }

    /** Shows text in a native alert for ms milliseconds, then the game canvas again. */
    public static void showAlert(String text, Display display, int ms) {
        if (display != null) {
            Alert alert = new Alert(null, text, null, AlertType.INFO);
            alert.setTimeout(ms);
            // After the timeout the display returns to the game canvas. A null display shows
            // nothing.
            display.setCurrent(alert, GameScreen.instance);
        }
    }

    private static int channel(int from, int to, int shift, int t, int span) {
        from = from >> shift & 0xff;
        to = to >> shift & 0xff;
        return from + (to - from) * t / span << shift;
    }

    private int border() {
        // && binds tighter than ||: styles 4 and 5, or style 2 with items.
        return styleId == 4 || styleId == 5 || styleId == 2 && itemCount > 0 ? getIconWidth() : 0;
    }

    private boolean header() {
        return styleId == 3 || styleId == 2 && itemCount == 0;
    }

    private boolean isMenu() {
        int n = 0;
        for (int i = 0; i < itemCount; ++i)
            if (kind(i) != 0)
                ++n;
        // Menu mode needs at least two non-empty items and at least one soft-key action.
        return n > 1 && (softKeyActions[0] >= 0 || softKeyActions[1] >= 0);
    }

    /** 0 empty slot, 1 text, 2 option, 3 sprite. */
    private int kind(int i) {
        if (optionCounts[i] > 0)
            return 2;
        if (itemSprites[i] != null && itemSprites[i].length > 0 && itemSprites[i][0] != null)
            return 3;
        return itemTexts[i] != null && itemTexts[i][0] != null && itemTexts[i][0].length() > 0 ? 1 : 0;
    }

    private TextFont titleFont() {
        return fontA != null ? fontA : DCThrillNY.largeFont;
    }

    private TextFont font(int i) {
        // The headline font applies only outside menu mode, and a card defaults its headline to
        // item 0. font(-1) always gives the body font.
        if (!menu && i >= 0 && i == (headline >= 0 ? headline : styleId == 2 ? 0 : -1))
            return titleFont();
        return fontB != null ? fontB : DCThrillNY.textFont;
    }

    private String optionText(int i, int value, boolean marks) {
        String[] texts = itemTexts[i];
        // A value past the last option shows an empty value after the label.
        String text = texts[0] + ": " + (value + 1 < texts.length ? texts[value + 1] : "");
        return marks ? "< " + text + " >" : text;
    }

    private void ensureLayout() {
        // Also lays out again when the width changed since the last layout.
        if (lines == null || layoutWidth != width)
            layout(width);
    }

    private void layout(int w) {
        layoutWidth = w;
        menu = isMenu();
        titleHeight = 0;
        if ((title != null || titleSprite != null) && styleId != 4)
            titleHeight = (titleSprite != null ? titleSprite.getHeight() : titleFont().getHeight()) + (header() ? 6 : 2 * padY);
        int inner = w - 2 * (border() + padX), gap = menu ? 6 : 2, y = 0;
        lines = new String[itemCount][];
        itemTop = new int[itemCount];
        itemHeight = new int[itemCount];
        for (int i = 0; i < itemCount; ++i) {
            int kind = kind(i);
            itemTop[i] = y;
            if (kind == 1) {
                lines[i] = wrap(itemTexts[i][0], font(i), inner);
                itemHeight[i] = lines[i].length * font(i).getHeight();
            } else if (kind == 2) {
                itemHeight[i] = font(i).getHeight();
            } else if (kind == 3) {
                itemHeight[i] = itemSprites[i][0].getHeight();
            }
            if (kind != 0)
                y += itemHeight[i] + gap;
        }
        // The gap after the last item is removed. With no items the height is 0.
        contentHeight = Math.max(0, y - gap);
        if (styleId == 2 && itemCount == 1)
            contentHeight += 1 + font(-1).getHeight();
    }

    /** The text's lines: breaks at '\n' and "\\n", wraps at spaces (inside a word if it is wider than w). */
    private static String[] wrap(String text, TextFont f, int w) {
        StringBuffer b = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            // The two characters backslash and 'n' count as a line break, like '\n'.
            if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
                c = '\n';
                ++i;
            }
            b.append(c);
        }
        String s = b.toString();
        Vector out = new Vector();
        int n = s.length(), start = 0;
        while (true) {
            int nl = s.indexOf('\n', start);
            if (nl < 0)
                nl = n;
            int ls = start;
            do {
                int end = nl;
                // The whole rest of the line fits, so it becomes one line.
                if (f.stringWidth(s.substring(ls, nl)) > w) {
                    end = ls;
                    // Takes the last space before which the text still fits. sp > 0 stops when
                    // indexOf returns -1. Starting at ls + 1 prevents an empty line.
                    for (int sp = s.indexOf(' ', ls + 1); sp > 0 && sp < nl && f.stringWidth(s.substring(ls, sp)) <= w;
                            sp = s.indexOf(' ', sp + 1))
                        end = sp;
                    // When no space fits, the break goes inside the word after at least one
                    // character, so progress is made even if a single character is wider than w.
                    if (end == ls)
                        while (++end < nl && f.stringWidth(s.substring(ls, end + 1)) <= w)
                            ;
                }
                out.addElement(s.substring(ls, end));
                // Spaces at a break are skipped, so the next line does not start with one.
                for (ls = end; ls < nl && s.charAt(ls) == ' '; ++ls)
                    ;
            } while (ls < nl);
            if (nl >= n)
                break;
            start = nl + 1;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    private int viewTop() {
        return border() + titleHeight + padY;
    }

    private int viewHeight() {
        return height - viewTop() - border() - padY;
    }

    private int maxScroll() {
        return Math.max(0, contentHeight - viewHeight());
    }

    /** One step up (-1) or down (1): the focus in a menu, a line of text otherwise. */
    private void move(int dir) {
        ensureLayout();
        if (menu) {
            for (int i = focus + dir; i >= 0 && i < itemCount; i += dir) {
                if (kind(i) != 0) {
                    focus = i;
                    break;
                }
            }
            showFocus();
        } else {
            // Scrolls by one body-font line, clamped to 0..maxScroll().
            scroll = Math.max(0, Math.min(maxScroll(), scroll + dir * font(-1).getHeight()));
        }
    }

    private void showFocus() {
        if (focus < 0 || focus >= itemCount)
            return;
        int view = viewHeight();
        // Keeps 3 px around the focused item visible for its focus box.
        if (itemTop[focus] - 3 < scroll)
            scroll = itemTop[focus] - 3;
        if (itemTop[focus] + itemHeight[focus] + 3 > scroll + view)
            scroll = itemTop[focus] + itemHeight[focus] + 3 - view;
        scroll = Math.max(0, Math.min(maxScroll(), scroll));
    }

    private void paintTitle(Graphics g, int left, int top, int w) {
        if (titleSprite != null) {
            titleSprite.draw(g, left + w / 2, top + titleHeight / 2);
        } else if (title != null) {
            TextFont f = titleFont();
            int tw = f.stringWidth(title), ty = top + (titleHeight - f.getHeight()) / 2;
            if (tw <= w) {
                f.drawString(g, title, left + w / 2, ty, Graphics.TOP | Graphics.HCENTER);
            } else {
                // The title waits 1 s, then scrolls left at 40 px/s. A second copy follows one
                // period (title width + 40 px) behind, so it wraps with a 40 px gap. Example:
                // width 200 gives a period of 240, and at 7 s the shift is 240 % 240 = 0.
                int period = tw + 40, shift = Math.max(0, marquee - 1000) * 40 / 1000 % period;
                f.drawString(g, title, left - shift, ty, Graphics.TOP | Graphics.LEFT);
                f.drawString(g, title, left - shift + period, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void paintItem(Graphics g, int i, int left, int top, int w) {
        int kind = kind(i), h = itemHeight[i];
        boolean focused = menu && i == focus;
        if (focused) {
            g.setColor(FOCUS);
            g.fillRect(left - 3, top - 3, w + 6, h + 6);
            g.setColor(FOCUS_LINE);
            g.drawRect(left - 3, top - 3, w + 5, h + 5);
        }
        int[] blink = flashTimings != null && i < flashTimings.length ? flashTimings[i] : null;
        // The item is hidden during the last blink[1] ms of each on + off cycle. The focus box is
        // still drawn.
        if (blink != null && blink[0] + blink[1] > 0 && clock % (blink[0] + blink[1]) >= blink[0])
            return;
        if (kind == 3) {
            itemSprites[i][0].draw(g, left + w / 2, top + h / 2);
            return;
        }
        TextFont f = font(i);
        boolean centred = (align & Graphics.HCENTER) != 0;
        // An option shows the "< >" marks only while it is focused.
        String[] ls = kind == 2 ? new String[] { optionText(i, selectedOptions[i], focused) } : lines[i];
        for (int k = 0; k < ls.length; ++k)
            f.drawString(g, ls[k], centred ? left + w / 2 : left, top + k * f.getHeight(),
                    Graphics.TOP | (centred ? Graphics.HCENTER : Graphics.LEFT));
    }
}
