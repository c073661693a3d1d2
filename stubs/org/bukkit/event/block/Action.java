// Stand-in for the Paper API's Action (stubs/): not the real server code.
package org.bukkit.event.block;

public enum Action {
    /**
     * Bukkit also has LEFT_CLICK_AIR and RIGHT_CLICK_AIR, absent here.
     */
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, PHYSICAL
}
