// Stand-in for Minecraft's CollisionContext: the ray belongs to no entity.
package net.minecraft.world.phys.shapes;

public final class CollisionContext {
    private static final CollisionContext EMPTY = new CollisionContext();

    public static CollisionContext empty() {
        return EMPTY;
    }

    private CollisionContext() {}
}
