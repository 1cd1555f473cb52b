/**
 * Score multiplier of the shooting game (8.8 fixed point, starts at 1.0): each kill raises it by
 * bonusStep up to bonusMax.
 */
public class Tuning {
    static final int bonusStep = 64;
    static final int bonusMax = 4 << 8;
}
