// Stand-in for the host's API (net.minecraft.world.level.block.FallingBlock): blocks such as sand and gravel that fall when unsupported.
package net.minecraft.world.level.block;

/** A block that falls when unsupported (sand, gravel); the mod clears stacks of these above tunnels. */
public class FallingBlock extends Block {
    public FallingBlock(Properties properties) {
        super(properties);
    }
}
