// Stand-in for Minecraft's Registry: values by key.
package net.minecraft.core;

import java.util.Map;

import net.minecraft.resources.ResourceKey;

public class Registry<T> {
    private final Map<ResourceKey<T>, Holder<T>> values;

    public Registry(Map<ResourceKey<T>, Holder<T>> values) {
        this.values = values;
    }

    public Holder<T> getHolderOrThrow(ResourceKey<T> key) {
        Holder<T> holder = values.get(key);
        if (holder == null) {
            // Like Minecraft's registry, this throws IllegalStateException for a missing key, but
            // this stub's message leaves out the registry's own key.
            throw new IllegalStateException("Missing key " + key);
        }
        return holder;
    }
}
