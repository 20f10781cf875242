// Stand-in server (the host's part): the meta of a player head (its profile).
package stubs.server;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.Objects;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

public final class StandInSkullMeta extends StandInItemMeta implements SkullMeta {
    StandInPlayerProfile profile;

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && profile == null;
    }

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        profile = owner == null ? null : new StandInPlayerProfile(owner.getUniqueId(), owner.getName());
        return true;
    }

    @Override
    public void setPlayerProfile(PlayerProfile profile) {
        this.profile = profile == null ? null : ((StandInPlayerProfile) profile).copy();
    }

    @Override
    public StandInSkullMeta clone() {
        StandInSkullMeta clone = (StandInSkullMeta) super.clone();
        clone.profile = profile == null ? null : profile.copy();
        return clone;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(profile, ((StandInSkullMeta) o).profile);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(profile);
    }
}
