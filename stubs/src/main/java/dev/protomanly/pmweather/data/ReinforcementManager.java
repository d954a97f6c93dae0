// Stand-in for PMWeather's ReinforcementManager: the blocks players placed, which its fires spare.
package dev.protomanly.pmweather.data;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;

public class ReinforcementManager {
    public final Set<BlockPos> playerPlaced = new HashSet<>();

    public boolean isPlayerPlaced(BlockPos pos) {
        return playerPlaced.contains(pos);
    }
}
