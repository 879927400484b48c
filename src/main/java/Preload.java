/**
 * The main-menu backdrop layers, loaded one per step of the menu's loading group.
 */
public final class Preload {
    /**
     * PlayerProfile paints the layers only while this is true; null layers are skipped.
     */
    public static boolean done;
    public static Sprite layer0, layer1, layer2, layer3, layer4, layer5, layer6, layer7, layer8;
}
