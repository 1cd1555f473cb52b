/**
 * Runs a game's scripted scenes and the HUD, all through static GameState fields. loadScript
 * parses a grouped byte blob into parallel per-entry arrays; initEntry and releaseEntry bind and
 * unbind single entries; runScript executes encoded commands from scriptBytes while waitCount
 * counts down, with a packed call stack for jumps. setPhase picks the layout for a phase number;
 * updatePhase then advances selection, caption, bubble, hint and scroll animations each frame, and
 * renderPhase draws the matching bars, panels and text. buildCollisionMap fills a tile grid once,
 * after which per-actor block and footprint bits are set and cleared in it. Order matters:
 * initSlots and initEffects must have allocated hudSlots and dialogItems before phase 2 updates,
 * and loadScript must run before initEntry or findMaxParam.
 */
public final class ScriptRunner2 extends GameState
{

	/**
	 * For each of the three HUD slots whose column 0 is positive, resolves up to five target
	 * records into screen points, written as x,y pairs into columns 18 to 27. A slot whose column
	 * 0 is -1, as initSlots leaves it, is skipped entirely.
	 */
	static void updateHudSlots()
	{
		for (int i = 0; i < 3; i++)
		{
			if (GameState.hudSlots[i][0] > 0)
			{
				for (int n = 0; n < 5; n++)
				{
					// Record n starts at column 2 for n = 0 and at 6 + 3(n - 1) otherwise, so
					// records sit at 2, 6, 9, 12 and 15; each holds x, y and a mode, and n = 4
					// reaches column 17, just below the output area.
					int base = 2;
					if (n > 0)
					{
						base = 6 + ((n - 1) * 3);
					}
					if (GameState.hudSlots[i][base] > 0)
					{
						// A record whose mode equals the current mode already holds usable
						// coordinates and is copied straight to its output pair.
						if ((int)GameState.hudSlots[i][base + 2] == GameState.currentMode)
						{
							GameState.hudSlots[i][18 + (n << 1)] = GameState.hudSlots[i][base];
							GameState.hudSlots[i][18 + (n << 1) + 1] = GameState.hudSlots[i][base + 1];
						}
						else
						{
							int a = 0;
							int b = 0;
							int c = 0;
							Actor arr = Actor.actorList[1];
							while (arr != null)
							{
								if (arr.type == 56)
								{
									if (arr.data[8] == 1)
									{
										if (arr.data[3] == (int)GameState.hudSlots[i][base + 2] || ((int)GameState.hudSlots[i][base + 2] == 2 && arr.data[3] == 1))
										{
											a = arr.id;
										}
										else
										{
											if (arr.data[3] == 5)
											{
												c = arr.id;
											}
											else
											{
												b = arr.id;
											}
										}
									}
								}
								arr = arr.next;
							}
							// Preference order is a, then c, then b; when no candidate exists the
							// output pair keeps its previous value.
							if (a == 0)
							{
								a = c;
							}
							if (a == 0)
							{
								a = b;
							}
							if (a != 0)
							{
								// The point is the actor's centre: integer position plus half of
								// data[1] across and half of data[2] down. Example: position
								// 100,40 with data[1] = 40 and data[2] = 30 gives 120,55; in modes
								// 5 and 8 the full data[2] is added again, giving 120,85.
								Actor targ = Actor.findById(a);
								int offset = 0;
								if (GameState.currentMode == 5 || GameState.currentMode == 8)
								{
									offset = targ.data[2];
								}
								GameState.hudSlots[i][18 + (n << 1)] = ResourceLoader.fixedToInt(targ.posX) + (targ.data[1] >> 1);
								GameState.hudSlots[i][18 + (n << 1) + 1] = offset + ResourceLoader.fixedToInt(targ.posY) + (targ.data[2] >> 1);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Allocates the 3x28 HUD table only on first use, then marks every slot empty with -1 in
	 * column 0 so updateHudSlots ignores it. activeEntry -1 keeps the hint code in updatePhase and
	 * renderPhase, which require activeEntry >= 0, from indexing the table.
	 */
	public static void initSlots()
	{
		if (GameState.hudSlots == null)
		{
			GameState.hudSlots = new int[3][28];
		}
		for (int i = 0; i < 3; i++)
		{
			GameState.hudSlots[i][0] = -1;
		}
		GameState.hudCount = 0;
		GameState.activeEntry = -1;
	}

	/**
	 * Layout: byte 0 is the unsigned group count; each group has a 16-bit little-endian id and a
	 * size byte; then each entry has a type byte, a flags byte, two more bytes for types 2 and 3,
	 * a 16-bit record count, and per record two bytes, a command-count byte and commands with
	 * fixed operand lengths. Only offsets are kept; the blob itself is stored in scriptData for
	 * initEntry and findMaxParam.
	 */
	static void loadScript(byte[] data)
	{
		GameState.totalEntries = 0;
		GameState.groupCount = (data[0] & 0xFF);
		GameState.groupIds = new short[GameState.groupCount];
		GameState.groupSizes = new byte[GameState.groupCount];
		// Positions are held in a short, as are entryOffsets, so every offset in the blob must fit
		// below 32768.
		short pos = 1;
		for (int i = 0; i < GameState.groupCount; i++)
		{
			// Low byte first: bytes 0x34, 0x12 give group id 0x1234.
			GameState.groupIds[i] = (short)((data[pos + 1] & 0xFF) << 8 | data[pos] & 0xFF);
			pos += 2;
			// The size byte is signed; totalEntries is the sum of all group sizes and fixes the
			// length of every per-entry array below.
			GameState.groupSizes[i] = data[pos++];
			GameState.totalEntries += GameState.groupSizes[i];
		}
		// One extra slot holds the end offset of the last entry, so entry i always spans
		// entryOffsets[i] up to entryOffsets[i + 1].
		GameState.entryOffsets = new short[GameState.totalEntries + 1];
		GameState.entryActive = new boolean[GameState.totalEntries];
		GameState.entryLink = new int[GameState.totalEntries];
		GameState.entryType = new byte[GameState.totalEntries];
		GameState.entryFlags = new byte[GameState.totalEntries];
		GameState.entryLink2 = new int[GameState.totalEntries];
		GameState.entryParamPos = new int[GameState.totalEntries];
		GameState.entryEnd = new int[GameState.totalEntries];
		GameState.entryCounter = new int[GameState.totalEntries];
		GameState.entryCounter2 = new int[GameState.totalEntries];
		GameState.entryActor = new Actor[GameState.totalEntries];
		GameState.entryActor2 = new Actor[GameState.totalEntries];
		GameState.scriptData = data;
		int n = 0;
		for (int j = 0; j < GameState.groupCount; j++)
		{
			for (int i2 = 0; i2 < GameState.groupSizes[j]; i2++)
			{
				GameState.entryOffsets[n] = pos;
				byte type = data[pos];
				GameState.entryType[n] = type;
				GameState.entryFlags[n] = data[pos + 1];
				pos += 2;
				// Types 2 and 3 carry a 16-bit field here; initEntry reads it as an actor id for
				// type 2.
				if (type == 2 || type == 3)
				{
					pos += 2;
				}
				short count = (short)((data[pos + 1] & 0xFF) << 8 | data[pos] & 0xFF);
				pos += 2;
				for (int i3 = 0; i3 < count; i3++)
				{
					// Two header bytes of each record are stepped over; only the command count
					// after them matters for finding the next entry.
					pos += 2;
					byte cmdCount = data[pos++];
					// skip the operand bytes of each command
					for (int k = 0; k < cmdCount; k++)
					{
						byte cmd = data[pos++];
						// Every operand length here must match the blob's writer; an opcode
						// missing from the table consumes only its opcode byte, and any mismatch
						// shifts the offsets of all later entries.
						switch (cmd)
						{
							case 11:
							pos += 4;
							break;
							
							case 12:
							pos += 4;
							break;
							
							case 13:
							pos += 5;
							break;
							
							case 21:
							pos += 4;
							break;
							
							case 22:
							pos++;
							break;
							
							case 23:
							pos += 4;
							break;
							
							case 24:
							pos += 4;
							break;
							
							case 31:
							pos += 4;
							break;
							
							case 32:
							pos += 2;
							break;
							
							case 34:
							pos += 4;
							break;
							
							case 35:
							pos += 6;
							break;
							
							case 36:
							pos += 8;
							break;
							
							case 37:
							pos += 2;
							break;
							
							case 38:
							pos += 4;
							break;
							
							case 39:
							pos += 6;
							break;
							
							case 41:
							pos += 4;
							break;
							
							case 42:
							pos++;
							break;
							
							case 43:
							pos += 4;
							break;
							
							case 44:
							pos += 4;
							break;
							
							case 50:
							pos += 4;
							break;
							
							case 60:
							pos += 6;
							break;
							
							case 61:
							pos += 6;
							break;
							
							case 62:
							pos += 2;
							break;
							
							case 63:
							pos += 8;
							break;
							
							case 64:
							pos += 2;
							break;
							
							case 65:
							pos += 6;
							break;
							
							case 66:
							pos += 6;
							break;
						}
					}
				}
				n++;
			}
		}
		// The closing sentinel is the position just past the last entry's final command.
		GameState.entryOffsets[GameState.totalEntries] = pos;
	}

	/**
	 * Makes an entry active from a clean state: releaseEntry first drops any actor bound earlier,
	 * then links are set to -1, counters to 0 and entryEnd to the next entry's start offset.
	 * Requires loadScript to have filled the entry arrays.
	 */
	static void initEntry(int entry, boolean loop)
	{
		releaseEntry(entry);
		GameState.entryActive[entry] = true;
		GameState.entryLink[entry] = -1;
		GameState.entryLink2[entry] = -1;
		GameState.entryEnd[entry] = GameState.entryOffsets[entry + 1];
		GameState.entryCounter[entry] = 0;
		GameState.entryCounter2[entry] = 0;
		// Skips the type and flags bytes to reach the type-specific field or the record count.
		int pos = GameState.entryOffsets[entry] + 2;
		switch (GameState.entryType[entry])
		{
			case 1:
				// Type 1 adds a new actor with id -1 to GameState.actorList and binds nothing to
				// the entry.
				Actor a = new Actor();
				a.id = -1;
				GameState.actorList.add(a);
				break;
			
			case 2:
				// Type 2 names an actor by 16-bit id; if found it is bound to the entry, and a
				// type-4 actor also has its block bit cleared in the collision map.
				short id = (short)((GameState.scriptData[pos + 1] & 0xFF) << 8 | GameState.scriptData[pos] & 0xFF);
				pos += 2;
				Actor targ = Actor.findById(id);
				if (targ != null)
				{
					GameState.entryActor[entry] = targ;
					if (targ.type == 4)
					{
						setActorBlock(targ, 1);
					}
				}
				break;
		}
		// Steps over the 16-bit record count, so for types 0, 1 and 2 entryParamPos lands on the
		// first record.
		pos += 2;
		GameState.entryParamPos[entry] = pos;
		// Bit value 2 of the entry flags records the loop argument; it is set or cleared on every
		// start so an earlier call never leaks through.
		if (loop)
		{
			GameState.entryFlags[entry] |= 2;
		}
		else
		{
			GameState.entryFlags[entry] &= ~2;
		}
	}

	/**
	 * Returns the largest record count among the entries of the first group with this id, or 0
	 * when no group matches or the group is empty. pos tracks the index of each group's first
	 * entry: with sizes [3, 2] and a match on the second group, entries 3 and 4 are read.
	 */
	private static int findMaxParam(int groupId)
	{
		int pos = 0;
		int n = 0;
		for (int i = 0; i < GameState.groupCount; i++)
		{
			if (GameState.groupIds[i] == groupId)
			{
				int j = GameState.groupSizes[i];
				for (int i2 = 0; i2 < j; i2++)
				{
					int entry = pos + i2;
					// The count sits after type and flags, two bytes further for types 2 and 3,
					// the same layout loadScript walks.
					int tmp = GameState.entryOffsets[entry] + 2;
					byte type;
					if ((type = GameState.entryType[entry]) == 3 || type == 2)
					{
						tmp += 2;
					}
					// The count is read as a signed short, so a value of 0x8000 or more is
					// negative and never raises n above its start of 0.
					short val = (short)((GameState.scriptData[tmp + 1] & 0xFF) << 8 | GameState.scriptData[tmp] & 0xFF);
					if (n < val)
					{
						n = val;
					}
				}
				return n;
			}
			else
			{
				pos += GameState.groupSizes[i];
			}
		}
		return n;
	}

	/**
	 * Deactivates an entry and sends its bound actor, if any, to state 23 before both actor
	 * references are dropped, so a later initEntry starts with no actor attached.
	 */
	static void releaseEntry(int k)
	{
		GameState.entryActive[k] = false;
		Actor a;
		if ((a = GameState.entryActor[k]) != null)
		{
			a.setState(23, -1);
		}
		GameState.entryActor[k] = null;
		GameState.entryActor2[k] = null;
	}

	/**
	 * Sets the phase and the shared UI state for it. Phase 0 drops selection and marks the game
	 * logic dirty; phases 1 to 5 set menuMode to 0, 1, 1, 2 and 2 and reposition sprites to screen
	 * centre. Any phase other than 0, including numbers without a branch of their own, then
	 * reloads the scroll bar geometry.
	 */
	static void setPhase(int n)
	{
		GameState.phase = n;
		if (n == 0)
		{
			if (GameState.actorList != null)
			{
				Actor.clearRegion(0, 0, 0, 0);
			}
			Actor.selected = -1;
			GameState.selectedActor = null;
			GameState.selectedActor2 = null;
			GameState.menuIndex = 0;
			if (GameState.gameLogic != null)
			{
				GameState.gameLogic.dirty = true;
			}
		}
		else if (GameState.phase == 1)
		{
			Actor.selected = -1;
			GameState.menuMode = 0;
			GameState.scrollActive = false;
			GameState.selectedActor = null;
			GameState.selectedActor2 = null;
			GameState.menuIndex = 0;
			switch (GameState.levelMode)
			{
				case 1:
				case 3:
				case 4:
					// In level modes 1, 3 and 4 the sprite 0 frame is 8 plus this level's offset
					// from levelOffsets.
					GameState.sprites[0].setFrame(8 + GameState.levelOffsets[GameState.levelIndex], 1);
					break;
			}
		}
		else if (GameState.phase == 2)
		{
			Actor.clearRegion(0, 0, 0, 0);
			// Halving the screen size centres sprites 5, 6 and 3, which renderPhase uses as the
			// anchor for the phase 2 and 3 bars.
			GameState.sprites[5].x = ResourceLoader.screenWidth >> 1;
			GameState.sprites[5].y = ResourceLoader.screenHeight >> 1;
			GameState.sprites[6].x = ResourceLoader.screenWidth >> 1;
			GameState.sprites[6].y = ResourceLoader.screenHeight >> 1;
			GameState.sprites[3].x = ResourceLoader.screenWidth >> 1;
			GameState.sprites[3].y = ResourceLoader.screenHeight >> 1;
			GameState.menuMode = 1;
			GameState.scrollActive = false;
			GameState.gameLogic.dirty = false;
		}
		else if (GameState.phase == 3)
		{
			Actor.selected = -1;
			Actor.clearRegion(0, 0, 0, 0);
			GameState.sprites[5].x = ResourceLoader.screenWidth >> 1;
			GameState.sprites[5].y = ResourceLoader.screenHeight >> 1;
			GameState.sprites[6].x = ResourceLoader.screenWidth >> 1;
			GameState.sprites[6].y = ResourceLoader.screenHeight >> 1;
			GameState.menuIndex = 0;
			GameState.menuMode = 1;
			GameState.scrollActive = false;
			GameState.gameLogic.dirty = true;
		}
		else if (GameState.phase == 4)
		{
			Actor.clearRegion(0, 0, 0, 0);
			GameState.sprites[7].x = ResourceLoader.screenWidth >> 1;
			GameState.sprites[7].y = ResourceLoader.screenHeight >> 1;
			GameState.sprites[8].x = ResourceLoader.screenWidth >> 1;
			GameState.sprites[8].y = ResourceLoader.screenHeight >> 1;
			Actor.selected = -1;
			GameState.selectedActor = null;
			GameState.selectedActor2 = null;
			GameState.menuIndex = 0;
			GameState.menuMode = 2;
			GameState.scrollActive = true;
			GameState.gameLogic.dirty = true;
		}
		else if (GameState.phase == 5)
		{
			GameState.sprites[7].x = ResourceLoader.screenWidth >> 1;
			GameState.sprites[7].y = ResourceLoader.screenHeight >> 1;
			GameState.sprites[8].x = ResourceLoader.screenWidth >> 1;
			GameState.sprites[8].y = ResourceLoader.screenHeight >> 1;
			GameState.selectedActor = null;
			GameState.selectedActor2 = null;
			GameState.menuIndex = 0;
			GameState.menuMode = 2;
			GameState.scrollActive = true;
		}
		if (GameState.phase != 0)
		{
			// Each menuMode owns a 23-value row of levelTable: bar x, bar y, bar scale, then ten
			// row colours at +3 and ten more at +13 that drawGradientBar blends toward. Example:
			// menuMode 2 reads indices 46, 47 and 48.
			GameState.scrollBase = GameState.levelTable[23 * GameState.menuMode];
			GameState.scrollBaseY = GameState.levelTable[23 * GameState.menuMode + 1];
			GameState.scrollScale = GameState.levelTable[23 * GameState.menuMode + 2];
		}
	}

	/**
	 * Advances one frame of the current phase. Phase 1 shows the player values on the bar; phase 2
	 * picks the selection from the player's buttons and animates the caption, effect bubbles, hint
	 * ticker and progress; phase 3 runs the caption and progress only; phases 4 and 5 drive a hold
	 * timer from the scroll position. Nothing happens in phase 0.
	 */
	static void updatePhase()
	{
		if (GameState.phase != 0)
		{
			if (GameState.phase == 1)
			{
				// drawGradientBar fills scrollX / scrollTotal of its width, so here the bar length
				// is playerX relative to playerY.
				GameState.scrollX = GameState.playerX;
				GameState.scrollTotal = GameState.playerY;
			}
			else if (GameState.phase == 2)
			{
				if (GameState.playerActor != null)
				{
					// menuIndex is the caption state: 0 closed, 3 sliding in, 2 shown, 1 sliding
					// out. While a dialog is active any open caption is forced to slide out.
					if (GameState.dialogActive != 0 && GameState.menuIndex != 0)
					{
						GameState.menuIndex = 1;
					}
					// The previous selection is kept so that picking the same actor again,
					// compared by id, ends the scan without restarting the pointer or caption
					// animations.
					GameState.selectedActor2 = GameState.selectedActor;
					GameState.selectedActor = null;
					// Button slots 0 to 7 are scanned in order and the first slot whose case uses
					// break buttons ends the scan.
					buttons:
					for (int n = 0; n < 8; n++)
					{
						if (GameState.playerActor.buttons[n] != null)
						{
							int type = Actor.typeAt(n);
							Actor target = GameState.playerActor.buttons[n];
							switch (type)
							{
								case 4:
									if (GameState.menuIndex == 3 && GameState.selectedActor != null && GameState.selectedActor.type == 4)
									{
									}
									else if (n < Actor.selectedIndex && Actor.typeAt(Actor.selectedIndex) != 56 && !Actor.canUse(GameState.playerActor, target))
									{
									}
									else
									{
										GameState.selectedActor = target;
										if (GameState.selectedActor2 != null && GameState.selectedActor2.id == GameState.selectedActor.id && GameState.menuIndex == 2)
										{
											break buttons;
										}
										// The pointer sprite takes frame 25 and sits 62 pixels
										// above the actor; renderPhase lowers it to 35 for
										// animations 63 and 64.
										GameState.sprites[2].setFrame(25, -1);
										GameState.sprites[2].x = GameState.selectedActor.screenX;
										GameState.sprites[2].y = GameState.selectedActor.screenY - 62;
										// Caption text id is 563 plus the subtype, plus 36 more
										// for subtypes 14 to 33 with data[3] == 1. Example:
										// subtype 20 with data[3] == 1 uses text 619.
										int id = 563 + GameState.selectedActor.subtype;
										if (GameState.selectedActor.subtype > 13 && GameState.selectedActor.subtype < 34 && GameState.selectedActor.data[3] == 1)
										{
											id += 36;
										}
										GameState.dialogText = GameFlow.expandTemplate(ResourceLoader.getText(id));
										GameState.panels[2].setText(GameState.dialogText, null);
										// dialogStep is the distance the caption box reaches in
										// from the right edge, taken from the panel after setText;
										// dialogAnim restarts the slide timing.
										GameState.dialogStep = Panel.lineHeight + 2;
										GameState.dialogAnim = 0;
										// A caption that is sliding out is retargeted from its
										// current visible width into state 2; a closed caption
										// starts sliding in from the right edge in state 3.
										if (GameState.menuIndex == 1)
										{
											GameState.dialogTarget = ResourceLoader.screenWidth - GameState.dialogAnim2;
											GameState.menuIndex = 2;
										}
										if (GameState.menuIndex == 0)
										{
											GameState.menuIndex = 3;
											GameState.dialogTarget = GameState.dialogStep;
											GameState.dialogAnim2 = ResourceLoader.screenWidth;
										}
										break buttons;
									}
									break;
								
								// Types 16 and 17 behave alike: pointer frame 27, and a shown
								// caption is sent into its slide-out.
								case 16:
									if (n < Actor.selectedIndex && Actor.typeAt(Actor.selectedIndex) != 56 && !Actor.canUse(GameState.playerActor, target))
									{
									}
									else
									{
										GameState.selectedActor = target;
										if (GameState.selectedActor2 != null && GameState.selectedActor2.id == GameState.selectedActor.id)
										{
											break buttons;
										}
										GameState.sprites[2].setFrame(27, -1);
										if (GameState.menuIndex == 2)
										{
											GameState.menuIndex = 1;
										}
										break buttons;
									}
									break;
								
								case 17:
									if (n < Actor.selectedIndex && Actor.typeAt(Actor.selectedIndex) != 56 && !Actor.canUse(GameState.playerActor, target))
									{
									}
									else
									{
										GameState.selectedActor = target;
										if (GameState.selectedActor2 != null && GameState.selectedActor2.id == GameState.selectedActor.id)
										{
											break buttons;
										}
										GameState.sprites[2].setFrame(27, -1);
										if (GameState.menuIndex == 2)
										{
											GameState.menuIndex = 1;
										}
										break buttons;
									}
									break;
								
								// Unlike the other cases, type 26 ends with a plain break, so
								// later slots can still replace this selection.
								case 26:
									GameState.selectedActor = target;
									if (GameState.selectedActor2 != null && GameState.selectedActor2.id == GameState.selectedActor.id)
									{
										break buttons;
									}
									GameState.sprites[2].setFrame(27, -1);
									if (GameState.menuIndex == 2)
									{
										GameState.menuIndex = 1;
									}
									break;
								
								case 55:
									GameState.selectedActor = target;
									if (GameState.selectedActor2 != null && GameState.selectedActor2.id == GameState.selectedActor.id)
									{
										break buttons;
									}
									GameState.sprites[2].setFrame(27, -1);
									if (GameState.menuIndex == 2)
									{
										GameState.menuIndex = 1;
									}
									break buttons;
								
								// Type 56 clears all bubbles and opens bubble 0 in its growing
								// state 3, labelled with text 1109 + mode - 1.
								case 56:
									GameState.selectedActor = target;
									if (GameState.selectedActor2 != null && GameState.selectedActor2.id == GameState.selectedActor.id)
									{
										break buttons;
									}
									initEffects();
									// Anchored at the actor's horizontal centre plus data[6]
									// across and data[7] down; the same formula re-anchors the
									// bubble every frame below.
									int x = GameState.selectedActor.screenX + (GameState.selectedActor.data[1] >> 1) + GameState.selectedActor.data[6];
									int y = GameState.selectedActor.screenY + GameState.selectedActor.data[7];
									int mode = GameState.selectedActor.data[3];
									GameState.dialogItems[0][3] = 3;
									GameState.dialogItems[0][0] = x;
									GameState.dialogItems[0][1] = y;
									GameState.dialogItems[0][2] = mode;
									GameState.panels[2].setText(ResourceLoader.getText(mode + 1109 - 1), null);
									// dialogItems columns: 0 right edge x, 1 y, 2 mode, 3 state (0
									// free, 1 shrinking, 2 full, 3 growing), 4 full width, 5
									// current width. The x shift by half the full width centres
									// the grown bubble on the anchor.
									GameState.dialogItems[0][4] = Panel.lineHeight + 8;
									GameState.dialogItems[0][5] = 0;
									GameState.dialogItems[0][0] += GameState.dialogItems[0][4] >> 1;
									GameState.sprites[3].setFrame(43, -1);
									break buttons;
							}
						}
					}
				}
				// Advances the caption slide before anything reads dialogAnim2.
				resetSelectionTypes();
				// Bubbles belong only to a selected type-56 or type-22 actor; otherwise each
				// growing or full bubble is switched to shrinking.
				if (GameState.selectedActor == null || (GameState.selectedActor.type != 56 && GameState.selectedActor.type != 22))
				{
					for (int n = 0; n < 8; n++)
					{
						if (GameState.dialogItems[n][3] != 0 && GameState.dialogItems[n][3] != 1)
						{
							GameState.dialogItems[n][3] = 1;
						}
					}
				}
				// Only bubbles with a mode set, column 2 not -1, are animated and re-anchored.
				for (int n = 0; n < 8; n++)
				{
					if (GameState.dialogItems[n][2] != -1)
					{
						if (GameState.selectedActor != null)
						{
							if (GameState.selectedActor.type == 56)
							{
								GameState.dialogItems[n][0] = GameState.selectedActor.screenX + (GameState.selectedActor.data[1] >> 1) + (GameState.dialogItems[n][4] >> 1) + GameState.selectedActor.data[6];
								GameState.dialogItems[n][1] = GameState.selectedActor.screenY + GameState.selectedActor.data[7];
							}
							else if (GameState.selectedActor.type == 22)
							{
								// For type 22 the per-mode offset comes from findOffsets on the
								// actor position, and the bubble sits 40 pixels above that point.
								int[] offset = GameState.findOffsets(GameState.selectedActor.posX, GameState.selectedActor.posY, GameState.dialogItems[n][2]);
								GameState.dialogItems[n][0] = GameState.selectedActor.screenX + offset[0] + (GameState.dialogItems[n][4] >> 1);
								GameState.dialogItems[n][1] = GameState.selectedActor.screenY + offset[1] - 40;
							}
						}
						if (GameState.dialogItems[n][3] == 0)
						{
							resetEffect(n);
						}
						else if (GameState.dialogItems[n][3] == 1)
						{
							if (GameState.dialogItems[n][5] > 24)
							{
								// Width changes by 350 * frameDelta / 1024 per frame; with
								// frameDelta 32 that is 10 pixels. A bubble narrower than 25 is
								// freed and reset on the next frame.
								GameState.dialogItems[n][5] -= 350 * ResourceLoader.frameDelta >> 10;
							}
							else
							{
								GameState.dialogItems[n][3] = 0;
							}
						}
						else if (GameState.dialogItems[n][3] == 2)
						{
						}
						else if (GameState.dialogItems[n][3] == 3)
						{
							GameState.sprites[3].setFrame(43, -1);
							// Growth stops at the full width in column 4, where the bubble becomes
							// full and its label is drawn.
							if (GameState.dialogItems[n][5] >= GameState.dialogItems[n][4])
							{
								GameState.dialogItems[n][5] = GameState.dialogItems[n][4];
								GameState.dialogItems[n][3] = 2;
							}
							else
							{
								GameState.dialogItems[n][5] += 350 * ResourceLoader.frameDelta >> 10;
							}
						}
					}
				}
				// Hint cycle: state 0 waits for the timer to run out while an entry is active, 3
				// plays the intro frame 63, 2 scrolls the text, 1 plays frame 61 and then resets
				// the timers.
				GameState.timer -= ResourceLoader.frameDelta;
				if (GameState.hintState == 0)
				{
					if (GameState.timer <= 0 && GameState.activeEntry >= 0)
					{
						GameState.hintState = 3;
						GameState.sprites[20].setFrame(63, 1);
						if (!GameState.hintShown && GameState.scriptRunning == 0)
						{
							GameState.startHint(11);
						}
						// Column 0 of the active HUD slot is the text id of the hint.
						String hint = GameFlow.expandTemplate(ResourceLoader.getText(GameState.hudSlots[GameState.activeEntry][0]));
						GameState.panels[2].setText(hint.toUpperCase(), null);
						GameState.hintWidth = Panel.lineHeight;
					}
				}
				else if (GameState.hintState == 1)
				{
					if (GameState.sprites[20].isDone())
					{
						GameLogic2.resetTimers(false);
					}
				}
				else if (GameState.hintState == 2)
				{
					// The scroll ends once the text's right end passes mid-screen or no entry is
					// active.
					if (GameState.activeEntry < 0 || GameState.hintX + GameState.hintWidth < ResourceLoader.screenWidth >> 1)
					{
						GameState.hintState = 1;
						GameState.sprites[20].setFrame(61, 1);
					}
				}
				else if (GameState.hintState == 3)
				{
					if (GameState.sprites[20].isDone())
					{
						GameState.hintState = 2;
					}
				}
				if (GameState.hintState != 0)
				{
					// While any hint state runs, the text moves left by 90 * frameDelta / 1024
					// pixels per frame.
					GameState.hintX -= 90 * ResourceLoader.frameDelta >> 10;
					GameState.sprites[20].update(ResourceLoader.frameDelta);
				}
				if (GameState.selectedActor != null)
				{
					GameState.sprites[2].update(ResourceLoader.frameDelta);
				}
				if (GameState.menuIndex != 0)
				{
					GameState.sprites[3].update(ResourceLoader.frameDelta);
				}
				// Progress is measured within the current step. Example: scrollSteps {100, 250},
				// scrollLimit 1, scrollPos 180 give base 100, scrollX 80 and scrollTotal 150, a
				// bar about 53 percent full.
				int base = Actor.scrollLimit == 0 ? 0 : Actor.scrollSteps[Actor.scrollLimit - 1];
				GameState.scrollX = Actor.scrollPos - base;
				GameState.scrollTotal = Actor.scrollSteps[Actor.scrollLimit] - base;
				GameState.sprites[10].update(ResourceLoader.frameDelta);
				// A pending message resets the game logic only when neither hold flag is set.
				if (GameState.gameMessage != null && !GameState.messageHold && !GameState.messageHold2)
				{
					GameLogic.reset();
				}
			}
			else if (GameState.phase == 3)
			{
				resetSelectionTypes();
				if (GameState.selectedActor != null)
				{
					GameState.sprites[2].update(ResourceLoader.frameDelta);
				}
				if (GameState.menuIndex != 0)
				{
					GameState.sprites[3].update(ResourceLoader.frameDelta);
				}
				int barX = Actor.scrollLimit == 0 ? 0 : Actor.scrollSteps[Actor.scrollLimit - 1];
				GameState.scrollX = Actor.scrollPos - barX;
				GameState.scrollTotal = Actor.scrollSteps[Actor.scrollLimit] - barX;
				if (GameState.gameMessage != null && !GameState.messageHold)
				{
					GameLogic.reset();
				}
			}
			else if (GameState.phase == 4 || GameState.phase == 5)
			{
				// In phases 4 and 5 the bar shows scrollPosX against scrollPosY.
				GameState.scrollX = Actor.scrollPosX;
				GameState.scrollTotal = Actor.scrollPosY;
				if (Actor.scrollPosX < Actor.scrollMax)
				{
					// Below scrollMax the timer falls by 75 * frameDelta / 1024 per frame; when it
					// reaches 0 it is clamped there and the hold is released.
					if (GameState.scrollHold)
					{
						GameState.scrollTimer -= ResourceLoader.frameDelta * 75 >> 10;
						if (GameState.scrollTimer < 0)
						{
							GameState.scrollTimer = 0;
							GameState.scrollHold = false;
						}
					}
				}
				else
				{
					GameState.scrollHold = true;
					// At or past scrollMax the timer rises toward a cap from 50 upward. Example:
					// scrollPosX - scrollMax = 20 and scrollPosY - scrollMax = 40 give 100 * 20 /
					// 40 = 50, halved to 25, a cap of 75; Math.max keeps the divisor at least 1.
					int limit = 50 + (100 * (Actor.scrollPosX - Actor.scrollMax) / Math.max(1, Actor.scrollPosY - Actor.scrollMax) >> 1);
					GameState.scrollTimer += ResourceLoader.frameDelta * 75 >> 10;
					if (GameState.scrollTimer > limit)
					{
						GameState.scrollTimer = limit;
					}
				}
			}
		}
	}

	/**
	 * Draws the current phase on top of the scene using the state updatePhase left behind. Phase 1
	 * draws only the bar; phases 2 and 3 draw the progress bar and status, with phase 2 adding
	 * pointer, caption, bubbles, hint and player HUD; phases 4 and 5 draw the scroll track,
	 * markers and banner.
	 */
	static void renderPhase()
	{
		if (GameState.phase == 0 && !GameState.pendingOverlay)
		{
		}
		else if (GameState.phase == 1)
		{
			drawGradientBar();
		}
		else if (GameState.phase == 2)
		{
			if (!GameState.messageHold)
			{
				if (GameState.selectedActor != null)
				{
					if (GameState.selectedActor.type == 4)
					{
						// Type-4 selection only repositions the pointer here, 35 pixels up for
						// animations 63 and 64 and 62 otherwise.
						int sy = 62;
						if (GameState.selectedActor.sprite.currentAnim == 63 || GameState.selectedActor.sprite.currentAnim == 64)
						{
							sy = 35;
						}
						GameState.sprites[2].x = GameState.selectedActor.screenX;
						GameState.sprites[2].y = GameState.selectedActor.screenY - sy;
					}
					else if (GameState.selectedActor.type == 55)
					{
						// Type 55 places the pointer from the actor's fixed-point position,
						// shifted left by frame width 12 of sheet 0 and right by half of data[3],
						// and 20 pixels above the height of frame 0.
						GameState.sprites[2].x = ResourceLoader.fixedToInt(GameState.selectedActor.posX) - Sprite.frameW[0][12] + (GameState.selectedActor.data[3] >> 1);
						GameState.sprites[2].y = ResourceLoader.fixedToInt(GameState.selectedActor.posY) - Sprite.frameH(0) - 20;
						GameState.sprites[2].drawFrame();
					}
					else if (GameState.selectedActor.type == 16 || GameState.selectedActor.type == 17 || GameState.selectedActor.type == 26)
					{
						GameState.sprites[2].x = GameState.selectedActor.screenX;
						GameState.sprites[2].y = GameState.selectedActor.screenY - 20;
						GameState.sprites[2].drawFrame();
					}
				}
				if (GameState.menuIndex != 0)
				{
					// The caption is a cap frame at dialogAnim2 followed by a black 20-pixel and a
					// white 18-pixel band out to the right edge; its width shrinks to nothing as
					// dialogAnim2 reaches the screen width.
					GameState.panels[9].draw(ResourceLoader.graphics, 187, GameState.dialogAnim2, 294, 0, 0, 0);
					ResourceLoader.graphics.setColor(0);
					ResourceLoader.fillRect(ResourceLoader.graphics, GameState.dialogAnim2, 284, ResourceLoader.screenWidth - GameState.dialogAnim2, 20);
					ResourceLoader.graphics.setColor(0xFFFFFF);
					ResourceLoader.fillRect(ResourceLoader.graphics, GameState.dialogAnim2, 285, ResourceLoader.screenWidth - GameState.dialogAnim2, 18);
					GameState.drawText(2, 0, GameState.dialogText, GameState.dialogAnim2, 294, 6);
				}
				// Bubbles are hidden while any dialog is active.
				if (GameState.dialogActive == 0)
				{
					int n = 0;
					while (n < 8)
					{
						if (GameState.dialogItems[n][3] != 0)
						{
							// The right edge is clamped so the whole box stays on screen: an edge
							// left of the current width moves to width + 6, an edge past the
							// screen moves to screen width - 6.
							if (GameState.dialogItems[n][0] < GameState.dialogItems[n][5])
							{
								GameState.dialogItems[n][0] = GameState.dialogItems[n][5] + 6;
							}
							if (GameState.dialogItems[n][0] > ResourceLoader.screenWidth)
							{
								GameState.dialogItems[n][0] = ResourceLoader.screenWidth - 6;
							}
							// Each bubble spans from x - width to x: cap frame 187 at the left
							// end, black and white bands, frame 197 at the right end.
							GameState.panels[9].draw(ResourceLoader.graphics, 187, GameState.dialogItems[n][0] - GameState.dialogItems[n][5], GameState.dialogItems[n][1], 0, 0, 0);
							ResourceLoader.graphics.setColor(0);
							ResourceLoader.fillRect(ResourceLoader.graphics, GameState.dialogItems[n][0] - GameState.dialogItems[n][5], GameState.dialogItems[n][1] - 10, GameState.dialogItems[n][5], 20);
							ResourceLoader.graphics.setColor(0xFFFFFF);
							ResourceLoader.fillRect(ResourceLoader.graphics, GameState.dialogItems[n][0] - GameState.dialogItems[n][5], GameState.dialogItems[n][1] - 9, GameState.dialogItems[n][5], 18);
							GameState.panels[9].draw(ResourceLoader.graphics, 197, GameState.dialogItems[n][0], GameState.dialogItems[n][1], 0, 0, 0);
						}
						if (GameState.dialogItems[n][3] == 2)
						{
							// The label text id is 1109 + mode - 1, the same text as when the
							// bubble was opened, and only full bubbles show it.
							GameState.drawText(2, 0, ResourceLoader.getText(1109 + GameState.dialogItems[n][2] - 1), GameState.dialogItems[n][0] - 4, GameState.dialogItems[n][1], 10);
						}
						n++;
					}
				}
				if (GameState.activeEntry >= 0 && GameState.hintState != 0)
				{
					// The hint is suppressed while a hint is already shown or a script is running.
					if (!GameState.hintShown && GameState.scriptRunning == 0)
					{
						if (GameState.hintState != 0)
						{
							GameState.sprites[20].drawFrame();
						}
						if (GameState.hintState == 2)
						{
							// The hint string is drawn twice, one pixel apart vertically, with
							// styles 5 and 4.
							String hint = GameFlow.expandTemplate(ResourceLoader.getText(GameState.hudSlots[GameState.activeEntry][0]));
							GameState.drawText(2, 5, hint, GameState.hintX, 256, 6);
							GameState.drawText(2, 4, hint, GameState.hintX, 255, 6);
						}
					}
				}
				if (GameState.gameMessage != null)
				{
					GameLogic.drawMessage();
				}
			}
			int sx = GameState.sprites[5].x;
			int sy = GameState.sprites[5].y;
			GameState.sprites[5].panel.draw(ResourceLoader.graphics, 83, sx, sy, 0, 0, 0);
			// drawGradientBar returns the filled bar's right edge, where drawStatusBar puts its
			// marker.
			int m = drawGradientBar();
			drawStatusBar(m, sy);
			GameState.playerActor.drawHud();
		}
		else if (GameState.phase == 3)
		{
			int sx = GameState.sprites[5].x;
			int sy = GameState.sprites[5].y;
			GameState.sprites[5].panel.draw(ResourceLoader.graphics, 83, sx, sy, 0, 0, 0);
			int m = drawGradientBar();
			drawStatusBar(m, sy);
			if (GameState.gameMessage != null && !GameState.messageHold)
			{
				GameLogic.drawMessage();
			}
		}
		else if (GameState.phase == 4 || GameState.phase == 5)
		{
			int sx = GameState.sprites[7].x;
			int sy = GameState.sprites[7].y;
			// Both markers scale a value by scrollTotal in 8-bit fixed point: example scrollMax
			// 50, scrollTotal 200 and scale 160 give (50 << 8) / 200 = 64, times 160 = 10240,
			// which is 40 pixels. scrollTotal must not be zero here.
			int maxWidth = ResourceLoader.fixedToInt((Actor.scrollMax << 8) / GameState.scrollTotal * GameState.scrollScale);
			GameState.sprites[7].panel.draw(ResourceLoader.graphics, 119, sx, sy, 0, 0, 0);
			GameState.sprites[7].panel.draw(ResourceLoader.graphics, 120, sx, sy, 0, 0, 0);
			GameState.sprites[7].panel.draw(ResourceLoader.graphics, 122, maxWidth + GameState.scrollBase, sy, 0, 0, 0);
			drawGradientBar();
			int k = ResourceLoader.fixedToInt((GameState.scrollX << 8) / GameState.scrollTotal * GameState.scrollScale);
			GameState.sprites[7].panel.draw(ResourceLoader.graphics, 121, maxWidth + GameState.scrollBase, sy, 0, 0, 0);
			GameState.sprites[6].panel.draw(ResourceLoader.graphics, 84, k + GameState.scrollBase, sy + 10, 0, 0, 0);
			if (GameState.dialogTextB != null)
			{
				GameState.drawText(1, 0, GameState.dialogTextB, ResourceLoader.screenWidth >> 1, 13, 3);
			}
			// The banner slides down as its timer falls: 1500 places it at y 10 and 0 at y 65. It
			// is not drawn once the timer reaches 0, and the masked key flags are cleared every
			// frame it counts down.
			if (GameState.bannerTimer > 0)
			{
				GameState.bannerTimer -= ResourceLoader.frameDelta;
				int y = 65 - 55 * GameState.bannerTimer / 1500;
				if (GameState.bannerTimer > 0)
				{
					GameState.drawText(3, 3, GameState.bannerText, ResourceLoader.screenWidth >> 1, y, 17);
				}
				GameState.bannerDone = true;
				ResourceLoader.keyFlags &= ~0xDE0;
			}
		}
	}

	/**
	 * Steps the caption slide for the current menuIndex and moves it to the next state when done.
	 * The step per frame is proportional to the time accumulated in dialogAnim, so the slide
	 * speeds up over its run.
	 */
	private static void resetSelectionTypes()
	{
		// A closed caption drops its text so the next selection sets new text.
		if (GameState.menuIndex == 0)
		{
			GameState.dialogText = null;
		}
		else if (GameState.menuIndex == 1)
		{
			GameState.dialogAnim = GameState.dialogAnim + ResourceLoader.frameDelta;
			// Example: dialogStep 60 and dialogAnim 100 give (100 << 8) / 400 = 64, times 60 =
			// 3840, a 15-pixel step this frame; after 400 or once off screen the caption closes.
			GameState.dialogAnim2 = GameState.dialogAnim2 + ResourceLoader.fixedToInt((GameState.dialogAnim << 8) / 400 * GameState.dialogStep);
			if (GameState.dialogAnim > 400 || GameState.dialogAnim2 > ResourceLoader.screenWidth)
			{
				GameState.dialogAnim2 = ResourceLoader.screenWidth;
				GameState.menuIndex = 0;
			}
		}
		else if (GameState.menuIndex == 2)
		{
			// Losing the selection while shown starts the slide-out with fresh timing.
			if (GameState.selectedActor == null)
			{
				GameState.menuIndex = 1;
				GameState.dialogAnim = 0;
			}
			// A settled caption whose edge is out of place gets a new dialogTarget; a dialogTarget
			// unequal to dialogStep marks a resize in progress.
			if (GameState.dialogStep == GameState.dialogTarget && GameState.dialogAnim2 != ResourceLoader.screenWidth - GameState.dialogStep)
			{
				GameState.dialogTarget = ResourceLoader.screenWidth - GameState.dialogStep;
			}
			else if (GameState.dialogStep != GameState.dialogTarget)
			{
				GameState.dialogAnim = GameState.dialogAnim + ResourceLoader.frameDelta;
				int j;
				if ((j = GameState.dialogStep - GameState.dialogTarget) < 0)
				{
					j = -j;
				}
				// The resize moves the edge by dialogAnim / 100 times the distance between
				// dialogStep and dialogTarget, and snaps to screen width - dialogStep once
				// dialogAnim passes 100 or the edge overshoots.
				int i = ResourceLoader.fixedToInt((GameState.dialogAnim << 8) / 100 * j);
				if (GameState.dialogAnim2 > ResourceLoader.screenWidth - GameState.dialogStep)
				{
					GameState.dialogAnim2 = GameState.dialogAnim2 - i;
					if (GameState.dialogAnim > 100 || GameState.dialogAnim2 < ResourceLoader.screenWidth - GameState.dialogStep)
					{
						GameState.dialogAnim2 = ResourceLoader.screenWidth - GameState.dialogStep;
						GameState.dialogTarget = GameState.dialogStep;
					}
				}
				else if (GameState.dialogAnim2 < ResourceLoader.screenWidth - GameState.dialogStep)
				{
					GameState.dialogAnim2 = GameState.dialogAnim2 + i;
					if (GameState.dialogAnim > 100 || GameState.dialogAnim2 > ResourceLoader.screenWidth - GameState.dialogStep)
					{
						GameState.dialogAnim2 = ResourceLoader.screenWidth - GameState.dialogStep;
						GameState.dialogTarget = GameState.dialogStep;
					}
				}
			}
			else if (GameState.selectedActor == null || GameState.selectedActor.type != 4)
			{
				GameState.menuIndex = 1;
				GameState.dialogAnim = 0;
			}
		}
		else if (GameState.menuIndex == 3)
		{
			GameState.dialogAnim = GameState.dialogAnim + ResourceLoader.frameDelta;
			// The slide-in mirrors the slide-out and ends at screen width - dialogStep in state 2.
			GameState.dialogAnim2 = GameState.dialogAnim2 - ResourceLoader.fixedToInt((GameState.dialogAnim << 8) / 400 * GameState.dialogStep);
			if (GameState.dialogAnim > 400 || GameState.dialogAnim2 < ResourceLoader.screenWidth - GameState.dialogStep)
			{
				GameState.dialogAnim2 = ResourceLoader.screenWidth - GameState.dialogStep;
				GameState.menuIndex = 2;
			}
		}
	}

	/**
	 * Fills ten one-pixel rows from (scrollBase, scrollBaseY), each scrollX / scrollTotal of
	 * scrollScale wide, and returns the right end of the fill. With scrollActive false each row
	 * takes its colour from the first colour set; otherwise from the blend below. A width of 0 or
	 * less draws nothing and returns scrollBase.
	 */
	private static int drawGradientBar()
	{
		int ratio = (GameState.scrollX << 8) / GameState.scrollTotal;
		int width = ResourceLoader.fixedToInt(ratio * GameState.scrollScale);
		if (width > 0)
		{
			for (int row = 0; row < 10; row++)
			{
				if (!GameState.scrollActive)
				{
					ResourceLoader.graphics.setColor(GameState.levelTable[23 * GameState.menuMode + 3 + row]);
				}
				else
				{
					// blend the row colour between the two colour sets in HSV space
					int hsvFrom = GameFlow.toHsv(GameState.levelTable[23 * GameState.menuMode + 3 + row]);
					// Packed colour: 9-bit hue at bit 16, 8-bit saturation at bit 8, 8-bit value
					// at bit 0.
					int hue1 = hsvFrom >> 16 & 0x1FF;
					int sat1 = hsvFrom >> 8 & 0xFF;
					int val1 = hsvFrom & 0xFF;
					int hsvTo = GameFlow.toHsv(GameState.levelTable[23 * GameState.menuMode + 13 + row]);
					int hue2 = hsvTo >> 16 & 0x1FF;
					int sat2 = hsvTo >> 8 & 0xFF;
					int val2 = hsvTo & 0xFF;
					// Hue blends the short way round the wheel: 350 and 10 differ by 340, so 350
					// becomes -10 and the blend runs -10 to 10; halfway gives 0, and a negative
					// result has 360 added back.
					if (hue1 > hue2 && hue1 - hue2 > 180)
					{
						hue1 -= 360;
					}
					else if (hue1 < hue2 && hue2 - hue1 > 180)
					{
						hue2 -= 360;
					}
					// Each channel moves from the first set toward the second by the bar's fill
					// ratio, so the colour follows progress.
					int hue = hue1 + ResourceLoader.fixedToInt(ResourceLoader.mulFixed((hue2 - hue1) << 8, ratio));
					int sat = sat1 + ResourceLoader.fixedToInt(ResourceLoader.mulFixed((sat2 - sat1) << 8, ratio));
					int val = val1 + ResourceLoader.fixedToInt(ResourceLoader.mulFixed((val2 - val1) << 8, ratio));
					if (hue < 0)
					{
						hue += 360;
					}
					int hsv = (hue & 0x1FF) << 16 | (sat & 0xFF) << 8 | val & 0xFF;
					int rgb;
					// Zero saturation gives a grey with all three channels equal to the value.
					if ((hsv >> 8 & 0xFF) == 0)
					{
						int grey = hsv & 0xFF;
						rgb = (grey & 0xFF) << 16 | (grey & 0xFF) << 8 | grey & 0xFF;
					}
					else
					{
						// HSV to RGB in fixed point
						int red = 0;
						int green = 0;
						int blue = 0;
						int h = (hsv >> 16 & 0x1FF) << 8;
						int s = ResourceLoader.divFixed((hsv >> 8 & 0xFF) << 8, ColorMath.colorScale);
						int v = ResourceLoader.divFixed((hsv & 0xFF) << 8, ColorMath.colorScale);
						if (h == 360)
						{
							h = 0;
						}
						// The integer part of hue divided by the sector width picks one of six
						// sectors and the fractional part, frac, feeds the ramps below.
						int sectorPos = ResourceLoader.divFixed(h, ColorMath.hueSector);
						int sector = sectorPos >> 8;
						int frac = sectorPos - (sector << 8);
						// p, q and t are the HSV ramps v(1 - s), v(1 - s·frac) and v(1 - s(1 -
						// frac)); each sector assigns them to red, green and blue.
						int p = ResourceLoader.mulFixed(v, ResourceLoader.fixedOne - s);
						int q = ResourceLoader.mulFixed(v, ResourceLoader.fixedOne - ResourceLoader.mulFixed(s, frac));
						int t = ResourceLoader.mulFixed(v, ResourceLoader.fixedOne - ResourceLoader.mulFixed(s, ResourceLoader.fixedOne - frac));
						switch (sector)
						{
							case 0:
								red = ResourceLoader.fixedToInt(ResourceLoader.mulFixed(v, ColorMath.colorScale));
								green = ResourceLoader.fixedToInt(ResourceLoader.mulFixed(t, ColorMath.colorScale));
								blue = ResourceLoader.fixedToInt(ResourceLoader.mulFixed(p, ColorMath.colorScale));
								break;
							
							case 1:
								red = ResourceLoader.fixedToInt(ResourceLoader.mulFixed(q, ColorMath.colorScale));
								green = ResourceLoader.fixedToInt(ResourceLoader.mulFixed(v, ColorMath.colorScale));
								blue = ResourceLoader.fixedToInt(ResourceLoader.mulFixed(p, ColorMath.colorScale));
								break;
							
							case 2:
								red = ResourceLoader.fixedToInt(ResourceLoader.mulFixed(p, ColorMath.colorScale));
								green = ResourceLoader.fixedToInt(ResourceLoader.mulFixed(v, ColorMath.colorScale));
								blue = ResourceLoader.fixedToInt(ResourceLoader.mulFixed(t, ColorMath.colorScale));
								break;
							
							case 3:
								red = ResourceLoader.fixedToInt(ResourceLoader.mulFixed(p, ColorMath.colorScale));
								green = ResourceLoader.fixedToInt(ResourceLoader.mulFixed(q, ColorMath.colorScale));
								blue = ResourceLoader.fixedToInt(ResourceLoader.mulFixed(v, ColorMath.colorScale));
								break;
							
							case 4:
								red = ResourceLoader.fixedToInt(ResourceLoader.mulFixed(t, ColorMath.colorScale));
								green = ResourceLoader.fixedToInt(ResourceLoader.mulFixed(p, ColorMath.colorScale));
								blue = ResourceLoader.fixedToInt(ResourceLoader.mulFixed(v, ColorMath.colorScale));
								break;
							
							case 5:
								red = ResourceLoader.fixedToInt(ResourceLoader.mulFixed(v, ColorMath.colorScale));
								green = ResourceLoader.fixedToInt(ResourceLoader.mulFixed(p, ColorMath.colorScale));
								blue = ResourceLoader.fixedToInt(ResourceLoader.mulFixed(q, ColorMath.colorScale));
								break;
						}
						rgb = (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
					}
					ResourceLoader.graphics.setColor(rgb);
				}
				ResourceLoader.fillRect(ResourceLoader.graphics, GameState.scrollBase, GameState.scrollBaseY + row, width, 1);
			}
		}
		// Restores the full-screen clip for the drawing that follows.
		ResourceLoader.setClip(ResourceLoader.graphics, 0, 0, ResourceLoader.screenWidth, ResourceLoader.screenHeight);
		return GameState.scrollBase + width;
	}

	/**
	 * Allocates the eight six-column bubble records on first use and returns every one to free.
	 */
	public static void initEffects()
	{
		if (GameState.dialogItems == null)
		{
			GameState.dialogItems = new int[8][6];
		}
		for (int i = 0; i < 8; i++)
		{
			resetEffect(i);
		}
	}

	/**
	 * Free state: state 0, coordinates, mode and full width -1, current width 0. A mode of -1
	 * makes updatePhase skip the bubble; an index outside 0 to 7 or a missing table is ignored.
	 */
	private static void resetEffect(int index)
	{
		if (GameState.dialogItems != null)
		{
			if (index >= 0 && index < 8)
			{
				GameState.dialogItems[index][3] = 0;
				GameState.dialogItems[index][0] = -1;
				GameState.dialogItems[index][1] = -1;
				GameState.dialogItems[index][2] = -1;
				GameState.dialogItems[index][4] = -1;
				GameState.dialogItems[index][5] = 0;
			}
		}
	}

	/**
	 * Draws the bar-end marker at the bar's right end, never left of x 12, then the step number at
	 * the top right and the percentage within the step. The step number is one higher while
	 * dialogActive is 9, and in that case the marker frame 87 and the percentage are left out.
	 */
	private static void drawStatusBar(int barWidth, int y)
	{
		barWidth = Math.max(barWidth, 12);
		GameState.sprites[6].panel.draw(ResourceLoader.graphics, 84, barWidth, y, 0, 0, 0);
		// Once the position has left scrollMin, sprite 22 gets its panel and one-shot frame 64 at
		// the bar end; the null-panel check makes this happen only the first time.
		if (Actor.scrollMin != Actor.scrollPos)
		{
			if (GameState.sprites[22].panel == null)
			{
				GameState.sprites[22].setPanel(GameState.panels[9]);
				GameState.sprites[22].setFrame(64, 1);
				GameState.sprites[22].x = barWidth;
				GameState.sprites[22].y = GameState.scrollBaseY + 5;
			}
		}
		int i = Actor.scrollLimit;
		if (GameState.dialogActive == 9)
		{
			i++;
		}
		GameState.panels[3].setSize(2);
		GameState.panels[3].drawString(ResourceLoader.graphics, i + "", ResourceLoader.screenWidth - 15, 11, 17, true);
		if (GameState.dialogActive == 9)
		{
			return;
		}
		GameState.sprites[6].panel.draw(ResourceLoader.graphics, 87, barWidth, y, 0, 0, 0);
		i = Actor.scrollSteps[Actor.scrollLimit];
		int j = Actor.scrollPos;
		if (Actor.scrollLimit > 0)
		{
			i -= Actor.scrollSteps[Actor.scrollLimit - 1];
			j -= Actor.scrollSteps[Actor.scrollLimit - 1];
		}
		// Percent of the current step. Example: 80 of a 150 step is 0.533 in fixed point, times
		// 100, shown as 53%. The step length must not be zero.
		i = ResourceLoader.fixedToInt(ResourceLoader.divFixed(j, i) * 100);
		GameState.panels[1].setSize(0);
		GameState.panels[1].drawString(ResourceLoader.graphics, i + "%", barWidth + 3, y - 130, 17, true);
	}

	/**
	 * Builds the collision grid from tile layer 0: width is frameW[0][2] and height frameW[0][3],
	 * indexed y * width + x. Tile kinds 12 and 13 give value 1, 4 and 5 give 8, kind 8 gives 9 (8
	 * plus 1), tile indexes of 255 and above and other kinds give 0.
	 */
	public static void buildCollisionMap()
	{
		int n = Sprite.frameW[0][2];
		int m = Sprite.frameW[0][3];
		GameState.collisionA = new byte[(m + 1) * (n + 1)];
		GameState.collisionB = new byte[(m + 1) * (n + 1)];
		for (int x = 0; x < n; x++)
		{
			for (int y = 0; y < m; y++)
			{
				int i1 = Sprite.tileAt(0, x, y);
				if (i1 >= 255)
				{
					GameState.collisionA[y * n + x] = 0;
				}
				else if (i1 < 65535)
				{
					switch (GameState.tileKinds[i1])
					{
						case 0:
							GameState.collisionA[y * n + x] = 0;
							break;
						
						case 4:
						case 5:
							GameState.collisionA[y * n + x] = 8;
							break;
						
						case 12:
						case 13:
							GameState.collisionA[y * n + x] = 1;
							break;
						
						case 8:
							GameState.collisionA[y * n + x] = 9;
							break;
						
						default:
							GameState.collisionA[y * n + x] = 0;
							break;

					}
				}
				else
				{
					GameState.collisionA[y * n + x] = 0;
				}
			}
		}
		// collisionMap refers to the same array as collisionA, so later block and footprint edits
		// change collisionA too.
		GameState.collisionMap = GameState.collisionA;
	}

	/**
	 * Cells at column 0, row 0 or outside the grid count as blocked. Inside, a cell blocks when
	 * any of bits 1, 2 or 4 is set (static tile, actor block, footprint); value 8 alone does not
	 * block.
	 */
	static boolean isBlocked(int x, int y)
	{
		if (x > 0 && x < Sprite.frameW[0][2] && y > 0 && y < Sprite.frameW[0][3])
		{
			if (x < Sprite.frameW[0][2] && x >= 0 && y < Sprite.frameW[0][3] && y >= 0)
			{
				int index = x + Sprite.frameW[0][2] * y;
				return (GameState.collisionMap[index] & 0x7) != 0;
			}
			return false;
		}
		return true;
	}

	/**
	 * Sets (action 0) or clears (action 1) the bit value 2 in the 16-pixel cell under a type-4
	 * actor with data[8] == 1; other actions, actors or out-of-grid cells change nothing. Example:
	 * position 40,20 lands in cell 2,1.
	 */
	static void setActorBlock(Actor actor, int action)
	{
		if (actor != null)
		{
			if (actor.type == 4)
			{
				if (actor.data[8] == 1)
				{
					int cellX = ResourceLoader.fixedToInt(actor.posX) / 16;
					int cellY = ResourceLoader.fixedToInt(actor.posY) / 16;
					if (cellX >= 0 && cellX < Sprite.frameW[0][2] && cellY >= 0 && cellY < Sprite.frameW[0][3])
					{
						int index = cellX + Sprite.frameW[0][2] * cellY;
						switch (action)
						{
							case 0:
								GameState.collisionMap[index] |= 2;
								break;
							
							case 1:
								GameState.collisionMap[index] &= ~2;
								break;

						}
					}
				}
			}
		}
	}

	/**
	 * Sets bit value 4 in every 16-pixel cell covered by the actor's frame bounds. Accepted
	 * actors: type 16 with data[1] set, type 17 with data[0] set, and types 6, 25 and 22.
	 */
	static void markFootprint(Actor actor)
	{
		if (actor == null)
		{
			return;
		}
		if ((actor.type != 16 || actor.data[1] == 0) && (actor.type != 17 || actor.data[0] == 0))
		{
			if (actor.type != 6 && actor.type != 25 && actor.type != 22)
			{
				return;
			}
		}
		switch (actor.type)
		{
			case 6:
				actor.sprite.panel.getBounds(actor.data[0], 0, 0, GameState.bounds, 0, true);
				break;
			
			case 16:
				if (actor.sprite.panel.frameCount(actor.data[0]) < 1)
				{
					return;
				}
				// A type-16 actor whose frame data[0] has no frames leaves the map untouched.
				actor.sprite.panel.getFrameBounds(actor.data[0], 0, GameState.bounds, 0);
				break;
			
			case 17:
				actor.sprite.panel.getFrameBounds(actor.sprite.panelFrame(), 0, GameState.bounds, 0);
				break;

		}
		int x1 = GameState.bounds[0];
		int y1 = GameState.bounds[1];
		int x2 = GameState.bounds[0] + GameState.bounds[2];
		int y2 = GameState.bounds[1] + GameState.bounds[3];
		// Empty or negative bounds mark nothing.
		if (GameState.bounds[2] <= 0 || GameState.bounds[3] <= 0)
		{
			return;
		}
		int m;
		// Cells run from the first to the last covered pixel divided by 16. Example: bounds x -8,
		// width 40, position x 100 cover pixels 92 to 132, cells 5 to 8; cells outside the grid
		// are skipped.
		int cellStartX = (m = x1 + ResourceLoader.fixedToInt(actor.posX)) / 16;
		int cellStartY = (m = y1 + ResourceLoader.fixedToInt(actor.posY)) / 16;
		int cellEndX = (m = x2 + ResourceLoader.fixedToInt(actor.posX)) / 16;
		int cellEndY = (m = y2 + ResourceLoader.fixedToInt(actor.posY)) / 16;
		for (int i = 0; i < cellEndX - cellStartX + 1; i++)
		{
			for (int j = 0; j < cellEndY - cellStartY + 1; j++)
			{
				if (cellStartX + i >= 0 && cellStartY + j >= 0 && cellStartX + i < Sprite.frameW[0][2] && cellStartY + j < Sprite.frameW[0][3])
				{
					int index = cellStartX + i + Sprite.frameW[0][2] * (cellStartY + j);
					GameState.collisionMap[index] |= 4;
				}
			}
		}
	}

	/**
	 * Clears bit value 4 over the actor's bounds, computed as in markFootprint; only types 16, 6
	 * and 17 are handled and any other type returns at once.
	 */
	static void clearFootprint(Actor actor)
	{
		if (actor == null)
		{
			return;
		}
		switch (actor.type)
		{
			case 16:
				if (actor.sprite.panel.frameCount(actor.data[0]) < 1)
				{
					return;
				}
				actor.sprite.panel.getFrameBounds(actor.data[0], 0, GameState.bounds, 0);
				break;
			
			case 6:
				actor.sprite.panel.getBounds(actor.data[0], 0, 0, GameState.bounds, 0, true);
				break;
			
			case 17:
				actor.sprite.panel.getFrameBounds(actor.sprite.panelFrame(), 0, GameState.bounds, 0);
				break;
			
			default:
				return;

		}
		int x1 = GameState.bounds[0];
		int y1 = GameState.bounds[1];
		int x2 = GameState.bounds[0] + GameState.bounds[2];
		int y2 = GameState.bounds[1] + GameState.bounds[3];
		if (GameState.bounds[2] <= 0 || GameState.bounds[3] <= 0)
		{
			return;
		}
		int m;
		int cellStartX = (m = x1 + ResourceLoader.fixedToInt(actor.posX)) / 16;
		int cellStartY = (m = y1 + ResourceLoader.fixedToInt(actor.posY)) / 16;
		int cellEndX = (m = x2 + ResourceLoader.fixedToInt(actor.posX)) / 16;
		int cellEndY = (m = y2 + ResourceLoader.fixedToInt(actor.posY)) / 16;
		for (int i = 0; i < cellEndX - cellStartX + 1; i++)
		{
			for (int j = 0; j < cellEndY - cellStartY + 1; j++)
			{
				if (cellStartX + i >= 0 && cellStartY + j >= 0 && cellStartX + i < Sprite.frameW[0][2] && cellStartY + j < Sprite.frameW[0][3])
				{
					int index = cellStartX + i + Sprite.frameW[0][2] * (cellStartY + j);
					GameState.collisionMap[index] &= ~4;
				}
			}
		}
	}

	/**
	 * Reads one key and advances two key sequences and five toggles. The value -1 leaves progress
	 * as it is; any other wrong key restarts a sequence from its first element. Sequence B
	 * advances only while levelIndex is 6. Returns true only on completing a sequence, in which
	 * case the toggles are not checked for that key.
	 */
	public static boolean checkCheatCodes()
	{
		int c = ResourceLoader.readKey();
		if (c == GameState.cheatCodeA[GameState.cheatIndexA])
		{
			GameState.cheatIndexA++;
			if (GameState.cheatIndexA == GameState.cheatCodeA.length)
			{
				GameState.cheatIndexA = 0;
				// Completing sequence A sets a white message with its timer at 0.
				GameState.messageColor = 0xFFFFFF;
				GameState.messageTimer = 0;
				GameState.gameMessage = "CHEATER! All Achievements unlocked!";
				return true;
			}
		}
		else if (c != -1)
		{
			GameState.cheatIndexA = 0;
		}
		if (c == GameState.cheatCodeB[GameState.cheatIndexB] && GameState.levelIndex == 6)
		{
			GameState.cheatIndexB++;
			if (GameState.cheatIndexB == GameState.cheatCodeB.length)
			{
				GameState.cheatIndexB = 0;
				GameState.cheatUnlock = true;
				return true;
			}
		}
		else if (c != -1)
		{
			GameState.cheatIndexB = 0;
		}
		if (c == 7)
		{
			GameState.cheatFlag1 = !GameState.cheatFlag1;
		}
		if (c == 9)
		{
			GameState.cheatFlag2 = !GameState.cheatFlag2;
		}
		if (c == 13)
		{
			GameState.cheatFlag3 = !GameState.cheatFlag3;
		}
		if (c == 17)
		{
			GameState.cheatFlag4 = !GameState.cheatFlag4;
		}
		if (c == 16)
		{
			GameState.cheatFlag5 = !GameState.cheatFlag5;
		}
		return false;
	}

	/**
	 * Zeroes the two totals that scanScript adds to; scanCountC and scanCountD are not reset here.
	 */
	static void resetScriptCounters()
	{
		GameState.scriptCountA = 0;
		GameState.scriptCountB = 0;
	}

	/**
	 * Walks commands from offset while the opcode is at least 101 and returns the offset of the
	 * first lower opcode, left unread, or the data length. Opcode 101 skips two bytes, then its
	 * count byte, then count bytes and adds 1 to scriptCountA; every other opcode has a count byte
	 * then count 16-bit words and adds 2 * count + 2 to scriptCountB.
	 */
	static int scanScript(byte[] data, int offset)
	{
		boolean loop = true;
		while (loop && offset < data.length)
		{
			int cmd = ResourceLoader.readByte(data, offset) & 0xFF;
			offset++;
			if (cmd < 101)
			{
				loop = false;
				offset--;
				continue;
			}
			if (cmd == 101)
			{
				offset += 2;
			}
			int count = ResourceLoader.readByte(data, offset) & 0xFF;
			offset++;
			switch (cmd)
			{
				case 101:
					GameState.scriptCountA++;
					offset += count;
					break;
				
				case 129:
					GameState.scanCountC++;
					// Example: opcode 129 with count 3 adds 8 to scriptCountB and moves the offset
					// 8 bytes in all; opcodes 129 and 154 also add 1 to their own counters.
					GameState.scriptCountB += (count << 1) + 2;
					offset += count << 1;
					break;
				
				case 154:
					GameState.scanCountD++;
					GameState.scriptCountB += (count << 1) + 2;
					offset += count << 1;
					break;
				
				default:
					GameState.scriptCountB += (count << 1) + 2;
					offset += count << 1;
					break;

			}
		}
		return offset;
	}

	/**
	 * Replaces the 16-bit value at entry + 2 + 2 * offset in scriptBytes with its index in table,
	 * or -1 when absent. Example: table {5, 9, 12} turns 9 into 1; with duplicates the first index
	 * wins. The value is overwritten in place, so a second call on the same position looks up the
	 * index, not the original value.
	 */
	static void storeChoice(int entry, int offset, int[] table)
	{
		int pos = entry + 2 + (offset << 1);
		int idx = ResourceLoader.readShort(GameState.scriptBytes, pos) & 0xFFFF;
		int n = 0;
		while (n < table.length)
		{
			if (idx == table[n])
			{
				break;
			}
			n++;
		}
		if (n < table.length)
		{
			ResourceLoader.writeShort(GameState.scriptBytes, pos, (short)n);
		}
		else
		{
			ResourceLoader.writeShort(GameState.scriptBytes, pos, (short)-1);
		}
	}

	/**
	 * Each stack word holds the return position in the high 32 bits, the remaining command count
	 * in bits 16 to 31 and the slot in the low 16. Popping repeats while the restored count is 0,
	 * so nested calls that all ended on their last command return together.
	 */
	static void popScriptStack()
	{
		while (GameState.stackTop >= 0 && GameState.waitCount == 0)
		{
			GameState.scriptPos = (int)(GameState.stack[GameState.stackTop] >> 32);
			GameState.waitCount = (int)(GameState.stack[GameState.stackTop] >> 16 & 0xFFFF);
			GameState.curSlot = (int)(GameState.stack[GameState.stackTop] & 0xFFFF);
			GameState.stackTop--;
		}
	}

	/**
	 * Executes commands from scriptPos. Each command is an opcode, a count byte and that many
	 * 16-bit operands from scriptPos + 2, and waitCount holds how many remain in the current slot.
	 * Opcodes below 150 run in a loop within one call; the first opcode of 150 or more runs once,
	 * sets scriptRunning and returns false without moving scriptPos. Returns true when the slot
	 * and stack are used up.
	 */
	static boolean runScript()
	{
		int cmd = GameState.scriptBytes[GameState.scriptPos] & 0xFF;
		boolean done = false;
		if (GameState.waitCount > 0)
		{
			if (cmd == 153 || cmd == 119)
			{
				// a group with at most one parameter is selected directly
				GameState.skipFlag = false;
				int max = 2;
				if (cmd == 153)
				{
					max = findMaxParam(ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2));
				}
				else if (cmd == 119)
				{
					max = findMaxParam(ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2));
				}
				if (max <= 1)
				{
					cmd = 119;
					GameState.skipFlag = true;
				}
			}
		}
		while (GameState.waitCount > 0 && cmd < 150)
		{
			short id;
			short frame;
			Actor arr;
			switch (cmd)
			{
				case 110:
					id = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
					// Sets an animation frame; a type-15 actor first has its scroll mode reset and
					// a type-17 actor also records the frame.
					frame = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
					if ((arr = Actor.findById(id)) != null)
					{
						if (arr.sprite != null)
						{
							if (arr.type == 15)
							{
								ScrollController.updateMode(0, arr);
							}
							if (arr.type == 17)
							{
								arr.frameIndex = frame;
							}
							arr.sprite.setFrame(frame, -1);
						}
					}
					else
					{
						(new StringBuffer()).append("Script_ActionSF_SetAnim: No actor with id (").append(id).append(")");
					}
					break;
				
				case 111:
					id = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
					short value = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
					if (id >= 0)
					{
						// A negative id skips the write.
						GameState.actorData[id].data[0] = value;
					}
					break;
				
				case 112:
					id = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
					short param = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
					if (id >= 0 && param >= 0)
					{
						// The value's target field depends on the actor type: data[3] for type 53,
						// data[2] for 54 and 55, others unchanged.
						switch (GameState.actors[id].type)
						{
							case 53:
								GameState.actors[id].data[3] = param;
								break;
							
							case 54:
								GameState.actors[id].data[2] = param;
								break;
							
							case 55:
								GameState.actors[id].data[2] = param;
								break;

						}
					}
					break;
				
				case 113:
					id = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
					short type = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
					if (id >= 0)
					{
						switch (GameState.actors[id].type)
						{
							case 53:
								GameState.actors[id].data[0] = type;
								break;
							
							case 54:
								// For type 54, value 1 also sets data[4] to data[1] * 1000.
								if (type == 1)
								{
									if ((arr = GameState.actors[id]) != null)
									{
										arr.data[0] = 1;
										arr.data[4] = arr.data[1] * 1000;
									}
								}
								else
								{
									GameState.actors[id].data[0] = type;
								}
								break;
							
							case 55:
								GameState.actors[id].data[0] = type;
								break;
							
							case 56:
								GameState.actors[id].data[0] = type;
								break;

						}
					}
					break;
				
				case 115:
					id = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
					short x = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
					short y = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
					short dir = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6);
					short speed = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 8);
					// Speed 1 moves the actor at once: type 4 has its block bit cleared at the old
					// cell and set at the new one, other actors go through markFootprint before
					// the move and clearFootprint after. Positions are stored with 8 fraction
					// bits. Other speeds hand the move to state 115.
					if (speed == 1)
					{
						if ((arr = Actor.findById(id)) != null)
						{
							if (arr.type == 4)
							{
								setActorBlock(arr, 1);
							}
							else
							{
								markFootprint(arr);
							}
							arr.posX = x << 8;
							arr.posY = y << 8;
							if (arr.type == 4)
							{
								setActorBlock(arr, 0);
							}
							else
							{
								clearFootprint(arr);
							}
							Actor.updateSlots(arr);
						}
					}
					else
					{
						GameLogic2.enterState(115, id, x, y, dir);
					}
					break;
				
				case 118:
					GameLogic2.raiseMaxValue(ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2));
					break;
				
				case 119:
					ScriptRunner.selectGroup(ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2), false);
					// skipFlag marks a group chosen directly because it has at most one record;
					// input and wait handling run at once before the flag is cleared.
					if (GameState.skipFlag)
					{
						GameLogic2.refreshFlags();
						GameLogic2.handleInput();
						GameLogic2.tickWait();
						GameState.skipFlag = false;
					}
					break;
				
				case 120:
					id = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
					// Operands are read at +2, +6, +8 and +12, so the second and fourth operands
					// are not used.
					short slot = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
					short role = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6);
					short typeId = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 10);
					// id 1 writes the x, y and column 5 value of the active slot's first record
					// and re-resolves all targets; any other id sets only column 5 to 1.
					// activeEntry must be 0 to 2 here.
					if (id == 1)
					{
						GameState.hudSlots[GameState.activeEntry][2] = slot;
						GameState.hudSlots[GameState.activeEntry][3] = role;
						GameState.hudSlots[GameState.activeEntry][5] = typeId;
						updateHudSlots();
					}
					else
					{
						GameState.hudSlots[GameState.activeEntry][5] = 1;
					}
					break;
				
				case 121:
					GameLogic2.enterState(108, 7 + ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2), 0, -1, -1);
					break;
				
				case 122:
					if ((arr = Actor.findById(ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2))) != null)
					{
						// Operand 1 hides the actor and any other value shows it; a type-16 actor
						// clears its footprint when shown and marks it when hidden.
						arr.visible = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2) == 1 ? false : true;
						if (arr.type == 16)
						{
							if (arr.visible)
							{
								clearFootprint(arr);
							}
							else
							{
								markFootprint(arr);
							}
						}
					}
					break;
				
				case 123:
					GameLogic2.enterState(120, ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2), -1, -1, -1);
					break;
				
				case 124:
					GameState.levelMode = 2;
					GameState.gameStateParam = 6;
					GameFlow.setRequestedLevel(4);
					break;
				
				case 126:
					GameLogic2.configureStateTable(ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 8), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 10), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 12), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 14), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 16), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 18), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 20), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 22), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 24), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 26), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 28), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 30), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 32), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 34));
					break;
				
				case 127:
					GameState.setFlag(ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2));
					break;
				
				case 128:
					GameLogic2.configureState(ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 8), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 10));
					break;
				
				case 129:
					// Actor.game picks the operand set: 0 uses operands one to four, 1 uses five
					// to eight, other values do nothing.
					if (Actor.game == 0)
					{
						GameLogic2.applyAction(ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6), false);
					}
					else if (Actor.game == 1)
					{
						GameLogic2.applyAction(ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 8), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 10), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 12), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 14), false);
					}
					break;
				
				case 132:
					GameLogic2.enterState(116, ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2), -1, -1, -1);
					break;
				
				case 133:
					id = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
					short op = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
					short flag = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
					// op 0 sets the counter, 1 adds, 2 subtracts, any other op leaves it. Setting
					// counter 7 to 1 or 0 also sets or clears counterFlag.
					int res = GameState.counters[id];
					switch (op)
					{
						case 0:
							res = flag;
							break;
						
						case 1:
							res += flag;
							break;
						
						case 2:
							res -= flag;
							break;

					}
					GameState.counters[id] = res;
					if (id == 7 && op == 0)
					{
						if (flag == 1)
						{
							GameState.counterFlag = true;
						}
						else if (flag == 0)
						{
							GameState.counterFlag = false;
						}
					}
					break;
				
				case 134:
					GameLogic2.enterState(125, ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2), -1, -1, -1);
					break;
				
				case 135:
					id = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
					short state = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
					if ((arr = Actor.findById(id)) != null)
					{
						arr.data[2] = state;
					}
					else
					{
						(new StringBuffer()).append("Script_ActionSF_SetDoorState: No door with id (").append(id).append(")");
					}
					break;
				
				case 136:
					GameLogic2.clearEntrySlot(ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4));
					break;
				
				case 137:
					ScrollController.removeSlotValue(ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2));
					break;
				
				case 138:
					GameLogic.clearScene();
					break;
				
				case 139:
					GameLogic2.unlockFeature(ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2));
					break;
				
				case 140:
					if ((arr = Actor.findById(id = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2))) != null)
					{
						if (arr.type == 26)
						{
							GameLogic.clearActor(arr);
						}
					}
					break;
				
				case 142:
					// Returns to scrollMin, clears the scene and ends the script at once;
					// waitCount is not decremented.
					Actor.scrollPos = Actor.scrollMin;
					GameLogic.clearScene();
					ResourceLoader.nextScript = -1;
					return false;
				
				case 143:
					GameLogic2.setFlagSlot(ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2));
					break;
				
				case 144:
					GameLogic2.enterState(108, ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2), 1, -1, -1);
					break;
				
				case 147:
					GameState.queueEvent(27);
					break;
				
				case 148:
					id = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
					x = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
					short mode = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
					// Mode 1 stops the shake; otherwise the first two operands become its x and y
					// amounts with 8 fraction bits.
					if (mode == 1)
					{
						GameState.shakeActive = false;
					}
					else
					{
						GameState.shakeActive = true;
						GameState.shakeX = id << 8;
						GameState.shakeY = x << 8;
					}
					break;
				
				case 149:
					GameState.cursorId = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
					break;

			}
			// Every command above, and opcode 114, which the switch does not handle, counts
			// against the slot.
			GameState.waitCount--;
			boolean jump = cmd == 114;
			// Moves on when commands remain or for a 114 jump; after the last command of a slot
			// scriptPos stays on it and the stack is consulted instead.
			if (!(GameState.waitCount <= 0 && !jump))
			{
				int lastPos = GameState.scriptPos;
				if (GameState.waitCount > 0)
				{
					// The next command starts 2 + 2 * operand count bytes later.
					GameState.scriptPos += 2 + ((GameState.scriptBytes[GameState.scriptPos + 1] & 0xFF) << 1);
				}
				if (jump)
				{
					// push the return position and continue in the called slot
					if (GameState.stackTop < 9)
					{
						GameState.stackTop++;
						// Up to ten frames are kept (indices 0 to 9); when full the jump still
						// happens but no return position is saved.
						GameState.stack[GameState.stackTop] = (long)GameState.scriptPos << 32 | (GameState.waitCount & 0xFFFF) << 16 | GameState.curSlot & 0xFFFF;
					}
					// The target slot is the 114 command's first operand; jumpTable gives its
					// start and paramLengths its command count.
					GameState.curSlot = ResourceLoader.readShort(GameState.scriptBytes, lastPos + 2);
					GameState.scriptPos = GameState.jumpTable[GameState.curSlot];
					GameState.waitCount = GameState.paramLengths[GameState.curSlot] & 0xFF;
				}
			}
			else if (GameState.stackTop >= 0)
			{
				ScriptRunner2.popScriptStack();
			}
			// The 153 or 119 check is repeated for each new command so a one-record group also
			// runs directly in this loop.
			if (GameState.waitCount <= 0 || (cmd = GameState.scriptBytes[GameState.scriptPos] & 0xFF) != 153 && cmd != 119)
			{
				continue;
			}
			GameState.skipFlag = false;
			int max = 2;
			if (cmd == 153)
			{
				max = findMaxParam(ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2));
			}
			else if (cmd == 119)
			{
				max = findMaxParam(ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2));
			}
			if (max <= 1)
			{
				cmd = 119;
				GameState.skipFlag = true;
			}
		}
		// A command of opcode 150 or more runs here once per call.
		if (GameState.waitCount > 0)
		{
			short id;
			short x;
			short y;
			short dir;
			short frame;
			Actor arr;
			switch (cmd)
			{
				case 150:
					id = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
					short key = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
					if ((arr = Actor.findById(id)) != null)
					{
						if (arr.sprite != null)
						{
							// Plays the key animation; the player or a type-17 actor also sets
							// playerFlag.
							arr.sprite.playFrame(key, 1, true);
							if (arr == GameState.playerActor)
							{
								GameState.playerFlag = true;
							}
							else if (arr.type == 17)
							{
								GameState.playerFlag = true;
							}
						}
					}
					break;
				
				case 151:
					GameLogic2.startDialog(ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6));
					break;
				
				case 152:
					id = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
					GameState.startHint(7);
					SceneData.clearUnused(id);
					ScrollController.updateMode(0, GameState.playerActor);
					// Sets the intro on sprite 0 with frame 16 at 120,70 and a 500 actor timer.
					Actor.timer = 500;
					GameState.introFrame = 0;
					GameState.introActive = true;
					GameState.sprites[0].setFrame(16, 1);
					GameState.sprites[0].x = 120;
					GameState.sprites[0].y = 70;
					break;
				
				case 153:
					GameLogic2.enterState(100, 0, ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2), -1, -1);
					break;
				
				case 154:
					id = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
					x = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
					GameState.eventArgA = id;
					GameState.eventArgB = x;
					GameState.queueEvent(7);
					break;
				
				case 155:
					// Only the second operand is passed; the first is not read.
					GameState.setDialog(ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2));
					break;
				
				case 157:
					id = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
					x = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2);
					y = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4);
					dir = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 6);
					GameLogic2.enterState(115, id, x, y, dir);
					// Moves like speed-2 opcode 115 and sets follow mode on the same actor id.
					GameState.followMode = true;
					Actor.followReady = false;
					Actor.selectedId = id;
					break;
				
				case 158:
					// Counts positive text ids among six operands starting at the fifth; the pick
					// indexes from the first of them, so usable ids must come first.
					int list = 0;
					for (int i = 0; i < 6; i++)
					{
						if (ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 8 + (i << 1)) > 0)
						{
							list++;
						}
					}
					int idx = ResourceLoader.randomInt(0, list);
					if (GameState.selectedActor != null && GameState.selectedActor.type == 4)
					{
						// With a type-4 selection the choice cycles through the list via
						// choiceCounter instead of being random.
						idx = (GameState.choiceCounter++ % list);
					}
					GameLogic2.startDialog(ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 8 + (idx << 1)), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4));
					break;
				
				case 159:
					int idx2 = ResourceLoader.randomInt(0, 2);
					if (GameState.selectedActor != null && GameState.selectedActor.type == 4)
					{
						// Type-4 selections choose by the parity of the actor id plus
						// choiceCounter; the counter is not advanced here.
						idx2 = ((GameState.selectedActor.id + GameState.choiceCounter) % 2);
					}
					GameLogic2.startDialog(ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 8 + (idx2 << 1)), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 4));
					break;
				
				case 160:
					id = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
					// Opcodes 160 and 164 are handled alike: the popup is reset at 6,212 and state
					// 103 gets the id and the sixth operand.
					frame = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 10);
					ScrollController.updateMode(0, GameState.playerActor);
					GameState.popupTimer = 0;
					GameState.popupX = 6;
					GameState.popupY = 212;
					GameState.popupClosed = false;
					GameState.popupFrame = 0;
					GameLogic2.enterState(103, id, frame, 0, -1);
					break;
				
				case 161:
					GameState.levelEnding = true;
					GameState.endingType = 2;
					GameFlow.setRequestedLevel(21);
					break;
				
				case 162:
					GameLogic2.enterState(120, ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2), -1, -1, -1);
					break;
				
				case 163:
					GameState.setVariable(ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2), ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 2));
					break;
				
				case 164:
					id = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
					frame = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2 + 10);
					ScrollController.updateMode(0, GameState.playerActor);
					GameState.popupTimer = 0;
					GameState.popupX = 6;
					GameState.popupY = 212;
					GameState.popupClosed = false;
					GameState.popupFrame = 0;
					GameLogic2.enterState(103, id, frame, 0, -1);
					break;
				
				case 165:
					id = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
					GameState.followMode = true;
					Actor.selectedId = id;
					Actor tmp = Actor.findById(id);
					// clearFootprint returns at once when findById yields null.
					clearFootprint(tmp);
					break;
				
				case 166:
					id = ResourceLoader.readShort(GameState.scriptBytes, GameState.scriptPos + 2);
					// Stores the player's integer position before a return to target id is queued.
					Actor.savedX = ResourceLoader.fixedToInt(GameState.playerActor.posX);
					Actor.savedY = ResourceLoader.fixedToInt(GameState.playerActor.posY);
					GameState.returnPending = true;
					GameState.returnDone = false;
					GameState.returnTarget = id;
					GameState.returnTimer = 0;
					break;

			}
			// A command of opcode 150 or more leaves the script marked running and the call
			// returns false.
			GameState.scriptRunning = 1;
		}
		else
		{
			GameState.scriptRunning = 0;
			// With no command left, the scene finishes only when no state parameter is pending,
			// nothing is loading, no return target is set, findFreeSlot gives 0 and no frames are
			// pending; otherwise only scriptRunning is cleared.
			if (GameState.gameStateParam == -1 && !GameState.sceneLoading && GameState.returnTarget == 0 && GameLogic2.findFreeSlot() == 0 && GameState.pendingFrames <= 0)
			{
				GameState.scriptFinished = true;
				GameState.scriptPaused = false;
				GameState.scriptBlocking = false;
				GameState.scriptSkipping = false;
				GameLogic.clearScene();
				GameLogic.initScene();
			}
			done = true;
		}
		return done;
	}
}
