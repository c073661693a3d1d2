// Stand-in for the Paper API's BlockPistonEvent (stubs/): not the real server code.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;

/**
 * The piston is the event's block; the blocks it moves come with it.
 */
public abstract class BlockPistonEvent extends BlockEvent {

    private final List<Block> blocks;

    protected BlockPistonEvent(Block piston, List<Block> blocks) {
        super(piston);
        this.blocks = List.copyOf(blocks);
    }

    public List<Block> getBlocks() {
        return blocks;
    }
}
