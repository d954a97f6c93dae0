// Stand-in for NeoForge's AttachmentType: a kind of data a chunk can carry, with its default value.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

public record AttachmentType<T>(Supplier<T> defaultValue) {
}
