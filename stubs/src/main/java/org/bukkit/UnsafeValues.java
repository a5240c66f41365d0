// Stand-in for the Paper API (org.bukkit.UnsafeValues): only the data version MyCoreTools reads.
package org.bukkit;

@Deprecated
public interface UnsafeValues {
    int getDataVersion();
}
