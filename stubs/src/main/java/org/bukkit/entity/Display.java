// Stand-in for the Paper API (org.bukkit.entity.Display).
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    Transformation getTransformation();
    void setTransformation(Transformation transformation);
    void setInterpolationDuration(int duration);
    void setInterpolationDelay(int ticks);
    void setViewRange(float range);
    Billboard getBillboard();
    void setBillboard(Billboard billboard);

    enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }
}
