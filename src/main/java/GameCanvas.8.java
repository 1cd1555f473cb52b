/*
 * Restores saved game state into static fields and draws labels that embed inline icons on a MIDP
 * canvas. loadConfig reads one fixed-size record, checks it, and unpacks byte flags and big-endian
 * 32-bit integers into fields here and on Actor. If the record is invalid it resets the options
 * and calls saveGame. applyState then uses the restored stage, cleared and Actor.cameraLayout to
 * either pick sprite variants or reset the camera and mark learned entries. drawFormattedText
 * draws each `\[a|b|c]` icon tag in place, then draws the whole text once through expandGlyphTags.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, GameConstants
{
  public static int gameMode;
  private static boolean active;
  private static int[][] tables;
  private static int[] spriteIndex;
  private static int gameSubMode;
  private static boolean ready;
  private static Sprite font;
  private static Sprite camera;
  private static Sprite cursorSprite;
  private static Sprite bgSprite;
  private static int[] aboutMenu;
  /**
   * Raw bytes of the last record read; every field below is read from a fixed offset in this
   * 591-byte layout.
   */
  private static byte[] animData;
  private static boolean soundEnabled;
  private static boolean hasExtraFlag;
  private static Widget[] widgets;
  private static byte[] buffer;
  private static String message;
  private static int bonusCount;
  private static Element[] elements;
  private static int activeStep;
  static int activeAction;
  /**
   * Must already be allocated as 3 rows of at least 28 ints before loadConfig fills it from byte
   * 244 on.
   */
  static int[][] actionQueue;
  private static String charName;
  private static boolean bonusUnlocked;
  private static int loadMode;
  private static boolean autoPlay;
  private static boolean fullVersion;
  public static String errorLog;
  private static boolean dataError;
  private static boolean abortFlag;
  public static int bgColor;
  public static boolean altCameraMode;
  public static int anim_cameraY;
  public static int anim_cameraX;
  public static Sprite[] sprites2;
  private static int menuDepth;
  private static int[] equipFlags;
  private static boolean cleared;
  private static int currentRoom;
  private static int bonusLevel;
  public static boolean hasTimer;
  public static boolean isCountingDown;
  private static int seconds;
  private static int minutes;
  public static boolean unlimitedTime;
  public static boolean demoMode;
  private static int experience;
  private static int level;
  /**
   * Needs at least 17 slots, filled from bytes 23 to 90.
   */
  public static int[] bonusValues;
  private static int cameraY;
  public static int cameraX;
  public static int stage;
  public static int chapterOffset;
  private static boolean partialLoad;
  private static boolean altOption;
  private static boolean extraOption;
  private static int[] itemIds;
  private static boolean bonusOption;
  public static int[] npcActiveList;
  public static Graphics screenGraphics = null;
  private static Display display;

  //==============================================================================
  //======================================  Methods
  //==============================================================================
  
  private static void      loadConfig()
  {
    // load saved game
    try
    {
      // A null result, a length other than 591 or a first byte other than 21 sends control to the
      // reset branch below.
      animData = readRecord("HUHS");
  
      // check validity
      if(animData == null || animData.length != 591 || animData[0] != 21)
      {
        // Only the option fields are reset here; stage, camera and the other fields keep whatever
        // values they already had when saveGame is called.
        dataError = true;
        autoPlay  = false;
        abortFlag = true;
        soundEnabled = false;
        hasExtraFlag = false;
        demoMode = false;
        saveGame();

        return;
      }
  
      loadMode = animData[1];
  
      soundEnabled = (animData[2] == 1);
  
      try
      {
        // A failure in Widget.configure is appended to errorLog and loading goes on, so a bad byte
        // 3 does not stop the rest.
        Widget.configure(animData[3]);
      }
      catch (Exception e)
      {
        errorLog += " " + e;
      }
      
      hasExtraFlag = (animData[4] == 1);
  
      loadMode = (int)(aboutMenu[0]);
      autoPlay = (animData[6] == 1);
      demoMode = (animData[7] == 1);
  
      // Without fullVersion, a few fields are restored only when partialLoad is set, and the
      // method returns early either way.
      if(!fullVersion)
      {
        if(partialLoad)
        {
          Actor.cameraLayout = animData[220];
          stage            = animData[8];
          bonusLevel      = animData[173];
          bonusCount     = animData[174];
          bonusUnlocked  = (animData[172] == 1);
          // The name takes bytes 585 to 590, the last six of the record, and is decoded with the
          // platform default charset.
          byte[] charBytes = new byte[6];
          for(int cb1 = 0; cb1 < charBytes.length; ++cb1)
            charBytes[cb1] = animData[585 + cb1];
          charName = new String(charBytes);
        }
        return;
      }
  
      stage            = animData[8];
      bonusLevel      = animData[173];
      chapterOffset     = animData[13];
      level       = animData[17];
      currentRoom    = animData[18];
      extraOption      = (animData[14] == 1);
      altOption    = (animData[15] == 1);
      cleared      = (animData[16] == 1);
      bonusCount     = animData[174];
      menuDepth = animData[584];
      bonusUnlocked  = (animData[172] == 1);
      bonusOption        = (animData[175] == 1);
      // Four bytes form one big-endian int, each masked with 0xFF so a negative byte does not
      // sign-extend into the higher bits: bytes 00 00 01 F4 give 500, and FF FF FF FF gives -1.
      cameraX            = ((animData[9] & 0xFF) << 24) | ((animData[10] & 0xFF) << 16) | ((animData[11] & 0xFF) << 8) | (animData[12] & 0xFF);
      bgColor = ((animData[216] & 0xFF) << 24) | ((animData[217] & 0xFF) << 16) | ((animData[218] & 0xFF) << 8) | (animData[219] & 0xFF);
      
      cameraY            = ((animData[150] & 0xFF) << 24) | ((animData[151] & 0xFF) << 16) | ((animData[152] & 0xFF) << 8) | (animData[153] & 0xFF);
      experience         = ((animData[19] & 0xFF) << 24) | ((animData[20] & 0xFF) << 16) | ((animData[21] & 0xFF) << 8) | (animData[22] & 0xFF);
      seconds            = ((animData[154] & 0xFF) << 24) | ((animData[155] & 0xFF) << 16) | ((animData[156] & 0xFF) << 8) | (animData[157] & 0xFF);
      
      // Guarded because widgets may not exist yet. A seconds value above 1000 selects animation
      // 67, from 1 to 1000 selects 68, and zero or a negative value leaves slot 23 unchanged.
      if(widgets != null && widgets[23] != null)
      {
        if(seconds > 1000)
          widgets[23].setAnimation(67, -1);
        else if(seconds > 0)
          widgets[23].setAnimation(68, -1);
      }
      
      minutes            = ((animData[158] & 0xFF) << 24) | ((animData[159] & 0xFF) << 16) | ((animData[160] & 0xFF) << 8) | (animData[161] & 0xFF);
      unlimitedTime      = (animData[162] == 1);
      altCameraMode      = (animData[163] == 1);
      anim_cameraY       = ((animData[164] & 0xFF) << 24) | ((animData[165] & 0xFF) << 16) | ((animData[166] & 0xFF) << 8) | (animData[167] & 0xFF);
      anim_cameraX      = ((animData[168] & 0xFF) << 24) | ((animData[169] & 0xFF) << 16) | ((animData[170] & 0xFF) << 8) | (animData[171] & 0xFF);

      // The timer flags are only switched on here, never off, so a zero value keeps whatever they
      // held before.
      if(seconds > 0)
      {
        hasTimer = true;
        isCountingDown  = true;
      }
      
      Actor.bannerId = animData[221];

      Actor.cameraLayout = animData[220];

      // cellSize and cellState both receive the same restored value.
      Actor.cellSize = Actor.cellState = ((animData[222] & 0xFF) << 24) | ((animData[223] & 0xFF) << 16) | ((animData[224] & 0xFF) << 8) | (animData[225] & 0xFF);

      Actor.packedData  = ((animData[234] & 0xFF) << 24) | ((animData[235] & 0xFF) << 16) | ((animData[236] & 0xFF) << 8) | (animData[237] & 0xFF);

      Actor.experienceCap  = ((animData[238] & 0xFF) << 24) | ((animData[239] & 0xFF) << 16) | ((animData[240] & 0xFF) << 8) | (animData[241] & 0xFF);

      Actor.backgroundImageId = ((animData[580] & 0xFF) << 24) | ((animData[581] & 0xFF) << 16) | ((animData[582] & 0xFF) << 8) | (animData[583] & 0xFF);

      // 6-byte name
      byte[] charBytes = new byte[6];
      for(int cb = 0; cb < charBytes.length; ++cb)
        charBytes[cb] = animData[585 + cb];
      charName = new String(charBytes);

      // The per-play tables below are restored only when gameMode is 4 and gameSubMode is 1.
      if(gameMode != 4 || gameSubMode != 1)
        return;

      Actor.setFlag(((animData[226] & 0xFF) << 24) | ((animData[227] & 0xFF) << 16) | ((animData[228] & 0xFF) << 8) | (animData[229] & 0xFF), true);
      Actor.setFlag(((animData[230] & 0xFF) << 24) | ((animData[231] & 0xFF) << 16) | ((animData[232] & 0xFF) << 8) | (animData[233] & 0xFF), false);
            
      for(int sIdx = 0; sIdx < 17; ++sIdx)
        bonusValues[sIdx] = ((animData[23 + sIdx*4] & 0xFF) << 24) |
                          ((animData[23 + sIdx*4+1] & 0xFF) << 16) |
                          ((animData[23 + sIdx*4+2] & 0xFF) << 8) |
                           (animData[23 + sIdx*4+3] & 0xFF);
      
      activeAction    = animData[242];
      activeStep   = animData[243];
      // The offset is 244 + row*112 + col*4, where 112 is 28 ints of 4 bytes. Row 2, column 27
      // starts at 576 and ends at 579, just before the background id at 580.
      for(int xpt = 0; xpt < 3; ++xpt)
        for(int xpIdx = 0; xpIdx < 28; ++xpIdx)
          actionQueue[xpt][xpIdx] =
             ((animData[244 + xpt*112 + (xpIdx<<2)]   & 0xFF) << 24) |
             ((animData[244 + xpt*112 + (xpIdx<<2)+1] & 0xFF) << 16) |
             ((animData[244 + xpt*112 + (xpIdx<<2)+2] & 0xFF) << 8) |
              (animData[244 + xpt*112 + (xpIdx<<2)+3] & 0xFF);
      
      // Six ints at bytes 106 to 129.
      for(int form = 0; form < 6; ++form)
      {
        equipFlags[form] =
            ((animData[106 + (form << 2)]   & 0xFF) << 24) |
            ((animData[106 + (form << 2)+1] & 0xFF) << 16) |
            ((animData[106 + (form << 2)+2] & 0xFF) << 8) |
             (animData[106 + (form << 2)+3] & 0xFF);
      }
      
      // Five ints at bytes 130 to 149, ending just before cameraY at 150.
      for(int pty = 0; pty < 5; ++pty)
        npcActiveList[pty] =
           ((animData[130 + (pty << 2)]   & 0xFF) << 24) |
           ((animData[130 + (pty << 2)+1] & 0xFF) << 16) |
           ((animData[130 + (pty << 2)+2] & 0xFF) << 8) |
            (animData[130 + (pty << 2)+3] & 0xFF);
      
      // A new array is made on each load. Ten ints come from bytes 176 to 215, and -1 in the first
      // slot means no items, so the array is set to null.
      itemIds = new int[10];
      for(int itm = 0; itm < 10; ++itm)
        itemIds[itm] = 
          ((animData[176 + (itm << 2)]   & 0xFF) << 24) |
          ((animData[176 + (itm << 2)+1] & 0xFF) << 16) |
          ((animData[176 + (itm << 2)+2] & 0xFF) << 8) |
           (animData[176 + (itm << 2)+3] & 0xFF);
      if(itemIds[0] == -1)
        itemIds = null;
    }
    catch (Exception e)
    {
      // Any exception, including one from a target array that is too short, leaves the fields as
      // far as they were updated and is appended to errorLog.
      errorLog += " " + e;
    }
  }
  
  // apply settings to each stage

  private static void      applyState(boolean advanceCalled, boolean xpGained)
  {
    // Stage 11 maps to index 0, stage 12 to 1 and stage 17 to 6; stages below 11 give a negative
    // index.
    int stateIdx = stage - 11;

    // only select the sprite variants for the stage
    if(advanceCalled)
    {
      // With advanceCalled set, only the four sprite variants change and xpGained is ignored.
      // Every index not listed, including negative ones, uses variant 0.
      if(stateIdx == 0)
      {
        font.setVariant(12);
        cursorSprite.setVariant(1);
        camera.setVariant(11);
        bgSprite.setVariant(1);
      }
      else if(stateIdx == 1)
      {
        font.setVariant(0);
        cursorSprite.setVariant(0);
        camera.setVariant(0);
        bgSprite.setVariant(0);
      }
      else if(stateIdx == 6)
      {
        font.setVariant(49);
        cursorSprite.setVariant(0);
        camera.setVariant(47);
        bgSprite.setVariant(0);
      }
      else
      {
        font.setVariant(0);
        cursorSprite.setVariant(0);
        camera.setVariant(0);
        bgSprite.setVariant(0);
      }
      
      return;
    }
    
    // The banner is twice the index, so stage 14 (index 3) gives banner 6.
    cameraX = 0;
    cameraY = 0;
    bgColor = 0;
    Actor.bannerId = stateIdx << 1;
    Actor.cellState = 0;
    Actor.cellSize = 0;

    // Without xpGained the method stops here and both cell fields stay 0.
    if(!xpGained)
      return;

    // Banner 6 reads cinematicFrameCount[5]. Banner 0 and the negative banners of stages below 11
    // keep the cells at 0.
    if(Actor.bannerId > 0)
    {
      Actor.cellSize  = Actor.cinematicFrameCount[Actor.bannerId - 1];
      Actor.cellState = Actor.cinematicFrameCount[Actor.bannerId - 1];
    }
    
    Actor.setSound(0);
    
    // Setting cleared gives index 0 the base set as well.
    if(stateIdx > 0 || cleared)
    {
      markLearned(8);

      markLearned(1);
      markLearned(5);
      markLearned(6);
      markLearned(9);
      markLearned(10);
      markLearned(11);
    }

    if(stateIdx > 0)
    {
      markLearned(4);

      markLearned(2);
      
      // cameraLayout chooses between the pair 3 and 0 and the pair 12 and 7.
      if(Actor.cameraLayout == 0)
      {
        markLearned(3);
        markLearned(0);
      }
      else
      {
        markLearned(12);
        markLearned(7);
      }
    }
    
    // Stage 13 with layout 0 ends with 8, 1, 5, 6, 9, 10, 11, 4, 2, 3, 0 and 12 marked. For index
    // 6 and above only one of 3 or 12 is marked.
    if((stateIdx > 1 && stateIdx < 6) || (stateIdx == 1 && cleared))
    {
      if(Actor.cameraLayout == 0)
        markLearned(12);
      else
        markLearned(3);
    }
  }
  
  /**
   * The fourth and fifth arguments serve as the x and y anchor of the text. A label without tags,
   * or a font that reports no placeholder glyph, falls through to a plain drawText.
   */
  private static void      drawFormattedText(int spriteFileHandle, int frameNum, String inLabel, int labelLineCount, int labelCharsPerLine, int justifyMode)
  {    
    sprites2[spriteFileHandle].setFrame(frameNum);

    int tagIndex = inLabel != null ? inLabel.indexOf("\\[") : -1;
    // The placeholder glyph count is shifted left by 8 so it shares a scale with the icon size
    // used later.
    int tagTotal = sprites2[spriteFileHandle].getTagCount('\uFFFD') << 8;
    if(tagIndex == -1 || tagTotal <= 0)
    {
      sprites2[spriteFileHandle].drawText(screenGraphics, inLabel, labelLineCount, labelCharsPerLine, justifyMode);
      return;
    }
    
    Sprite s = sprites2[spriteFileHandle];
    Graphics g = screenGraphics;
    String label = inLabel;
    int x = labelLineCount;
    int y = labelCharsPerLine;
    if(label == null || label.equals(""))
      return;
    int barCharCount = s.getTagCount('\uFFFD');
    int barTotal = barCharCount << 8;
    if(label.indexOf("\\[") == -1 || barTotal <= 0)
    {
      s.drawText(g, label, x, y, justifyMode);
      return;
    }
    int lineStart = 0;
    // The line height includes the line spacing, and labelY moves down by this amount for each
    // line.
    int spacing = s.getLineSpacing();
    int lh = s.getHeight() + spacing;
    boolean savedFlag;
    // The font's wrapFlag is saved here and restored at the end, so the `\^` toggles made per line
    // do not carry over into later drawing.
    boolean flg = savedFlag = s.wrapFlag;
    showText(s, label);

    int labelX = x;
    int labelY = y;

    // The mask 0x2b covers bits 1, 2, 8 and 32. Bit 8 wins over bit 1 horizontally and bit 32 over
    // bit 2 vertically, so mode 1 with a frameWidth of 40 moves x left by 20.
    if((justifyMode & 0x2b) != 0)
    {
      if((justifyMode & 8) != 0)
        labelX = x - Sprite.frameWidth;
      else if((justifyMode & 1) != 0)
        labelX = x - (Sprite.frameWidth >> 1);

      if((justifyMode & 32) != 0)
        labelY = y - Sprite.frameHeight;
      else if((justifyMode & 2) != 0)
        labelY = y - (Sprite.frameHeight >> 1);
    }

    // Lines are split on '\n', and a label with no newline is treated as one line.
    int lineEnd = label.indexOf('\n');

    if(lineEnd == -1)
      lineEnd = label.length();

    while(lineEnd != -1)
    {
      String subLabel = label.substring(lineStart, lineEnd);
      int cIndex = subLabel.indexOf("\\[");
      s.wrapFlag = flg;
      // "\^" toggles the flag for the following lines
      for(int cCopy = 0; cCopy < subLabel.length(); ++cCopy)
      {
        char c = subLabel.charAt(cCopy);
        // The character after a backslash is consumed with it, so each escape pair is checked only
        // once. The new flg value applies from the next line on, because wrapFlag was set before
        // this scan.
        if(c == '\\')
        {
          ++cCopy;
          if(subLabel.charAt(cCopy) == '^')
            flg = !flg;
        }
      }

      // icon tags have the form \[sprite|unused|frame]
      while(cIndex != -1)
      {
        // The tag's middle number is parsed but its value is not used.
        int spriteId = subLabel.indexOf('|', cIndex + 2);
        int animId   = subLabel.indexOf('|', spriteId + 1);
        int closeIdx = subLabel.indexOf(']', animId + 1);

        int spHlp = Integer.parseInt(subLabel.substring(cIndex + 2, spriteId));
        Integer.parseInt(subLabel.substring(spriteId + 1, animId));
        int frameId = Integer.parseInt(subLabel.substring(animId + 1, closeIdx));

        // The first number is looked up in spriteIndex to find the sprite handle, and the third is
        // resolved with findFrame.
        int iconFrame = sprites2[spriteIndex[spHlp]].findFrame(frameId, 0);
        int iconWidth = sprites2[spriteIndex[spHlp]].frameSize(iconFrame) << 8;
        // Both the icon size and barTotal carry the same shift of 8, so the scale cancels in the
        // ratio that gives the number of placeholder glyphs.
        int halfChars = fixedToInt(fixedDivide(iconWidth, barTotal));
        s.setLabel(subLabel.substring(0, cIndex), null);
        // The icon is centred half its width to the right of labelX + Sprite.frameWidth and
        // lowered by half the line spacing.
        sprites2[spriteIndex[spHlp]].draw(g, iconFrame, labelX + Sprite.frameWidth + fixedToInt(iconWidth >> 1), labelY + (spacing >> 1), 0, 0, 0);

        // replace the tag by placeholder glyphs covering the icon's width
        for(int i = 0; i < halfChars; ++i)
        {
          // The first pass replaces the whole tag with one placeholder. Setting closeIdx to cIndex
          // - 1 makes each later pass insert one more placeholder without removing text, so a
          // ratio of 3 leaves three placeholders.
          subLabel = subLabel.substring(0, cIndex + i) + '\uFFFD' + subLabel.substring(closeIdx + 1 + i);
          closeIdx = cIndex - 1;
        }
        cIndex = subLabel.indexOf("\\[");
      }

      // For "ab", lineEnd is 2, so lineStart becomes 3. The lookup then fails and lineStart - 1
      // equals the length, so lineEnd stays -1 and the loop ends.
      lineStart = lineEnd + 1;
      if((lineEnd = label.indexOf('\n', lineStart)) == -1 && lineStart - 1 != label.length())
        lineEnd = label.length();

      labelY += lh;
    }
    s.wrapFlag = savedFlag;

    // The modified line copies are thrown away. The visible text is drawn once from
    // expandGlyphTags applied to the original label, over the icons already drawn.
    String expandedLabel = expandGlyphTags(s, label);
    s.drawText(g, expandedLabel, x, y, justifyMode);
  }
}
