/**
 * Draws a results screen in steps and builds random actor copies to show on it. drawResults
 * switches on phase2, which other code advances: phases 0 and 7 paint the background with
 * fadeAlpha as its alpha, 1 and 6 paint it solid, and phases 2 to 5 reveal the stats one at a
 * time. The newest stat line is drawn at bannerX2 and earlier lines are fixed at x 320. Every
 * phase then updates the player sprite's animation from its animFrame and params[1]. loadEntries
 * counts the eligible actors in chain 1, then fills 20 slots with copies made by Actor.create from
 * one shared template.
 */
public final class GameScreen extends GameCanvas implements ColorMasks {
    static int frameCount;
    private static int lastTick;
    private static int elapsedTime;
    private static int phase2;
    /**
     * Shifted into the top byte of the fill colour, so it acts as the background's alpha in phases
     * 0 and 7.
     */
    private static int fadeAlpha;
    private static int playerX;
    private static int playerY;
    /**
     * X position of the stat line being revealed; the blinking prompt appears only once this
     * reaches 320 or less.
     */
    private static int bannerX2;
    private static int hitCount;
    private static int attempts;
    private static int bestStreak;
    private static int averageScore;
    private static Actor[] entries;
    static Actor player;
    /**
     * Picks the decimal separator for the score: 0, 7 and 8 use a dot, every other value uses a
     * comma.
     */
    private static int bankId;
    /**
     * While true, the blinking prompt in phase 5 is hidden.
     */
    private static boolean actionLatch;
	
	private static void drawResults() {
        // The score is read in thousandths and only one fractional digit is kept; for example
        // 12345 gives dollars 12 and cents 345 / 100 = 3, shown as "12.3".
        int totalCents = averageScore;
        int dollars = totalCents / 1000;
        int cents = (totalCents % 1000) / 100;
        switch(phase2) {
            case 0: // translucent background fading in
                int bgColor = 0x34598b | (fadeAlpha << 24);
                setFillColor(bgColor);
                fillAlphaRect(graphics,0,0, 640,360);
                // Phases 0, 6, 7 and 8 keep the player at playerY, while phases 1 to 5 move it 40
                // pixels lower.
                player.sprite.x = playerX;
                player.sprite.y = playerY;
                break;

            case 1: // solid background
                int grey = 0x34598b;
                graphics.setColor(grey);
                fillRect(graphics,0,0, 640,360);
                player.sprite.x = playerX;
                player.sprite.y = playerY + 40;
                break;

            case 2: // first stat
            	grey = 0x34598b;
                graphics.setColor(grey);
                fillRect(graphics,0,0, 640,360);
                player.sprite.x = playerX;
                player.sprite.y = playerY + 40;
                // In this phase the first stat slides in at bannerX2; phases 3 to 5 redraw it
                // fixed at 320.
                drawMarkupText(3, 0, getText(976).toUpperCase(),bannerX2,40, 3);
                drawMarkupText(3, 1, hitCount+"",bannerX2,70, 3);
                break;

            case 3: // second stat
            	grey = 0x34598b;
                graphics.setColor(grey);
                fillRect(graphics,0,0, 640,360);
                drawMarkupText(3, 0, getText(976).toUpperCase(),320,40, 3);
                drawMarkupText(3, 1, hitCount+"",320,70, 3);
                // Each later phase repeats the lines already revealed at 320 and places only its
                // new line at bannerX2.
                drawMarkupText(3, 0, getText(977).toUpperCase(),bannerX2,110, 3);
                drawMarkupText(3, 1, attempts+"", bannerX2, 140, 3);
                player.sprite.x = playerX;
                player.sprite.y = playerY + 40;
                break;

            case 4: // third stat
            	grey = 0x34598b;
                graphics.setColor(grey);
                fillRect(graphics,0,0, 640,360);
                player.sprite.x = playerX;
                player.sprite.y = playerY + 40;
                drawMarkupText(3, 0, getText(976).toUpperCase(),320,40, 3);
                drawMarkupText(3, 1, hitCount+"",320,70, 3);
                drawMarkupText(3, 0, getText(977).toUpperCase(),320,110, 3);
                drawMarkupText(3, 1, attempts+"",320,140, 3);
                drawMarkupText(3, 0, getText(978).toUpperCase(),bannerX2,190, 3);
                
                String dollarString;
                // Decimal separator depends on the selected language.
                if (bankId == 0 || bankId == 7 || bankId == 8) {
                    dollarString = dollars + "." + cents;
                } else {
                    dollarString = dollars + "," + cents;
                }
                dollarString += " " + getText(980);
                drawMarkupText(3, 1, dollarString.toUpperCase(),bannerX2,220, 3);
                break;
            
            case 5:  // all stats, with blinking prompt
            	grey = 0x34598b;
                graphics.setColor(grey);
                fillRect(graphics,0,0, 640,360);
                drawMarkupText(3, 0, getText(976).toUpperCase(),320,40, 3);
                drawMarkupText(3, 1, hitCount+"",320,70, 3);
                drawMarkupText(3, 0, getText(977).toUpperCase(),320,110, 3);
                drawMarkupText(3, 1, attempts+"",320,140, 3);
                drawMarkupText(3, 0, getText(978).toUpperCase(),320,190, 3);
                
                // Decimal separator depends on the selected language.
                if (bankId == 0 || bankId == 7 || bankId == 8) {
                    dollarString = dollars + "." + cents;
                } else {
                    dollarString = dollars + "," + cents;
                }
                dollarString += " " + getText(980);
                drawMarkupText(3, 1, dollarString.toUpperCase(),320,220, 3);
                drawMarkupText(3, 0, getText(979).toUpperCase(),bannerX2,280, 3);
                drawMarkupText(3, 1, bestStreak+"",bannerX2,310, 3);
                player.sprite.x = playerX;
                player.sprite.y = playerY + 40;
                if(bannerX2 <= 320){
                    // Bit 256 of the clock flips every 256 ms, so the prompt is shown for 256 ms
                    // and then hidden for 256 ms.
                    if ((System.currentTimeMillis() & 256) != 0 && actionLatch==false){
                        drawMarkupText(3, 0, getText(38).toUpperCase(),320,355, 33);
                    }
                }
                break;
                
            case 6:
            	grey = 0x34598b;
                graphics.setColor(grey);
                fillRect(graphics,0,0, 640,360);
                player.sprite.x = playerX;
                player.sprite.y = playerY;
                break;
            case 7:
                bgColor = 0x34598b | (fadeAlpha << 24);
                setFillColor(bgColor);
                fillAlphaRect(graphics,0,0, 640,360);
                player.sprite.x = playerX;
                player.sprite.y = playerY;
                break;
            // Paints no background at all and only positions the player.
            case 8:
                player.sprite.x = playerX;
                player.sprite.y = playerY;
                break;
        }
        // Runs after every phase, including phase values the switch does not list, so the player
        // sprite keeps animating.
        player.sprite.sprite2.setAnimation(Actor.remapGroup(player.animFrame, player.params[1]));
        player.sprite.sprite2.setVariant(player.params[1]);
        player.sprite.update();
    }
    
    private static void loadEntries(){ // picks random actors to copy onto the results screen
    
        int dealerPos = 0; // number of eligible actors
        // Template handed to Actor.create; entries 4, 6, 9 and 11 are overwritten for each copy
        // and the rest stay the same for all 20.
        int[] cardEntry = new int[26];
        cardEntry[0] = 4;
        cardEntry[1] = -100;
        cardEntry[2] = 0;
        cardEntry[3] = 0;
        cardEntry[7] = cardEntry[12] = 9002;
        cardEntry[19] = cardEntry[14] = cardEntry[15] = -1;
        cardEntry[16] = 0;
        cardEntry[17] = -1;
        cardEntry[18] = 0;

        // A slot is filled only when the walk below reaches the chosen eligible actor; if none is
        // eligible, all 20 slots stay null.
        entries = new Actor[20];
	    int i = 0;

        Actor ptr_2 = Actor.actorChainPtr[1];
        // count the eligible actors in the list
        while(ptr_2 != null){
            // Eligible means type 4 with animFrame 2 or 3. Difficulty 0 drops frame 3 with
            // params[1] 12 or 0, and difficulty 1 drops frame 2 with params[1] 11 or 0.
            if (ptr_2.type == 4 && (ptr_2.animFrame == 3 || ptr_2.animFrame == 2)) {
            if (Actor.difficulty == 0 && ptr_2.animFrame == 3 && (ptr_2.params[1] == 12 || ptr_2.params[1] == 0)){
                    // skipped, not counted
                } else if (Actor.difficulty == 1 && ptr_2.animFrame == 2 && (ptr_2.params[1] == 11 || ptr_2.params[1] == 0)){
                    // skipped, not counted
                } else {dealerPos++;}
            }
            ptr_2 = ptr_2.nextActor; // go to the next link of the list
        }

        for(i = 0; i < 20; i++){
            // Picks are independent, so the same actor can be copied into several slots.
            int id = random(0,dealerPos); // index of the eligible actor to copy
            int ptr_3 = 0;
            ptr_2 = Actor.actorChainPtr[1];
        
           while(ptr_2 != null){
                // These filters must match the counting loop exactly, or ptr_3 would number actors
                // differently from dealerPos and the wrong actor would be picked.
                if (ptr_2.type != 4 || (ptr_2.animFrame != 3 && ptr_2.animFrame != 2)) {
                    ptr_2 = ptr_2.nextActor;
                    continue;
                }

                if (Actor.difficulty == 0 && ptr_2.animFrame == 3 && (ptr_2.params[1] == 12 || ptr_2.params[1] == 0)){
                    ptr_2 = ptr_2.nextActor;
                    continue;
                } else if (Actor.difficulty == 1 && ptr_2.animFrame == 2 && (ptr_2.params[1] == 11 || ptr_2.params[1] == 0)){
                    ptr_2 = ptr_2.nextActor;
                    continue;
                }

                // ptr_3 counts only eligible actors passed so far. If id is never matched, the
                // walk ends at null and entries[i] stays null.
                if (ptr_3 != id){
                    ptr_2 = ptr_2.nextActor;
                    ptr_3++;                    
                } else { 
                    // copy the chosen actor's look into a new actor
                    cardEntry[4] = ptr_2.animFrame;
                    cardEntry[9] = ptr_2.animFrame;
                    cardEntry[6] = ptr_2.params[1];
                    cardEntry[11] = ptr_2.params[1];
                    entries[i] = Actor.create(1,cardEntry);
                    entries[i].updateState();
                    // Set after updateState runs, so params[19] ends at 100 whatever updateState
                    // left there.
                    entries[i].params[19] = 100;
                    break;
                }
            }
        }
    }
}
