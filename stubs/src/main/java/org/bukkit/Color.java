// Stand-in for the Paper API (org.bukkit.Color).
package org.bukkit;

/**
 * Only eleven of Bukkit's named colours are defined here, so BLACK, GRAY and the others are
 * absent, and there is no getAlpha or asARGB, though alpha still counts in equals, hashCode and
 * toString as it does in Bukkit.
 */
public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF);
    public static final Color MAROON = fromRGB(0x800000);
    public static final Color RED = fromRGB(0xFF0000);
    public static final Color YELLOW = fromRGB(0xFFFF00);
    public static final Color LIME = fromRGB(0x00FF00);
    public static final Color AQUA = fromRGB(0x00FFFF);
    public static final Color TEAL = fromRGB(0x008080);
    public static final Color BLUE = fromRGB(0x0000FF);
    public static final Color FUCHSIA = fromRGB(0xFF00FF);
    public static final Color PURPLE = fromRGB(0x800080);
    public static final Color ORANGE = fromRGB(0xFFA500);

    private final int alpha;
    private final int red;
    private final int green;
    private final int blue;

    private Color(int alpha, int red, int green, int blue) {
        check(alpha, "Alpha");
        check(red, "Red");
        check(green, "Green");
        check(blue, "Blue");
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    private static void check(int value, String name) {
        if (value < 0 || value > 255) throw new IllegalArgumentException(name + " is not between 0-255: " + value);
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color(alpha, red, green, blue);
    }

    public static Color fromRGB(int red, int green, int blue) {
        return new Color(255, red, green, blue);
    }

    public static Color fromRGB(int rgb) {
        if ((rgb >> 24) != 0) throw new IllegalArgumentException("Extraneous data in: " + rgb);
        return fromRGB(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
    }

    public int getRed() { return red; }
    public int getGreen() { return green; }
    public int getBlue() { return blue; }

    public int asRGB() {
        return red << 16 | green << 8 | blue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color c && c.alpha == alpha && c.red == red && c.green == green && c.blue == blue;
    }

    @Override
    public int hashCode() {
        return (alpha << 24 | asRGB()) ^ Color.class.hashCode();
    }

    @Override
    public String toString() {
        return "Color:[argb0x" + Integer.toHexString(alpha << 24 | asRGB()).toUpperCase() + "]";
    }
}
