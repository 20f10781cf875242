// Stand-in for the Paper API (org.bukkit.entity.TextDisplay).
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;

public interface TextDisplay extends Display {
    Component text();
    void text(Component text);
    boolean isShadowed();
    void setShadowed(boolean shadow);
    boolean isSeeThrough();
    void setSeeThrough(boolean seeThrough);
    boolean isDefaultBackground();
    void setDefaultBackground(boolean defaultBackground);
    Color getBackgroundColor();
    void setBackgroundColor(Color color);
    TextAlignment getAlignment();
    void setAlignment(TextAlignment alignment);

    enum TextAlignment {
        CENTER, LEFT, RIGHT
    }
}
