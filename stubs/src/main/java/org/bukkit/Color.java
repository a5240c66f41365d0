// Stand-in for the Paper API (org.bukkit.Color): an RGB colour.
package org.bukkit;

public final class Color {
    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }

    public static Color fromRGB(int rgb) {
        if ((rgb & ~0xFFFFFF) != 0) throw new IllegalArgumentException("not an RGB colour: " + rgb);
        return new Color(rgb);
    }
}
