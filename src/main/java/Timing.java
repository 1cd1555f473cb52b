/**
 * Fixed time step of the sprite effects (GameCanvas.updateSprites): step in ms of frameDelta, and
 * limit, the distance (8.8 fixed point) at which a homing effect has arrived.
 */
public class Timing {
    static final int step = 10;
    static final int limit = 4 << 8;
}
