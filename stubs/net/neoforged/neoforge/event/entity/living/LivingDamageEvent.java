// Stand-in for NeoForge's LivingDamageEvent: damage dealt to an entity.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

public abstract class LivingDamageEvent extends Event {
    private final LivingEntity entity;

    protected LivingDamageEvent(LivingEntity entity) {
        this.entity = entity;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    /**
     * Keeps only the source; NeoForge's Post also reports the damage amounts.
     */
    public static class Post extends LivingDamageEvent {
        private final DamageSource source;

        public Post(LivingEntity entity, DamageSource source) {
            super(entity);
            this.source = source;
        }

        public DamageSource getSource() {
            return source;
        }
    }
}
