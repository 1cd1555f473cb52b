/**
 * Runs one shooting minigame and draws its HUD, results screen and helper boards, all through
 * static state shared across the class. updateStage2 is a per-frame state machine on phase3: an
 * intro ramp (0), one setup frame (1), play (2), results (5), an outro ramp (3) and an exit (4),
 * after which setState(0) is called. During play, enemies from a fixed pool of 20 are spawned on
 * two timers, and shots from 10 slots are aimed by alignTarget. Hits and near-misses change each
 * enemy's params[19] status. drawHud reads the same counters (hits, misses, hoverSlot, offsetA,
 * textX) that updateStage2 writes, so it must run after the update in each frame. checkCheatTaps
 * counts taps on the screen corners and unlocks flags.
 */
public final class GameScreen extends GameCanvas implements ColorMasks {
    static int frameCount = 0;
    private static int[][] choices = null;
    public static int stage = 0;
    /**
     * One row per value of cheatStep (0 to 7), passed by drawHud to showTooltip as x, y, two flags
     * that are true when the entry is 1, and a last value. cheatStep becomes 8 only in the same
     * step that clears hasMessage, so drawHud never reads a ninth row.
     */
    private static int[][] buttonLayoutB = {{320, 205, 0, 0, -1}, {320, 205, 0, 0, -1}, {320, 205, 0, 0, -1}, {320, 225, 1, 0, 180}, {320, 185, 1, 0, 180}, {320, 205, 0, 0, -1}, {320, 200, 0, 0, -1}, {320, 200, 0, 0, -1}};
    private static int[][] tileMap;
    private static int animIndex;
    private static int animFrame;
    private static int fireCooldown;
    private static int bulletSpeed;
    private static int lastBackIndex;
    private static int hoverSlot;
    /**
     * Selects the updateStage2 branch: 0 intro, 1 setup, 2 play, 5 results, 3 outro, 4 exit.
     */
    private static int phase3;
    private static int phaseTimer2;
    /**
     * Milliseconds left in a lane-change blend, counting down from about 250. It is -1 once the
     * blend has finished.
     */
    private static int laneBlend;
    /**
     * Enemies now spawned and not yet returned to the free status (100). It also lengthens the
     * spawn delays.
     */
    private static int activeEnemies2;
    private static int leftSpawnTimer;
    private static int rightSpawnTimer;
    /**
     * Number of enemies spawned so far. Spawning stops at 16, and the round ends when this count
     * is reached and no enemies are active.
     */
    private static int cursorIndex2;
    private static int laneIndex;
    private static int prevLaneIndex;
    private static int routeSpeed;
    private static int routeB;
    // half-width of the aiming arc around 90 degrees for the current lane
    private static int aimRange;
    private static int routeC;
    private static int offsetA;
    /**
     * Counts enemies struck by a shot. hoverSlot is raised with it and fills the 16 HUD slots.
     */
    private static int hits;
    /**
     * Counts shots fired during play. When the round ends it becomes shots minus hits.
     */
    private static int misses;
    private static int fadeAlpha2;
    private static int textX;
    private static int idleTimer;
    /**
     * Pool of 20 enemy actors. Their params[19] holds the status: 100 free, 101 active, 103 hit
     * and animating, 102 leaving.
     */
    private static Actor[] entries;
    /**
     * Ten shot slots. A null entry is free, and a shot is unlinked and set back to null when its
     * impact time runs out.
     */
    private static Actor[] layersB;
    private static Actor inputState;
    private static boolean hasMessage;
    /**
     * Step index of the scripted message sequence shown while hasMessage is set. Confirm input
     * advances it.
     */
    private static int cheatStep;
    private static int gridSize;
    private static int[][] cellGrid;
    private static boolean gridHighlight;
    private static int cheatTapsA;
    private static int cheatTapsB;
    private static boolean cheatUnlockedB;
    private static int cheatTapsC;
    private static boolean cheatUnlockedC;
    private static Actor playerActor;
    static Actor player;
    private static boolean actionLatch;
    public static int cheatColor = 0;
    private static int cheatFlag;
    private static String pendingText;
    public static int selectedIndex = 0;
    public static Sprite2[] sprites = null;
    public static int subState;

    /**
     * Advances the minigame by one frame of GameCanvas.frameTime milliseconds. Enemy, shot and HUD
     * state is changed in place, and the code leaves phase 4 by calling setState(0).
     */
    private static void updateStage2()
    {
        int T;
        if( phase3 == 0 )
        {
            phaseTimer2 += GameCanvas.frameTime;
            // (phaseTimer2 << 8) / 2000 is a 0 to 256 fraction of the 2-second intro. At 1000 ms
            // it is 128, so hitPoints reaches half of 61 and height half of -480. alignTarget uses
            // these two fields as offsets.
            playerActor.hitPoints = GameCanvas.fixedToInt( ( phaseTimer2 << 8 ) / 2000 * 61 );
            playerActor.height = GameCanvas.fixedToInt( ( phaseTimer2 << 8 ) / 2000 * -480 );
            // Holding key 5 or 11 skips the ramp by forcing the timer to its end.
            if( GameCanvas.keyHeld( 5 ) || GameCanvas.keyHeld( 11 ) )
            {
                phaseTimer2 = 2000;
            }
            // The absolute-value checks stop the ramp if rounding overshoots. The values are then
            // snapped to their exact end points.
            if( phaseTimer2 >= 2000 || ( playerActor.hitPoints < 0 ? -playerActor.hitPoints : playerActor.hitPoints ) >= 61 || ( playerActor.height < 0 ? -playerActor.height : playerActor.height ) >= 480 )
            {
                phase3 = 1;
                playerActor.hitPoints = 61;
                playerActor.height = -480;
                phaseTimer2 = 0;
            }
        }
        else if( phase3 == 1 )
        {
            // Runs for a single frame: it places the aim target and seeds both spawn timers before
            // play begins.
            phase3 = 2;
            alignTarget();
            // The delay grows with the number of active enemies. With 2 active it is drawn from
            // 2250 to 4050 ms.
            leftSpawnTimer = GameCanvas.randomBetween( 750 * ( activeEnemies2 + 1 ), 1350 * ( activeEnemies2 + 1 ) );
            rightSpawnTimer = GameCanvas.randomBetween( 750 * ( activeEnemies2 + 1 ), 1350 * ( activeEnemies2 + 1 ) );
        }
        else if( phase3 == 2 )
        {
            leftSpawnTimer -= GameCanvas.frameTime;
            rightSpawnTimer -= GameCanvas.frameTime;
            phaseTimer2 += GameCanvas.frameTime;
            // A lane change is in progress until laneBlend runs out. The aim origin routeC/routeB
            // is moved from the old lane's tileMap row to the new lane's row.
            if( laneIndex != prevLaneIndex )
            {
                laneBlend -= GameCanvas.frameTime;
                if( laneBlend < 0 )
                {
                    // When the blend ends, -1 marks it finished and the new lane's values are
                    // copied exactly.
                    laneBlend = -1;
                    prevLaneIndex = laneIndex;
                    routeC = tileMap[laneIndex][0];
                    routeB = tileMap[laneIndex][1];
                }
                else
                {
                    int T_xy = tileMap[prevLaneIndex][0];
                    int T_xy0 = tileMap[prevLaneIndex][1];
                    int T_xy1 = tileMap[laneIndex][0];
                    int T_xy2 = tileMap[laneIndex][1];
                    // At laneBlend 250 the fraction is 256/256, so routeC equals the old lane's
                    // value. At 0 it equals the new lane's value. At 125 the fraction is 128,
                    // which puts routeC halfway between them.
                    routeC = T_xy1 - GameCanvas.fixedToInt( ( laneBlend << 8 ) / 250 * ( T_xy1 - T_xy ) );
                    routeB = T_xy2 - GameCanvas.fixedToInt( ( laneBlend << 8 ) / 250 * ( T_xy2 - T_xy0 ) );
                }
                alignTarget();
            }
            if( !hasMessage )
            {
                // Spawning and recycling share this loop. On a frame where a timer has expired,
                // the first free entry is spawned and the loop stops. Recycling of finished
                // entries (params[9] == 0) back to status 100 happens only on frames with nothing
                // to spawn.
                for( T = 0 ; T < 20 ; T++ )
                {
                    // The left timer wins when both have expired. The right timer stays negative
                    // and spawns on a later frame.
                    if( ( cursorIndex2 < 16 ) && ( leftSpawnTimer < 0 || rightSpawnTimer < 0 ) )
                    {
                        if( entries[T].params[19] == 100 )
                        {
                            activeEnemies2++;
                            cursorIndex2++;
                            entries[T].params[19] = 101;
                            if( leftSpawnTimer < 0 )
                            {
                                entries[T].y = player.y - ( 411 << 8 );
                                entries[T].x = player.x - ( -510 << 8 );
                                entries[T].params[10] = GameCanvas.fixedToInt( entries[T].y ) + 640 + 61 + 30;
                                entries[T].params[11] = GameCanvas.fixedToInt( entries[T].x );
                            }
                            else if( rightSpawnTimer < 0 )
                            {
                                entries[T].y = player.y + ( 289 << 8 );
                                entries[T].x = player.x - ( -555 << 8 );
                                entries[T].params[10] = GameCanvas.fixedToInt( entries[T].y ) - 640 - 61 - 30;
                                entries[T].params[11] = GameCanvas.fixedToInt( entries[T].x );
                            }
                            entries[T].setState( 1 );
                            break;
                        }
                    }
                    else if( ( entries[T].params[19] != 100 ) && ( entries[T].params[19] != 103 ) )
                    {
                        if( entries[T].params[9] == 0 )
                        {
                            activeEnemies2--;
                            entries[T].params[19] = 100;
                        }
                    }
                }
            }
            // The round ends once all 16 enemies have spawned and none remain active. Because
            // misses counted every shot, subtracting hits leaves the shots that missed.
            if( ( cursorIndex2 >= 16 ) && ( activeEnemies2 == 0 ) )
            {
                phaseTimer2 = 0;
                phase3 = 5;
                misses -= hits;
                return;
            }
            // Only the timer that fired is re-drawn, left first, so an expired right timer keeps
            // its negative value until the left one is fine.
            if( leftSpawnTimer < 0 )
            {
                leftSpawnTimer = GameCanvas.randomBetween( 750 * ( activeEnemies2 + 1 ), 1350 * ( activeEnemies2 + 1 ) );
            }
            else if( rightSpawnTimer < 0 )
            {
                rightSpawnTimer = GameCanvas.randomBetween( 750 * ( activeEnemies2 + 1 ), 1350 * ( activeEnemies2 + 1 ) );
            }
            // While a message is shown, normal controls are ignored. Each confirm advances
            // cheatStep, and steps 3, 4 and 6 play a lane change or a shot so the move can be
            // seen.
            if( hasMessage )
            {
                idleTimer += GameCanvas.frameTime;
                // idleTimer restarts on each confirm, so the prompt drawn by drawHud appears again
                // only after 1000 ms without input.
                if( GameCanvas.keyHeld( 5 ) || GameCanvas.keyHeld( 11 ) || confirmTapped() )
                {
                    idleTimer = 0;
                    cheatStep++;
                    switch( cheatStep )
                    {
                        case 8:
                            hasMessage = false;
                            break;
                        // The same lane-up logic as keys 2/14: laneIndex is clamped to 0 or 1, and
                        // the blend starts only if the lane really changed.
                        case 3:
                            int T3 = laneIndex;
                            laneIndex++;
                            if( laneIndex > 1 )
                            {
                                laneIndex = 1;
                            }
                            if( T3 != laneIndex )
                            {
                                // Reversing the remaining time keeps the motion smooth when a
                                // change interrupts a running blend. From the finished state of -1
                                // this gives 251.
                                laneBlend = 250 - laneBlend;
                                prevLaneIndex = T3;
                            }
                            aimRange = tileMap[laneIndex][2];
                            alignTarget();
                            break;
                        case 4:
                            int T4 = laneIndex;
                            laneIndex--;
                            if( laneIndex < 0 )
                            {
                                laneIndex = 0;
                            }
                            if( T4 != laneIndex )
                            {
                                laneBlend = 250 - laneBlend;
                                prevLaneIndex = T4;
                            }
                            aimRange = tileMap[laneIndex][2];
                            alignTarget();
                            break;
                        // Fires a shot like the normal fire key, but does not count it in misses.
                        case 6:
                            int T6[] = Sprite2.allocBuffer( null );
                            for( T = 0 ; T < 10 ; T++ )
                            {
                                if( layersB[T] == null )
                                {
                                    T6[0] = 201;
                                    T6[1] = -100;
                                    T6[2] = player.baseX;
                                    T6[3] = player.altitude;
                                    layersB[T] = Actor.create( 1, T6 );
                                    layersB[T].updateState();
                                    layersB[T].params[2] = layersB[T].params[0] = player.y;
                                    layersB[T].params[3] = layersB[T].params[1] = player.x;
                                    layersB[T].params[4] = inputState.baseX - player.baseX;
                                    layersB[T].params[5] = inputState.altitude - player.altitude;
                                    layersB[T].params[6] = 0;
                                    layersB[T].params[7] = scaleByLevel( Assets.levelTable, 300, layersB[T].params[5] );
                                    layersB[T].params[11] = laneIndex;
                                    layersB[T].params[10] = 1;
                                    layersB[T].y = player.y + ( layersB[T].params[4] << 8 );
                                    layersB[T].x = player.x + ( layersB[T].params[5] << 8 );
                                    break;
                                }
                            }
                            break;
                    }
                }
            }
            else
            {
                if( GameCanvas.keyPressed( 3 ) || GameCanvas.keyPressed( 10 ) || findGridHit() == 1 )
                {
                    // The angle moves by up to 2 * aimRange per second. frameTime is capped at 200
                    // ms so a slow frame can't jump the aim. At 50 ms the fraction is (50 << 8) /
                    // 1000 = 12 of 256.
                    routeSpeed += GameCanvas.fixedToInt( ( ( ( GameCanvas.frameTime < 200 ) ? GameCanvas.frameTime : 200 ) << 8 ) / 1000 * ( aimRange << 1 ) );
                    // routeSpeed is an angle in degrees, kept between 90 - aimRange and 90 +
                    // aimRange.
                    if( routeSpeed > ( 90 + aimRange ) )
                    {
                        routeSpeed = 90 + aimRange;
                    }
                    alignTarget();
                }
                if( GameCanvas.keyPressed( 4 ) || GameCanvas.keyPressed( 12 ) || findGridHit() == 3 )
                {
                    routeSpeed -= GameCanvas.fixedToInt( ( ( ( GameCanvas.frameTime < 200 ) ? GameCanvas.frameTime : 200 ) << 8 ) / 1000 * ( aimRange << 1 ) );
                    if( routeSpeed < ( 90 - aimRange ) )
                    {
                        routeSpeed = 90 - aimRange;
                    }
                    alignTarget();
                }
                // Lane changes use keys 1/8 or grid cell 0 to go down, and 2/14 or cell 4 to go
                // up. Only lanes 0 and 1 exist, and each lane sets its own aimRange from tileMap
                // column 2.
                if( GameCanvas.keyPressed( 1 ) || GameCanvas.keyPressed( 8 ) || findGridHit() == 0 )
                {
                    int T1 = laneIndex;
                    laneIndex--;
                    if( laneIndex < 0 )
                    {
                        laneIndex = 0;
                    }
                    if( T1 != laneIndex )
                    {
                        laneBlend = 250 - laneBlend;
                        prevLaneIndex = T1;
                    }
                    aimRange = tileMap[laneIndex][2];
                    alignTarget();
                }
                if( GameCanvas.keyPressed( 2 ) || GameCanvas.keyPressed( 14 ) || findGridHit() == 4 )
                {
                    int T2 = laneIndex;
                    laneIndex++;
                    if( laneIndex > 1 )
                    {
                        laneIndex = 1;
                    }
                    if( T2 != laneIndex )
                    {
                        laneBlend = 250 - laneBlend;
                        prevLaneIndex = T2;
                    }
                    aimRange = tileMap[laneIndex][2];
                    alignTarget();
                }
                // A shot can be fired only when no lane blend is running. Each press takes the
                // first free slot of the 10. When all are in use, nothing is fired.
                if( ( GameCanvas.keyHeld( 5 ) || GameCanvas.keyHeld( 11 ) || findGridHit() == 2 ) && ( laneIndex == prevLaneIndex ) )
                {
                    int T5[] = Sprite2.allocBuffer( null );
                    for( T = 0 ; T < 10 ; T++ )
                    {
                        if( layersB[T] == null )
                        {
                            // Counts every shot. The count is reduced by hits at the end of the
                            // round.
                            misses++;
                            T5[0] = 201;
                            T5[1] = -100;
                            T5[2] = player.baseX;
                            T5[3] = player.altitude;
                            layersB[T] = Actor.create( 1, T5 );
                            layersB[T].updateState();
                            // params[0..3] hold the start position. params[4]/[5] hold the offset
                            // to the aim target. params[6] counts progress toward the limit in
                            // params[7], which is scaled for the current level. params[10] = 1
                            // marks the shot as in flight.
                            layersB[T].params[2] = layersB[T].params[0] = player.y;
                            layersB[T].params[3] = layersB[T].params[1] = player.x;
                            layersB[T].params[4] = inputState.baseX - player.baseX;
                            layersB[T].params[5] = inputState.altitude - player.altitude;
                            layersB[T].params[6] = 0;
                            layersB[T].params[7] = scaleByLevel( Assets.levelTable, 300, layersB[T].params[5] );
                            layersB[T].params[11] = laneIndex;
                            layersB[T].params[10] = 1;
                            layersB[T].y = player.y + ( layersB[T].params[4] << 8 );
                            layersB[T].x = player.x + ( layersB[T].params[5] << 8 );
                            break;
                        }
                    }
                }
            }
            // Status 103 enemies play their hit animation. When it finishes they switch to the
            // leaving status 102.
            for( T = 0 ; T < 20 ; T++ )
            {
                entries[T].updatePosition();
                if( ( entries[T].params[19] == 103 ) && ( entries[T].sprite.isFinished() ) )
                {
                    entries[T].setState( 2 );
                    entries[T].params[19] = 102;
                }
            }
            for( T = 0 ; T < 10 ; T++ )
            {
                if( layersB[T] != null )
                {
                    // A shot that has landed (params[10] == 0) is removed once its 800-unit impact
                    // time set below has run out.
                    if( ( layersB[T].params[10] == 0 ) && ( layersB[T].params[6] >= layersB[T].params[7] ) )
                    {
                        layersB[T].unlink();
                        layersB[T] = null;
                    }
                    else
                    {
                        layersB[T].updatePosition();
                        Sprite S3 = layersB[T].sprite;
                        // Renders the shot and leaves its bounds in Actor.regionBuffer for the
                        // overlap tests below.
                        S3.renderer.render( Actor.regionBuffer, 3, layersB[T].baseX, layersB[T].altitude, 0 );
                        for( int T5 = 0 ; T5 < 20 ; T5++ )
                        {
                            if( entries[T5].params[19] == 101 )
                            {
                                // A shot can hit only enemies on its own side of their params[10]
                                // line. Lane 1 shots miss enemies still short of the line, and
                                // lane 0 shots miss those past it.
                                boolean T6 = true;
                                if( ( ( ( ( GameCanvas.fixedToInt( entries[T5].y ) < entries[T5].params[10] ) && ( layersB[T].params[11] == 1 ) ) || ( ( GameCanvas.fixedToInt( entries[T5].y ) > entries[T5].params[10] ) && ( layersB[T].params[11] == 0 ) ) ) ) )
                                {
                                    T6 = false;
                                }
                                Sprite S4 = entries[T5].sprite;
                                S4.renderer.setFrame( entries[T5].params[1] );
                                S4 = entries[T5].sprite;
                                S4.renderer.overlaps( Actor.boundsBuf, S4.frameW, S4.frameH, entries[T5].baseX, entries[T5].altitude, 0 );
                                // Axis-aligned overlap between the shot's bounds in regionBuffer
                                // and the enemy's bounds in boundsBuf. Only shots still in flight
                                // (params[10] == 1) count.
                                if( T6 && ( layersB[T].params[10] == 1 ) && Actor.regionBuffer[0] < Actor.boundsBuf[2] && Actor.regionBuffer[2] > Actor.boundsBuf[0] && Actor.regionBuffer[1] < Actor.boundsBuf[3] && Actor.regionBuffer[3] > Actor.boundsBuf[1] )
                                {
                                    hoverSlot++;
                                    hits++;
                                    entries[T5].setState( 0 );
                                    entries[T5].params[19] = 103;
                                    entries[T5].sprite.setAnim( 87 - layersB[T].params[11], 1 );
                                    // The shot turns into an impact: in flight is cleared, a new
                                    // 800 timer starts, and params[9] marks a fresh hit. The break
                                    // ends this pass before index 19 can clear that mark.
                                    layersB[T].params[9] = 1;
                                    layersB[T].params[10] = 0;
                                    layersB[T].params[6] = 0;
                                    layersB[T].params[7] = 800;
                                    layersB[T].sprite.setAnim( 3, 1 );
                                    break;
                                }
                                // On the frame after a hit, enemies whose bounds come within 20 px
                                // of the impact on either side start to leave. Enemies on the
                                // wrong side of their line leave only when randomBetween(0, 3)
                                // returns 0.
                                if( ( layersB[T].params[10] == 0 ) && ( layersB[T].params[9] == 1 ) && ( ( ( Actor.regionBuffer[2] < Actor.boundsBuf[0] ) && ( Actor.boundsBuf[0] - Actor.regionBuffer[2] ) < 20 || ( ( ( Actor.regionBuffer[0] > Actor.boundsBuf[2] ) && ( Actor.regionBuffer[0] - Actor.boundsBuf[2] ) < 20 ) ) ) && ( T6 || ( GameCanvas.randomBetween( 0, 3 ) == 0 ) ) ) )
                                {
                                    entries[T5].setState( 2 );
                                    entries[T5].params[19] = 102;
                                }
                            }
                            // The fresh-hit mark is cleared only after a full pass over all 20
                            // enemies. That is why the splash check above applies for exactly one
                            // frame.
                            if( T5 == 19 )
                            {
                                layersB[T].params[9] = 0;
                            }
                        }
                    }
                }
            }
        }
        else if( phase3 == 5 )
        {
            switch( offsetA )
            {
                case 0:
                    // Fades in at about 255 alpha per 1024 ms. Once the fade passes 255, text is
                    // set and placed off the right edge, offset by half its width, to slide in.
                    fadeAlpha2 = fadeAlpha2 + ( ( 255 * GameCanvas.frameTime ) >> 10 );
                    if( fadeAlpha2 > 255 )
                    {
                        sprites[3].setText( GameCanvas.getText( 1731 ).toUpperCase(), null );
                        textX = 640 + ( Sprite2.textWidth >> 1 );
                        offsetA++;
                    }
                    break;
                case 1:
                    // Slides left at 250 px per 1024 ms. At a 40 ms frame that is 9 px. Each line
                    // stops at the centre, 320, and the next line starts from the right.
                    textX = textX - ( ( 250 * GameCanvas.frameTime ) >> 10 );
                    if( textX <= 320 )
                    {
                        sprites[3].setText( GameCanvas.getText( 1732 ).toUpperCase(), null );
                        textX = 640 + ( Sprite2.textWidth >> 1 );
                        offsetA++;
                    }
                    break;
                case 2:
                    textX = textX - ( ( 250 * GameCanvas.frameTime ) >> 10 );
                    if( textX <= 320 )
                    {
                        sprites[3].setText( GameCanvas.getText( 1733 ).toUpperCase(), null );
                        textX = 640 + ( Sprite2.textWidth >> 1 );
                        offsetA++;
                    }
                    break;
                case 3:
                    textX = textX - ( ( 250 * GameCanvas.frameTime ) >> 10 );
                    if( textX <= 320 )
                    {
                        textX = 320;
                        // After the last line is centred, confirm input either sets subState to 0
                        // (when selectedIndex is not -1) or starts the fade-out.
                        if( GameCanvas.keyHeld( 11 ) || GameCanvas.keyHeld( 5 ) || confirmTapped() )
                        {
                            if( selectedIndex != -1 )
                            {
                                subState = 0;
                            }
                            else
                            {
                                fadeAlpha2 = 255;
                                offsetA++;
                            }
                        }
                    }
                    break;
                case 4:
                    fadeAlpha2 = fadeAlpha2 - ( ( 255 * GameCanvas.frameTime ) >> 10 );
                    if( fadeAlpha2 <= 0 )
                    {
                        offsetA++;
                    }
                    break;
                case 5:
                    // Moving to phase 3 runs the outro ramp, which plays the intro in reverse.
                    phase3 = 3;
                    break;
            }
            return;
        }
        else if( phase3 == 3 )
        {
            phaseTimer2 += GameCanvas.frameTime;
            // The fraction falls from 256 to 0 over 2000 ms, so hitPoints and height move from 61
            // and -480 back to 0.
            playerActor.hitPoints = GameCanvas.fixedToInt( ( ( 2000 - phaseTimer2 ) << 8 ) / 2000 * 61 );
            playerActor.height = GameCanvas.fixedToInt( ( ( 2000 - phaseTimer2 ) << 8 ) / 2000 * -480 );
            if( GameCanvas.keyHeld( 5 ) || GameCanvas.keyHeld( 11 ) )
            {
                phaseTimer2 = 2000;
            }
            if( phaseTimer2 >= 2000 )
            {
                phase3 = 4;
                playerActor.hitPoints = 0;
                playerActor.height = 0;
                phaseTimer2 = 0;
            }
        }
        else if( phase3 == 4 )
        {
            playerActor.hitPoints = 0;
            playerActor.height = 0;
            // Clears the offsets again before leaving with setState(0).
            setState( 0 );
        }
    }

    /**
     * Draws the results screen for the current offsetA step, the 16-slot hit tracker and any
     * message tooltip. It reads counters written by updateStage2.
     */
    private static void drawHud()
    {
        if( phase3 == 5 )
        {
            int percent = 0;
            if( hits != 0 )
            {
                // misses already excludes hits here, so the total is the number of shots. With 12
                // hits and 4 misses this gives 75. The hits != 0 guard also avoids dividing by
                // zero.
                percent = ( 100 * hits ) / ( hits + misses );
            }
            switch( offsetA )
            {
                case 0:
                    GameCanvas.setDrawColor( ( fadeAlpha2 << 24 ) | 0x773c );
                    GameCanvas.fillBackdrop( GameCanvas.screenGraphics, 0, 0, 640, 360 );
                    break;
                case 1:
                    GameCanvas.screenGraphics.setColor( 0x773c );
                    GameCanvas.fillRect( GameCanvas.screenGraphics, 0, 0, 640, 360 );
                    drawMarkupText( 3, 0, GameCanvas.getText( 976 ).toUpperCase(), textX, 100, 3 );
                    drawMarkupText( 3, 1, hits + "", textX, 130, 3 );
                    break;
                case 2:
                    GameCanvas.screenGraphics.setColor( 0x773c );
                    GameCanvas.fillRect( GameCanvas.screenGraphics, 0, 0, 640, 360 );
                    drawMarkupText( 3, 0, GameCanvas.getText( 976 ).toUpperCase(), 320, 100, 3 );
                    drawMarkupText( 3, 1, hits + "", 320, 130, 3 );
                    drawMarkupText( 3, 0, GameCanvas.getText( 977 ).toUpperCase(), textX, 170, 3 );
                    drawMarkupText( 3, 1, misses + "", textX, 200, 3 );
                    break;
                case 3:
                    GameCanvas.screenGraphics.setColor( 0x773c );
                    GameCanvas.fillRect( GameCanvas.screenGraphics, 0, 0, 640, 360 );
                    drawMarkupText( 3, 0, GameCanvas.getText( 976 ).toUpperCase(), 320, 100, 3 );
                    drawMarkupText( 3, 1, hits + "", 320, 130, 3 );
                    drawMarkupText( 3, 0, GameCanvas.getText( 977 ).toUpperCase(), 320, 170, 3 );
                    drawMarkupText( 3, 1, misses + "", 320, 200, 3 );
                    drawMarkupText( 3, 0, GameCanvas.getText( 981 ).toUpperCase(), textX, 240, 3 );
                    drawMarkupText( 3, 1, percent + "%", textX, 270, 3 );
                    // System.currentTimeMillis() & 256 switches every 256 ms, which makes the
                    // prompt blink once the last line has stopped.
                    if( ( ( textX <= 320 ) && ( ( System.currentTimeMillis() & 256 ) != 0 ) ) && !actionLatch )
                    {
                        drawMarkupText( 3, 0, GameCanvas.getText( 38 ).toUpperCase(), 320, 355, 33 );
                    }
                    break;
                case 4:
                    GameCanvas.setDrawColor( ( fadeAlpha2 << 24 ) | 0x773c );
                    GameCanvas.fillBackdrop( GameCanvas.screenGraphics, 0, 0, 640, 360 );
                    break;
                case 5:
                    break;
            }
        }
        if( phase3 != 0 )
        {
            // Draws 16 slots in two rows of 8, right to left from x 606 in steps of 25. The second
            // row is at y 75. The first hoverSlot slots get the filled icon.
            for( int i = 0 , P_X2 = 606 , Y2 = 50 ; i < 16 ; i++ )
            {
                if( ( ( ( i % 8 ) == 0 ) && ( i != 0 ) ) )
                {
                    P_X2 = 606;
                    Y2 += 25;
                }
                sprites[9].draw( GameCanvas.screenGraphics, 73, P_X2 , Y2 , 0, 0, 0 );
                if( hoverSlot > i )
                {
                    sprites[9].draw( GameCanvas.screenGraphics, 74, P_X2 , Y2 , 0, 0, 0 );
                }
                P_X2 -= 25;
            }
        }
        if( hasMessage )
        {
            // Tooltip text and layout are both chosen by cheatStep, so they stay in step with the
            // sequence in updateStage2.
            showTooltip( 968 + cheatStep , buttonLayoutB[cheatStep][0], buttonLayoutB[cheatStep][1], buttonLayoutB[cheatStep][2] == 1, buttonLayoutB[cheatStep][3] == 1, buttonLayoutB[cheatStep][4] );
            if( idleTimer > 1000 && ( ( System.currentTimeMillis() & 256 ) != 0 ) )
            {
                drawMarkupText( 3, 0, GameCanvas.getText( 38 ).toUpperCase(), 320, 325, 3 );
            }
        }
    }

    /**
     * Places inputState, the aim target that shots fly toward, from the player position, the intro
     * offsets, the lane origin and the aim angle.
     */
    private static void alignTarget()
    {
        // routeSpeed degrees are converted to the table's units with angleScale / 360. The second
        // lookup uses angleOffset minus that angle.
        int T = GameCanvas.sinFixed( ( routeSpeed ) * GameCanvas.angleScale / 360 );
        int _X2 = GameCanvas.sinFixed( GameCanvas.angleOffset - ( routeSpeed ) * GameCanvas.angleScale / 360 );
        // hitPoints and height are used here only as position offsets, which the intro and outro
        // ramps animate.
        inputState.y = player.y - ( playerActor.hitPoints << 8 );
        inputState.x = player.x + ( ( playerActor.height + routeC + routeB ) << 8 );
        // routeB scales both sine results, so it acts as the distance from the base point to the
        // target.
        inputState.y += T * routeB;
        inputState.x += _X2 * routeB;
    }

    /**
     * Draws a gridSize by gridSize checkerboard inside a black 244 px frame. Each cell is 240 /
     * gridSize px, so gridSize 4 gives 60 px cells. Any remainder from the division is left black.
     */
    private static void drawCheckerboard()
    {
        GameCanvas.screenGraphics.setColor( 0x000000 );
        GameCanvas.fillRect( GameCanvas.screenGraphics, 198, 83, 244, 244 );
        // T0 switches each row so that rows start on alternating colours. T2 tracks which colour
        // the next cell uses.
        for( int j = 85 , T = 200 , _X2 = 240 / gridSize , T0 = 1 , T1 = 0 ; T1 < gridSize ; T1++ )
        {
            int T2;
            T  = 200;
            if( T0 != 0 )
            {
                T0 = 0;
                GameCanvas.screenGraphics.setColor( 0x000000 );
                T2 = 1;
            }
            else
            {
                T0 = 1;
                GameCanvas.screenGraphics.setColor( 0xffffff );
                T2 = 0;
            }
            for( int T3 = 0 ; T3 < gridSize ; T3++ )
            {
                GameCanvas.fillRect( GameCanvas.screenGraphics, T, j, _X2, _X2 );
                if( T2 != 0 )
                {
                    T2 = 0;
                    GameCanvas.screenGraphics.setColor( 0xffffff );
                }
                else
                {
                    T2 = 1;
                    GameCanvas.screenGraphics.setColor( 0x000000 );
                }
                T  += _X2;
            }
            j += _X2;
        }
    }

    /**
     * Draws the first gridSize icons in cellGrid. Column 0 selects the place: a tray row at the
     * top, or a board cell centred from columns 1 and 2.
     */
    private static void drawGridIcons()
    {
        for( int i = 0 ; i < gridSize ; i++ )
        {
            int Y;
            int P_X;
            int T = 260;
            if( gridHighlight )
            {
                if( ( ( System.currentTimeMillis() & 256 ) != 0 ) && !actionLatch )
                {
                    T = 261;
                }
            }
            // State 0 lines icons up 24 px apart from x 120. State 1 centres the icon in its cell.
            // State 2 does the same and blinks sprite 259.
            switch( cellGrid[i][0] )
            {
                case 0:
                    P_X = 120 + ( i * 24 );
                    Y = 56;
                    break;
                case 1:
                    P_X = 200 + ( cellGrid[i][1] * ( 240 / gridSize ) ) + ( ( 240 / gridSize ) >> 1 );
                    Y = 85 + ( cellGrid[i][2] * ( 240 / gridSize ) ) + ( ( 240 / gridSize ) >> 1 );
                    break;
                case 2:
                    if( ( System.currentTimeMillis() & 256 ) != 0 )
                    {
                        if( !actionLatch )
                        {
                            T = 259;
                        }
                    }
                    P_X = 200 + ( cellGrid[i][1] * ( 240 / gridSize ) ) + ( ( 240 / gridSize ) >> 1 );
                    Y = 85 + ( cellGrid[i][2] * ( 240 / gridSize ) ) + ( ( 240 / gridSize ) >> 1 );
                    break;
                default:
                    // Any other state draws nothing for that icon.
                    continue;
            }
            sprites[9].draw( GameCanvas.screenGraphics, T, P_X , Y , 0, 0, 0 );
        }
    }

    /**
     * Counts taps in the top corners and returns true on the frame that sets a flag. Any key press
     * (lastKeyCode not -1) resets a count that is building.
     */
    private static boolean checkCheatTaps()
    {
        int lastKey = GameCanvas.lastKeyCode();
        // Five taps in the top-left 40 px square set cheatColor and pendingText. The count then
        // starts over.
        if( pointerInRect( 0, 0, 40, 40 ) )
        {
            cheatTapsA++;
            if( cheatTapsA == 5 )
            {
                cheatTapsA = 0;
                cheatColor = 0xffffff;
                cheatFlag = 0;
                pendingText = "CHEATER! All Achievements unlocked!";
                return true;
            }
        }
        else if( lastKey != -1 )
        {
            cheatTapsA = 0;
        }
        // The same corner also counts toward cheatUnlockedB, but only while stage is 6.
        if( pointerInRect( 0, 0, 40, 40 ) && stage == 6 )
        {
            cheatTapsB++;
            if( cheatTapsB == 5 )
            {
                cheatTapsB = 0;
                cheatUnlockedB = true;
                return true;
            }
        }
        else if( lastKey != -1 )
        {
            cheatTapsB = 0;
        }
        // At stage 6 a single tap in the top-right square sets cheatUnlockedC.
        if( pointerInRect( 600, 0, 40, 40 ) && stage == 6 )
        {
            cheatTapsC++;
            cheatTapsC = 0;
            cheatUnlockedC = true;
            return true;
        }
        else if( lastKey != -1 )
        {
            cheatTapsB = 0;
        }
        return false;
    }
}
