// Stand-in for PMWeather's DataAttachments: the fire intensity each chunk carries.
package dev.protomanly.pmweather.data;

import java.util.function.Supplier;

import net.neoforged.neoforge.attachment.AttachmentType;

public final class DataAttachments {
    private static final AttachmentType<Float> FIRE_INTENSITY = new AttachmentType<>(() -> 0.0F);
    public static final Supplier<AttachmentType<Float>> STABLE_FIRE_INTENSITY = () -> FIRE_INTENSITY;

    private DataAttachments() {}
}
