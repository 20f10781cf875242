// Stand-in server (the host's part): a player profile (id, name, properties such as textures).
package stubs.server;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Holds an id, a name and properties keyed by name; getProperties returns an unmodifiable copy,
 * unlike Paper, whose set is backed by the profile.
 */
public final class StandInPlayerProfile implements PlayerProfile {
    private final UUID id;
    private final String name;
    private final Map<String, ProfileProperty> properties = new LinkedHashMap<>();

    public StandInPlayerProfile(UUID id, String name) {
        if (id == null && (name == null || name.isBlank())) throw new IllegalArgumentException("Name and ID cannot both be blank");
        this.id = id;
        this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public UUID getId() { return id; }
    @Override public Set<ProfileProperty> getProperties() { return Set.copyOf(properties.values()); }
    @Override public void setProperty(ProfileProperty property) { properties.put(property.getName(), property); }

    public StandInPlayerProfile copy() {
        StandInPlayerProfile copy = new StandInPlayerProfile(id, name);
        copy.properties.putAll(properties);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInPlayerProfile p && Objects.equals(id, p.id) && Objects.equals(name, p.name)
                && properties.equals(p.properties);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, properties);
    }
}
