import javax.microedition.lcdui.Display;

/**
 * SKELETON (to be implemented): the game's MIDlet.
 */
public final class DCThrillNY extends GameMidlet {
    public static Display display;
    public static TextFont largeFont, smallFont, hudFont, mainFont, scoreFont, textFont;
}
