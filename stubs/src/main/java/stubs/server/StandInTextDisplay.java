// Stand-in server (the host's part): a text display entity (holograms).
package stubs.server;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.TextDisplay;

public final class StandInTextDisplay extends StandInDisplay implements TextDisplay {
    private Component text = Component.empty();

    public StandInTextDisplay(StandInServer server, Location location) {
        super(server, location);
    }

    @Override public Component text() { return text; }
    @Override public void text(Component text) { this.text = text == null ? Component.empty() : text; }
    // Shadow, background and alignment only change how a client draws the text: nothing keeps them.
    @Override public void setShadowed(boolean shadow) { }
    @Override public void setSeeThrough(boolean seeThrough) { }
    @Override public void setDefaultBackground(boolean defaultBackground) { }
    @Override public void setBackgroundColor(Color color) { }
    @Override public void setAlignment(TextAlignment alignment) { }
    @Override public String getName() { return "Text Display \"" + StandInText.plain(text).replace("\n", " | ") + "\""; }
}
