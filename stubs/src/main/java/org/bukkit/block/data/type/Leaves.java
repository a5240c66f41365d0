// Stand-in for the Paper API (org.bukkit.block.data.type.Leaves).
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface Leaves extends BlockData {
    boolean isPersistent();
    void setPersistent(boolean persistent);
}
