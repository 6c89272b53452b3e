/*
 * Registers the client key that toggles the railway map and drives that toggle from the client
 * tick, draining every queued click of the key. The map screen calls back into this class to
 * recognise its own key presses. When the screen closes, it starts a short suppression window so
 * that clicks still queued cannot reopen the map on the next tick. Logging in or out resets the
 * cached map snapshot.
 */
package fun.lzy1.c1.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Objects;

import javax.annotation.Nonnull;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

/**
 * {@link KeyMapping} 注册 + 按键分发.
 */
@EventBusSubscriber(modid = "automaticrailwaygeneration", value = Dist.CLIENT)
public final class RailwayClientEvents {

    /**
     * Null until key mappings are registered; every accessor checks for null, so calls made before
     * registration do nothing or return a neutral value.
     */
    private static KeyMapping openMap;
    /**
     * Ticks left during which clicks of the open key are discarded instead of toggling the screen;
     * set by suppressOpenForClose and counted down in clientTick.
     */
    private static int suppressOpenTicks;

    private RailwayClientEvents() {
    }

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        openMap = new KeyMapping(
            "key.automaticrailwaygeneration.open_map",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_M,
            "key.categories.automaticrailwaygeneration"
        );
        event.register(openMap);
    }

    static boolean matchesOpenMap(int keyCode, int scanCode) {
        return openMap != null && openMap.matches(keyCode, scanCode);
    }

    @Nonnull
    static Component openMapKeyName() {
        // An empty component before registration keeps the help text formattable.
        return Objects.requireNonNull(openMap == null ? Component.empty() : openMap.getTranslatedKeyMessage());
    }

    static void consumeOpenMapClicks() {
        if (openMap == null) {
            return;
        }
        // consumeClick reports one queued click per call, so looping empties the whole queue
        // rather than dropping just one.
        while (openMap.consumeClick()) {
            // 丢弃所有积压的按键点击.
        }
    }

    static void suppressOpenForClose() {
        // With 2, the next tick decrements to 1 and drains, the one after decrements to 0 and
        // drains, and only the third tick toggles again.
        suppressOpenTicks = 2;
        consumeOpenMapClicks();
    }

    @SubscribeEvent
    public static void loggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // Clearing on both login and logout matters because receive keeps a session once one is
        // held and ignores snapshots from any other.
        RailwayMapClientState.clear();
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        RailwayMapClientState.clear();
    }

    @EventBusSubscriber(modid = "automaticrailwaygeneration", value = Dist.CLIENT)
    public static final class GameEvents {
        private GameEvents() {
        }

        @SubscribeEvent
        public static void clientTick(ClientTickEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || openMap == null) {
                return;
            }
            if (suppressOpenTicks > 0) {
                suppressOpenTicks--;
                consumeOpenMapClicks();
                return;
            }
            // Each queued click flips the screen, so two clicks in one tick open and then close it
            // again.
            while (openMap.consumeClick()) {
                if (mc.screen instanceof RailwayMapScreen) {
                    mc.setScreen(null);
                } else {
                    mc.setScreen(new RailwayMapScreen());
                }
            }
        }
    }
}
