// Stand-in server (the host's part): what item and text displays share.
package stubs.server;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public abstract class StandInDisplay extends StandInEntity implements Display {
    private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
    private int interpolationDuration;
    private int interpolationDelay;
    private float viewRange = 1.0f;
    private Billboard billboard = Billboard.FIXED;

    protected StandInDisplay(StandInServer server, Location location) {
        super(server, UUID.randomUUID(), location);
    }

    @Override public Transformation getTransformation() { return new Transformation(transformation.getTranslation(), transformation.getLeftRotation(), transformation.getScale(), transformation.getRightRotation()); }
    @Override public void setTransformation(Transformation transformation) { this.transformation = transformation; }
    @Override public int getInterpolationDuration() { return interpolationDuration; }
    @Override public void setInterpolationDuration(int duration) { this.interpolationDuration = duration; }
    @Override public int getInterpolationDelay() { return interpolationDelay; }
    @Override public void setInterpolationDelay(int ticks) { this.interpolationDelay = ticks; }
    @Override public float getViewRange() { return viewRange; }
    @Override public void setViewRange(float range) { this.viewRange = range; }
    @Override public Billboard getBillboard() { return billboard; }
    @Override public void setBillboard(Billboard billboard) { this.billboard = billboard; }
}
