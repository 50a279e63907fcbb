/*
 * Picks a sprite frame and screen placement for an object from its world position once per frame.
 * project rotates the object's offset from the camera into depth and side, culls it by depth and
 * by the screen edges, and picks a frame by viewing angle and distance scale. It then fills the
 * object's single LayerEffect. draw projects only on layer 0 and reuses that result for the other
 * layers.
 */
package unnamed;

/**
 * A world object that is projected into screen space against the current camera each frame.
 */
public class RoadObject implements Renderable {
    public int posX;
    public int posY;
    public int posZ;
    public int heading;
    public int flags;
    public int frame;
    public int frameCount;
    public int scale;
    /**
     * Result of the last layer-0 projection, or null when the object was culled.
     */
    public LayerEffect currentView;
    /**
     * Reused by every projection, so each successful project call returns this same instance.
     */
    public LayerEffect view = new LayerEffect();
    private SpriteImageSet images;

    public RoadObject() {
    }

    public RoadObject(SpriteImageSet img, int scale) {
        this.images = img;
        this.scale = scale;
    }

    public final void setPosition(int x, int y, int z, int yaw) {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
        this.heading = yaw;
    }

    public LayerEffect project(SliceCanvas canvas) {
        Camera camera = canvas.view;

        // Offsets are shifted down by 11 bits, then rotated by the camera's sine and cosine and
        // shifted by 10. objSide is the sideways offset and projectedDepth the distance ahead.
        int objRelX = this.posX - camera.originX >> 11;
        int objRelY;
        int objSide = (objRelY = this.posY - camera.originY >> 11) * camera.cosAngle + objRelX * camera.sinAngle >> 10;
        int projectedDepth;
        // Objects at or behind nearDistance, or within 10 of maxRange, are culled. This keeps
        // projectedDepth a valid index into the per-depth tables.
        if ((projectedDepth = -(objRelY * camera.sinAngle - objRelX * camera.cosAngle) >> 10) > camera.nearDistance << 0 && projectedDepth < camera.maxRange - 10) {
            int distScale = this.scale * camera.distanceTable[projectedDepth] >> 16;
            // The angle between the object's heading and its bearing from the camera selects which
            // rotated frame is shown.
            int viewAngle = 180 + this.heading - TrigTable.atan2(objRelX, objRelY);
            RleSprite spriteFrame = this.images.getFrame(viewAngle, 0, distScale);
            int objectWidth = distScale * spriteFrame.aspectRatio >> 16;
            int screenX;
            // Horizontal culling allows objectWidth of overlap on each side, so objects that are
            // partly on screen are kept.
            if ((screenX = (objSide * camera.deltaTable[projectedDepth] >> 8) + canvas.halfWidth) + objectWidth >= 0 && screenX - objectWidth <= canvas.width) {
                int centeredScreenX;
                // horizonBuffer is read at half horizontal resolution, and the clamp keeps the
                // index within 0 to halfWidth - 1. For example, screenX -10 gives 0, and with
                // halfWidth 88, screenX 180 gives 87.
                if ((centeredScreenX = screenX >> 1) < 0) {
                    centeredScreenX = 0;
                }

                if (centeredScreenX >= canvas.halfWidth) {
                    centeredScreenX = canvas.halfWidth - 1;
                }

                int screenY = canvas.clipBottom - (((this.posZ - camera.altitude) * camera.distanceTable[projectedDepth] >> 16) + camera.horizonBuffer[centeredScreenX]);
                byte brightness = camera.brightnessTable[projectedDepth];
                // Nonzero flags select configureWithMode, which also receives the animation frame
                // and frameCount.
                if (this.flags != 0) {
                    return this.view.configureWithMode(spriteFrame, screenX, screenY, brightness, objectWidth, distScale, this.frame, this.frameCount, this.flags, projectedDepth);
                } else {
                    return this.view.configure(spriteFrame, screenX, screenY, objectWidth, distScale, brightness, this.images.flipped, projectedDepth);
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public final void draw(SliceCanvas canvas, int layer) throws Exception {
        // Layer 0 must be drawn first each frame, because the other layers reuse its projection.
        if (layer == 0) {
            this.currentView = this.project(canvas);
        }

        if (this.currentView != null) {
            this.currentView.draw(canvas, layer);
        }

    }

    public final RleSprite[] getSprites() {
        return this.images.frames;
    }
}
