/*
 * A Java security Policy that grants everything to all code. One read-only collection holding
 * AllPermission is built in the constructor and handed out for every code source and protection
 * domain, while implies answers true for any permission and refresh has nothing to reload.
 */
package cl.mc3d.syncjars;

import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;

public final class FullAccessPolicy extends Policy {

    private final PermissionCollection allPermissions;

    public FullAccessPolicy() {
        Permissions permissions = new Permissions();
        permissions.add(new AllPermission());
        // Made read-only because the same instance goes to every caller, so no caller can add to
        // the shared grant.
        permissions.setReadOnly();
        allPermissions = permissions;
    }

    @Override
    public PermissionCollection getPermissions(CodeSource codeSource) {
        return allPermissions;
    }

    @Override
    public PermissionCollection getPermissions(ProtectionDomain domain) {
        return allPermissions;
    }

    @Override
    public boolean implies(ProtectionDomain domain, Permission permission) {
        return true;
    }

    @Override
    public void refresh() {
        // no-op
    }
}
