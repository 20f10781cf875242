// Stand-in for the Paper API (org.bukkit.entity.Display).
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    Transformation getTransformation();
    void setTransformation(Transformation transformation);
    int getInterpolationDuration();
    void setInterpolationDuration(int duration);
    int getInterpolationDelay();
    void setInterpolationDelay(int ticks);
    float getViewRange();
    void setViewRange(float range);
    Billboard getBillboard();
    void setBillboard(Billboard billboard);

    enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }
}
