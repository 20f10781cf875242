// Stand-in for the Paper API (org.bukkit.permissions.PermissionAttachmentInfo).
package org.bukkit.permissions;

public class PermissionAttachmentInfo {
    private final String permission;
    private final boolean value;

    /**
     * The permissible is dropped here, while Paper keeps it for getPermissible.
     */
    public PermissionAttachmentInfo(Permissible permissible, String permission, boolean value) {
        this.permission = permission;
        this.value = value;
    }

    public String getPermission() {
        return permission;
    }

    public boolean getValue() {
        return value;
    }
}
