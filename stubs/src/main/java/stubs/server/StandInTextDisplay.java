// Stand-in server (the host's part): a text display entity (holograms).
package stubs.server;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.TextDisplay;

public final class StandInTextDisplay extends StandInDisplay implements TextDisplay {
    private Component text = Component.empty();
    private boolean shadowed;
    private boolean seeThrough;
    private boolean defaultBackground;
    private Color backgroundColor;
    private TextAlignment alignment = TextAlignment.CENTER;

    public StandInTextDisplay(StandInServer server, Location location) {
        super(server, location);
    }

    @Override public Component text() { return text; }
    @Override public void text(Component text) { this.text = text == null ? Component.empty() : text; }
    @Override public boolean isShadowed() { return shadowed; }
    @Override public void setShadowed(boolean shadow) { this.shadowed = shadow; }
    @Override public boolean isSeeThrough() { return seeThrough; }
    @Override public void setSeeThrough(boolean seeThrough) { this.seeThrough = seeThrough; }
    @Override public boolean isDefaultBackground() { return defaultBackground; }
    @Override public void setDefaultBackground(boolean defaultBackground) { this.defaultBackground = defaultBackground; }
    @Override public Color getBackgroundColor() { return backgroundColor; }
    @Override public void setBackgroundColor(Color color) { this.backgroundColor = color; }
    @Override public TextAlignment getAlignment() { return alignment; }
    @Override public void setAlignment(TextAlignment alignment) { this.alignment = alignment; }
    @Override public String getName() { return "Text Display \"" + StandInText.plain(text).replace("\n", " | ") + "\""; }
}
