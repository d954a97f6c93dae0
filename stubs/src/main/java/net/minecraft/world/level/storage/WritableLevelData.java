// Stand-in for Minecraft's WritableLevelData: the level's clocks.
package net.minecraft.world.level.storage;

public class WritableLevelData {
    private long gameTime;
    private long dayTime;

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }
}
