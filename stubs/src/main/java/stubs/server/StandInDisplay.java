// Stand-in server (the host's part): what item and text displays share.
package stubs.server;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Keeps only a display's transformation, which starts as the identity, and its billboard, which
 * starts FIXED, for its item and text display subclasses.
 */
public abstract class StandInDisplay extends StandInEntity implements Display {
    private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
    private Billboard billboard = Billboard.FIXED;

    protected StandInDisplay(StandInServer server, Location location) {
        super(server, UUID.randomUUID(), location);
    }

    @Override public Transformation getTransformation() { return new Transformation(transformation.getTranslation(), transformation.getLeftRotation(), transformation.getScale(), transformation.getRightRotation()); }
    @Override public void setTransformation(Transformation transformation) { this.transformation = transformation; }
    // Interpolation and view range only change how a client draws the display: nothing keeps them.
    @Override public void setInterpolationDuration(int duration) { }
    @Override public void setInterpolationDelay(int ticks) { }
    @Override public void setViewRange(float range) { }
    @Override public Billboard getBillboard() { return billboard; }
    @Override public void setBillboard(Billboard billboard) { this.billboard = billboard; }
}
