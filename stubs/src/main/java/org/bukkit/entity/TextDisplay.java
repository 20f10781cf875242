// Stand-in for the Paper API (org.bukkit.entity.TextDisplay).
package org.bukkit.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;

public interface TextDisplay extends Display {
    Component text();
    void text(Component text);
    void setShadowed(boolean shadow);
    void setSeeThrough(boolean seeThrough);
    void setDefaultBackground(boolean defaultBackground);
    void setBackgroundColor(Color color);
    void setAlignment(TextAlignment alignment);

    enum TextAlignment {
        /**
         * Paper also declares LEFT and RIGHT.
         */
        CENTER
    }
}
