// Stand-in for the Paper API (org.bukkit.permissions.Permissible).
package org.bukkit.permissions;

import java.util.Set;

public interface Permissible {
    void setOp(boolean value);
    boolean hasPermission(String name);
    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
