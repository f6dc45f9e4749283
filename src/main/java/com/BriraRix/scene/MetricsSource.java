/*
 * Declares integer stat lookups; all of them except getLevel also take a short pool id, and
 * getRange takes a Panel instead of an Entity.
 */
package com.BriraRix.scene;

/**
 * Abstract interface for game engine operations on metrics source.
 */
public interface MetricsSource {
    int getLevel(Entity entity);
    int getPower(Entity entity, short poolId);
    int getHitDamage(Entity entity, short poolId, int power, int context);
    int getRange(Panel panel, short poolId);
    int getDefense(Entity entity, short poolId);
    int getSpeed(Entity entity, short poolId);
    int getCritical(Entity entity, short poolId);
    int getDodge(Entity entity, short poolId);
}
