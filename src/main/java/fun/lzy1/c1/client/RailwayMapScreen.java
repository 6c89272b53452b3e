/*
 * Draws the latest railway snapshot as a pannable, zoomable top-down map inside a bordered panel,
 * with a grid, colour-coded lines, anchor squares and the player's arrow. A camera made of a world
 * centre plus a blocks-per-pixel zoom is turned into screen pixels by screenX and screenY.
 * Dragging, scrolling and the fit button change only that camera. The screen requests a snapshot
 * when opened and every 100 ticks, and each frame it renders whatever RailwayMapClientState holds.
 * Lines are clipped to the panel before rasterising, so per-pixel work covers only the visible
 * part.
 */
package fun.lzy1.c1.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fun.lzy1.c1.data.AnchorKind;
import fun.lzy1.c1.data.EdgeState;
import fun.lzy1.c1.network.RailwayMapPayload;
import fun.lzy1.c1.network.RailwayMapRequestPayload;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

/** 铁路地图界面; 内部保留 world-space 相机以支持平移和缩放. */
public final class RailwayMapScreen extends Screen {

    /**
     * Margin in pixels between the window edge and the map panel; the title, the help text and the
     * fit button sit inside this margin.
     */
    private static final int BORDER = 22;
    /**
     * Used only as a key to look up the player marker sprite; drawPlayer applies its own position
     * and rotation.
     */
    private static final MapDecoration PLAYER_DECORATION = new MapDecoration(
        MapDecorationTypes.PLAYER,
        (byte) 0,
        (byte) 0,
        (byte) 0,
        Optional.empty()
    );

    /**
     * World X and Z shown at the centre of the window; every world-to-screen conversion is
     * relative to this point.
     */
    private double centerX;
    private double centerZ;
    /**
     * Zoom as world blocks per screen pixel; scrolling keeps it within 0.25 to 128, while fit only
     * enforces a floor of 0.5.
     */
    private double blocksPerPixel = 4.0D;
    private boolean dragging;
    private int refreshTicks;

    public RailwayMapScreen() {
        super(Component.translatable("gui.automaticrailwaygeneration.map.title"));
    }

    @Override
    protected void init() {
        centerOnPlayer();
        // Requests a snapshot at once instead of waiting for the first 100-tick refresh.
        PacketDistributor.sendToServer(RailwayMapRequestPayload.INSTANCE);
        // The button reads the snapshot when clicked, so it frames data that arrived after the
        // screen opened.
        Button fit = Objects.requireNonNull(Button.builder(
                Objects.requireNonNull(Component.translatable("gui.automaticrailwaygeneration.map.fit")),
                b -> fit(RailwayMapClientState.latest())
            )
            .bounds(width - BORDER - 68, height - BORDER + 2, 64, 16)
            .build());
        addRenderableWidget(fit);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        // The pre-increment makes the first refresh fire on the 100th tick after opening, about
        // five seconds at 20 ticks per second.
        if (++refreshTicks >= 100) {
            refreshTicks = 0;
            PacketDistributor.sendToServer(RailwayMapRequestPayload.INSTANCE);
        }
    }

    @Override
    public void render(@Nonnull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        Font font = Objects.requireNonNull(this.font);
        Component title = Objects.requireNonNull(this.title);
        graphics.fill(BORDER, BORDER, width - BORDER, height - BORDER, 0xFF15191D);
        graphics.renderOutline(
            BORDER,
            BORDER,
            width - BORDER * 2,
            height - BORDER * 2,
            0xFF78838D
        );

        RailwayMapPayload map = RailwayMapClientState.latest();
        // The scissor sits one pixel inside the outline so the grid, lines and markers cannot
        // overdraw the border; finally disables it even if drawing throws.
        graphics.enableScissor(
            BORDER + 1,
            BORDER + 1,
            width - BORDER - 1,
            height - BORDER - 1
        );
        try {
            drawGrid(graphics);
            for (RailwayMapPayload.MapLine line : map.lines()) {
                drawWorldLine(
                    graphics,
                    line.x1(),
                    line.z1(),
                    line.x2(),
                    line.z2(),
                    color(Objects.requireNonNull(line.state())),
                    line.planned()
                );
            }
            for (RailwayMapPayload.MapAnchor anchor : map.anchors()) {
                int sx = screenX(anchor.x());
                int sy = screenY(anchor.z());
                // Spawn anchors are blue and all others amber, drawn as 7x7 squares centred on the
                // anchor.
                int fill = anchor.kind() == AnchorKind.SPAWN
                    ? 0xFF58D3FF
                    : 0xFFFFCF5A;
                graphics.fill(sx - 3, sy - 3, sx + 4, sy + 4, fill);
            }
            drawPlayer(graphics);
        } finally {
            graphics.disableScissor();
        }

        graphics.drawCenteredString(font, title, width / 2, 7, 0xFFFFFFFF);
        graphics.drawString(
            font,
            Objects.requireNonNull(Component.translatable(
                "gui.automaticrailwaygeneration.map.help",
                RailwayClientEvents.openMapKeyName()
            )),
            BORDER + 5,
            height - BORDER + 6,
            0xFFAEB8C2,
            false
        );
        // The hint depends only on lines, so a snapshot with anchors but no lines still shows it.
        if (map.lines().isEmpty()) {
            graphics.drawCenteredString(
                font,
                Objects.requireNonNull(Component.translatable("gui.automaticrailwaygeneration.map.empty")),
                width / 2,
                height / 2,
                0xFFD0D0D0
            );
        }
        // Called last so the fit button draws on top of the map.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Scrolling up multiplies by 0.8 to zoom in, and down or zero multiplies by 1.25; 4.0
        // becomes 3.2 or 5.0.
        double factor = vertical > 0 ? 0.8D : 1.25D;
        blocksPerPixel = Mth.clamp(
            blocksPerPixel * factor,
            0.25D,
            128.0D
        );
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The open key closes the map here; suppressOpenForClose runs first so any click queued
        // for the key is drained, and the tick handler does not reopen the screen.
        if (RailwayClientEvents.matchesOpenMap(keyCode, scanCode)) {
            RailwayClientEvents.suppressOpenForClose();
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks inside the panel start a drag; others, including clicks on the fit
        // button below the panel, go to default handling.
        if (button == 0 && insideMap(mouseX, mouseY)) {
            dragging = true;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && dragging) {
            // The camera moves opposite to the mouse so the map follows the cursor; a 10-pixel
            // drag right at 4 blocks per pixel moves the centre 40 blocks toward lower X.
            centerX -= dragX * blocksPerPixel;
            centerZ -= dragY * blocksPerPixel;
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Centres on the bounding box of all line endpoints and anchors, then picks the zoom needed by
     * the tighter axis, with 20 pixels of slack. A 2000x500 block box in a 1000x600 window leaves
     * 936x536 usable pixels, so the zoom is max(2000/936, 500/536), about 2.14.
     */
    private void fit(RailwayMapPayload map) {
        // With nothing to frame, the min and max sentinels would stay inverted, so the camera
        // falls back to the player.
        if (map.anchors().isEmpty() && map.lines().isEmpty()) {
            centerOnPlayer();
            return;
        }
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (RailwayMapPayload.MapLine line : map.lines()) {
            minX = Math.min(
                minX,
                Math.min(line.x1(), line.x2())
            );
            minZ = Math.min(
                minZ,
                Math.min(line.z1(), line.z2())
            );
            maxX = Math.max(
                maxX,
                Math.max(line.x1(), line.x2())
            );
            maxZ = Math.max(
                maxZ,
                Math.max(line.z1(), line.z2())
            );
        }
        for (RailwayMapPayload.MapAnchor anchor : map.anchors()) {
            minX = Math.min(minX, anchor.x());
            minZ = Math.min(minZ, anchor.z());
            maxX = Math.max(maxX, anchor.x());
            maxZ = Math.max(maxZ, anchor.z());
        }
        centerX = (minX + maxX) / 2.0D;
        centerZ = (minZ + maxZ) / 2.0D;
        int usableW = Math.max(1, width - BORDER * 2 - 20);
        int usableH = Math.max(1, height - BORDER * 2 - 20);
        // The 0.5 floor stops a single point or a tiny network from zooming past 2 pixels per
        // block.
        blocksPerPixel = Math.max(
            0.5D,
            Math.max((double) (maxX - minX) / usableW, (double) (maxZ - minZ) / usableH)
        );
    }

    private void drawGrid(GuiGraphics graphics) {
        int step = 16;
        // Spacing starts at 16 blocks and doubles until lines are at least 24 pixels apart; at 4
        // blocks per pixel, 16, 32 and 64 give 4, 8 and 16 pixels, so the step becomes 128 (32
        // pixels).
        while (step / blocksPerPixel < 24.0D) {
            step *= 2;
        }
        // The visible world range is half the panel size on each side of the centre, rounded
        // outward so lines at the edge are included.
        int minWorldX = (int) Math.floor(
            centerX - (width / 2.0D - BORDER) * blocksPerPixel
        );
        int maxWorldX = (int) Math.ceil(
            centerX + (width / 2.0D - BORDER) * blocksPerPixel
        );
        int minWorldZ = (int) Math.floor(
            centerZ - (height / 2.0D - BORDER) * blocksPerPixel
        );
        int maxWorldZ = (int) Math.ceil(
            centerZ + (height / 2.0D - BORDER) * blocksPerPixel
        );
        // floorDiv aligns the first line to a multiple of step even for negative values; -50 with
        // step 32 starts at -64, where plain division would give -32.
        for (int x = Math.floorDiv(minWorldX, step) * step; x <= maxWorldX; x += step) {
            int sx = screenX(x);
            graphics.vLine(sx, BORDER + 1, height - BORDER - 2, 0xFF252C32);
        }
        for (int z = Math.floorDiv(minWorldZ, step) * step; z <= maxWorldZ; z += step) {
            int sy = screenY(z);
            graphics.hLine(BORDER + 1, width - BORDER - 2, sy, 0xFF252C32);
        }
    }

    /**
     * Draws the player's arrow as one textured quad, rotated by yaw, written straight into the
     * buffer source.
     */
    private void drawPlayer(GuiGraphics graphics) {
        Minecraft mc = this.minecraft;
        if (mc == null) {
            return;
        }
        LocalPlayer player = mc.player;
        if (player == null) {
            return;
        }
        int x = screenX(player.getX());
        int y = screenY(player.getZ());
        PoseStack pose = graphics.pose();
        pose.pushPose();
        try {
            // The transforms apply to the vertices in reverse order: the -1..1 quad is nudged,
            // scaled 4x to about 8 pixels, rotated by yaw, then moved to the player's screen
            // position.
            pose.translate(x, y, 0.0F);
            pose.mulPose(Axis.ZP.rotationDegrees(player.getYRot()));
            pose.scale(4.0F, 4.0F, 3.0F);
            pose.translate(-0.125F, 0.125F, 0.0F);
            Matrix4f matrix = pose.last().pose();
            TextureAtlasSprite sprite = mc.getMapDecorationTextures()
                .get(PLAYER_DECORATION);
            VertexConsumer vertices = graphics.bufferSource()
                .getBuffer(RenderType.text(sprite.atlasLocation()));
            // White colour and full-bright light keep the sprite's own colours; the corners take
            // the U0/U1 and V0/V1 bounds of the atlas sprite.
            vertices.addVertex(matrix, -1.0F, 1.0F, 0.0F)
                .setColor(-1)
                .setUv(sprite.getU0(), sprite.getV0())
                .setLight(0x00F000F0);
            vertices.addVertex(matrix, 1.0F, 1.0F, 0.0F)
                .setColor(-1)
                .setUv(sprite.getU1(), sprite.getV0())
                .setLight(0x00F000F0);
            vertices.addVertex(matrix, 1.0F, -1.0F, 0.0F)
                .setColor(-1)
                .setUv(sprite.getU1(), sprite.getV1())
                .setLight(0x00F000F0);
            vertices.addVertex(matrix, -1.0F, -1.0F, 0.0F)
                .setColor(-1)
                .setUv(sprite.getU0(), sprite.getV1())
                .setLight(0x00F000F0);
            // Flushed here so the arrow is drawn while the scissor set in render is still active.
            graphics.flush();
        } finally {
            pose.popPose();
        }
    }

    /**
     * Without a player the camera stays where it is, which on a new screen is the world origin.
     */
    private void centerOnPlayer() {
        Minecraft mc = this.minecraft;
        if (mc == null || mc.player == null) {
            return;
        }
        centerX = mc.player.getX();
        centerZ = mc.player.getZ();
    }

    /**
     * Converts a world segment to screen space and clips it to the panel interior. Solid segments
     * that are exactly horizontal or vertical use hLine or vLine; all others are rasterised as 3x3
     * dots.
     */
    private void drawWorldLine(
        GuiGraphics graphics,
        int x1,
        int z1,
        int x2,
        int z2,
        int color,
        boolean planned
    ) {
        double[] clipped = new double[] {
            screenX(x1),
            screenY(z1),
            screenX(x2),
            screenY(z2)
        };
        // Segments lying wholly outside the panel draw nothing.
        if (!clipLine(
            clipped,
            BORDER + 1,
            width - BORDER - 2,
            BORDER + 1,
            height - BORDER - 2
        )) {
            return;
        }
        int sx1 = (int) Math.round(clipped[0]);
        int sy1 = (int) Math.round(clipped[1]);
        int sx2 = (int) Math.round(clipped[2]);
        int sy2 = (int) Math.round(clipped[3]);
        // Planned lines skip these shortcuts so the loop below can still dash them.
        if (!planned && sy1 == sy2) {
            graphics.hLine(Math.min(sx1, sx2), Math.max(sx1, sx2), sy1, color);
            return;
        }
        if (!planned && sx1 == sx2) {
            graphics.vLine(sx1, Math.min(sy1, sy2), Math.max(sy1, sy2), color);
            return;
        }

        // Bresenham; 规划中的线路每 5 步交替绘制成虚线.
        int dx = Math.abs(sx2 - sx1);
        int dy = Math.abs(sy2 - sy1);
        int sx = sx1 < sx2 ? 1 : -1;
        int sy = sy1 < sy2 ? 1 : -1;
        // err tracks how far the current pixel strays from the ideal line; comparing twice err
        // with -dy and dx decides whether to step in x, in y or in both.
        int err = dx - dy;
        int step = 0;
        while (true) {
            // Steps 0 to 4 are drawn, 5 to 9 skipped, 10 to 14 drawn, and so on.
            if (!planned || (step / 5) % 2 == 0) {
                graphics.fill(sx1 - 1, sy1 - 1, sx1 + 2, sy1 + 2, color);
            }
            // Checked after plotting so the end pixel is always drawn; a zero-length segment
            // yields a single dot.
            if (sx1 == sx2 && sy1 == sy2) {
                break;
            }
            int twoErr = err * 2;
            if (twoErr > -dy) {
                err -= dy;
                sx1 += sx;
            }
            if (twoErr < dx) {
                err += dx;
                sy1 += sy;
            }
            step++;
        }
    }

    /** Liang-Barsky 裁剪; 线段完全在矩形外时返回 false. */
    private static boolean clipLine(
        double[] line,
        double minX,
        double maxX,
        double minY,
        double maxY
    ) {
        // The segment is treated as start plus t times (dx, dy); t begins as [0, 1] and each of
        // the four edges narrows it.
        double dx = line[2] - line[0];
        double dy = line[3] - line[1];
        double[] t = new double[] { 0.0D, 1.0D };
        // The edges are tested left, right, top, then bottom, and the first rejection stops the
        // rest.
        if (!(clip(-dx, line[0] - minX, t)
            && clip(dx, maxX - line[0], t)
            && clip(-dy, line[1] - minY, t)
            && clip(dy, maxY - line[1], t))) {
            return false;
        }
        // The original start is saved because line[0] and line[1] are overwritten before the end
        // point is computed from them.
        double x1 = line[0];
        double y1 = line[1];
        line[0] = x1 + t[0] * dx;
        line[1] = y1 + t[0] * dy;
        line[2] = x1 + t[1] * dx;
        line[3] = y1 + t[1] * dy;
        return true;
    }

    /**
     * One edge test: p is the direction component toward the edge and q the start's inside
     * distance from it. p of zero means parallel, kept only if q is not negative. Negative p is an
     * entry that raises t[0]; positive p is an exit that lowers t[1]; the segment is rejected once
     * they cross. A line from x = -10 to 90 against minX = 0 gives p = -100, q = -10 and r = 0.1,
     * so the start moves to x = 0.
     */
    private static boolean clip(double p, double q, double[] t) {
        if (p == 0.0D) {
            return q >= 0.0D;
        }
        double r = q / p;
        if (p < 0.0D) {
            if (r > t[1]) {
                return false;
            }
            t[0] = Math.max(t[0], r);
        } else {
            if (r < t[0]) {
                return false;
            }
            t[1] = Math.min(t[1], r);
        }
        return true;
    }

    private int screenX(double worldX) {
        // At 4 blocks per pixel in a 1000-pixel-wide window, world X of centerX + 400 lands at
        // pixel 500 + 100 = 600.
        return (int) Math.round(width / 2.0D + (worldX - centerX) / blocksPerPixel);
    }

    private int screenY(double worldZ) {
        // World Z grows downward on screen, so north (lower Z) is at the top.
        return (int) Math.round(height / 2.0D + (worldZ - centerZ) / blocksPerPixel);
    }

    private boolean insideMap(double mouseX, double mouseY) {
        // The strict comparisons treat the panel's edge coordinates themselves as outside.
        return mouseX > BORDER && mouseX < width - BORDER
            && mouseY > BORDER && mouseY < height - BORDER;
    }

    /**
     * Green for done, red for either failure, yellow for every in-progress state; the switch
     * expression has no default, so each EdgeState constant needs a case for this to compile.
     */
    private static int color(EdgeState state) {
        return switch (state) {
            case DONE -> 0xFF55D67A;
            case DISCOVERED, STATION_PLANNED, STATION_PLACED, ROUTE_DRAFTED,
                 ROUTE_SOLVED, CHUNK_PENDING, PLANNED, SOLVED, BLOCKS_PENDING,
                 GRAPH_PENDING -> 0xFFFFE066;
            case FAILED_FATAL, FAILED_RETRYABLE -> 0xFFE35D6A;
        };
    }
}
