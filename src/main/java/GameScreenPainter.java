/*
 * Draws the command panel's six menu views and the message strip, and runs the rules that act on
 * the shared game tables: level triggers, hero skills and their timed effects, health, hero levels
 * and experience, fog, the camera and cursor, per-tick unit movement and building upkeep. The
 * state sits in static fields, chiefly GameWorld's tables, where occupancy codes link map tiles to
 * rows of buildingSlots, levelProps and units. castSkill fills skillEffects rows. applyEffect and
 * removeEffect attach those rows to a unit's three effect slots and detach them, and getStat and
 * findEffectValue read the slots back. setHeroLevel and the pickup handling in updateUnit set
 * column 8 flags and counters on levelConditions rows, which checkCondition reads and clears when
 * updateConditions walks the trigger groups each tick.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Static routines over Game's shared tables. Grid cells encode what stands on a tile: 11000 +
 * index for buildings, 12000 + index for props and 13000 + index for units. Tiles are 24 px and
 * the screen is 0xB0 (176) px wide and 0xD0 (208) px high, with the map from y 38.
 */
public final class GameScreenPainter {

   /** Draws the 9 x 4 tiled panel background. */
   private static void drawTiledBackground(int px, int py) {
      // The 36 cells form 9 columns by 4 rows of 24 px, so the block is 216 x 96 px. For example,
      // j = 10 gives column 1, row 1 and a cell at (px + 24, py + 24). Every cell uses the same
      // frame, the low byte of tileMap[1][1]. Each caller narrows the clip first because the block
      // is wider than the 176 px screen.
      for (int j = 0; j < 36; j++) {
         int cellX = j % 9;
         int cellY = j / 9;
         GameWorld.tileSet.drawFrame(GameCanvas.screenGraphics, GameWorld.tileMap[1][1] & 0xFF,
            px + 0x18 * cellX, py + 0x18 * cellY, 0, 0, 0);
      }
   }

   /**
    * Draws the bottom command panel for GameWorld.menuView. A value of 0 or less draws nothing, 1
    * to 6 each pick one view method, and any other positive value draws only the base frame. The
    * origin (px, py) depends on the view, and every view except 1 centres its used top slots
    * horizontally. It also closes the hero view when that hero's unit is gone, in which case
    * nothing is drawn this frame.
    */
   static void drawCommandPanel() {
      // The hero view closes when the selected hero's unit is gone.
      if (GameWorld.menuView == 3 && (GameWorld.selectedHero < 0 || GameWorld.heroes[GameWorld.selectedHero][0] < 0
         || GameWorld.units[GameWorld.heroes[GameWorld.selectedHero][0]] == null
         || GameWorld.units[GameWorld.heroes[GameWorld.selectedHero][0]][5] <= 0)) {
         // Closing the view resets menu state and selection. inputMode is left as it is while
         // GameCanvas.gameMode is 6.
         GameWorld.menuState = 0;
         GameWorld.selectedBuilding = -1;
         GameWorld.animTick = 0;
         GameWorld.menuSelection = -1;
         if (GameCanvas.gameMode != 6) {
            GameWorld.inputMode = 0;
         }
         GameWorld.menuTimer = 0;
         // Returning here skips refreshMenu and every view, so a closed hero view leaves no panel
         // drawn on this call.
         return;
      } else {
         // Runs before any slot table is read below, so the slot count and the view methods all
         // work from the slot state left by this call.
         GameWorld.refreshMenu();
         if (GameWorld.menuView > 0) {
            // The default origin is (0, 145). View 1 uses a fixed (10, 106), view 3 moves up to y
            // 140 and view 5 to y 120, while views 2, 4 and 6 keep y 145. The x set here is kept
            // only for view 1, since every other view recomputes it from the slot count.
            int px = 0;
            int py = 0x91;
            if (GameWorld.menuView == 1) {
               px = 0x0A; py = 0x6A;
            } else if (GameWorld.menuView == 3) {
               py = 0x8C;
            } else if (GameWorld.menuView == 5) {
               py = 0x78;
            }
            int slotGap;
            int shownSlotCount;
            if (GameWorld.menuView != 1) {
               // Recruit view 2 spaces its slots 30 px apart and the other centred views 5 px,
               // with each slot 36 (0x24) px wide.
               slotGap = GameWorld.menuView == 2 ? 0x1E : 5;
               shownSlotCount = 0;
               // Counts the top slots whose value is 0 or more. With three used slots in view 4
               // the row is 3 * (0x24 + 5) - 5 = 118 px wide. Because the minus binds before the
               // shift, px becomes (176 - 118) >> 1 = 29.
               for (int j = 0; j < 4; j++) {
                  if (GameWorld.topSlots[j] >= 0) {
                     shownSlotCount++;
                  }
               }
               // Centres the used slots horizontally.
               px = 0xB0 - (shownSlotCount * (0x24 + slotGap) - slotGap) >> 1;
            }
            // Frame 0x21 goes at the screen's bottom edge before any view. Each view then draws
            // its own base frame at the same spot on top of it.
            GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0x21, 0, 0xD0, 0, 0, 0);
            // Each view method receives the origin computed above. View 6 comes last, so it needs
            // no break.
            switch (GameWorld.menuView) {
               case 1: drawTrainingView(px, py); break;
               case 2: drawRecruitView(px, py); break;
               case 3: drawHeroView(px, py); break;
               case 4: drawStatusView(px, py); break;
               case 5: drawHeroHallView(px, py); break;
               case 6:
                  drawUpgradeView(px, py);
            }
         }
         return;
      }
   }

   /**
    * Menu view 1: slots with unit pictures and the selected unit's details and cost. The pictures
    * are the units' idle animation from their own sheets (unitSheets), as drawWorld draws units.
    */
   private static void drawTrainingView(int px, int py) {
      // Side 0 uses a blue fill and any other side a red one. Every view repeats this pair, and
      // the two hero views add a darker pair for their body.
      int sideColor = GameWorld.playerSide == 0 ? 0x1417C7 : 0xA00408;
      GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0x20, 0, 0xD0, 0, 0, 0);
      int slotsX = px;
      int slotsY = py;
      GameCanvas.screenGraphics.setColor(sideColor);
      // Fills the 163 x 140 body at (7, 36) in the side colour before the tiles go on top, so the
      // part the clip below cuts off stays plain colour.
      GameCanvas.screenGraphics.fillRect(7, 0x24, 0xA3, 0x8C);
      // Every narrowed clip is followed by a reset to the full 176 x 208 screen, so later draws are
      // not cut.
      GameCanvas.screenGraphics.setClip(0, 0, 0xA8, 0x5F);
      // The clip ends at x 168 and y 95, so only the top 59 px of the 96 px tile block shows, and
      // its right edge stops 8 px short of the screen edge.
      drawTiledBackground(7, 0x24);
      GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
      GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0x16, 0x58, 0x72, 0, 0, 0);
      GameCanvas.screenGraphics.setColor(sideColor);
      // The 91 x 14 strip at (23, 6) is filled before header frame 0x14, so the side colour shows
      // through that frame.
      GameCanvas.screenGraphics.fillRect(0x17, 6, 0x5B, 0xE);
      GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0x14, 0x58, 0, 0, 0, 0);
      // Slot indices 0 to 3 map to columns 0, 1, 2, 2, so slots 2 and 3 share the third column, 82
      // px right of slotsX. The top row is drawn only while the cursor row (panelCursor[1]) is 0
      // or 1, because row 2 is the upgrade row.
      for (int l = 0; l < 4; l++) {
         int slotColumn = l < 2 ? l : 2;
         // A top slot whose value is 0 or more gets a frame, and value 1 also gets overlay 0x2C
         // further down. Frame 13 marks the cursor slot, which needs cursor row 0 and cursor
         // column l.
         if (GameWorld.topSlots[l] >= 0 && GameWorld.panelCursor[1] < 2) {
            GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0, slotsX + 0x29 * slotColumn, slotsY, 0, 0, 0);
            if (GameWorld.panelCursor[1] == 0 && GameWorld.panelCursor[0] == l) {
               GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 13, slotsX + 0x29 * slotColumn, slotsY, 0, 0, 0);
            }
            // The 25 x 25 clip keeps the unit sheet inside the slot. slotUnitType takes slot
            // numbers 1 to 4 for the top row and 5 to 8 for the bottom row. The sheet comes from
            // type column 20 and the animation is 2 + column 21 * 13, so column 21 = 1 plays
            // animation 15, shown at frame 0.
            GameCanvas.screenGraphics.setClip(slotsX + 0x07 + 0x29 * slotColumn, slotsY + 6, 0x19, 0x19);
            GameWorld.unitSheets[GameWorld.unitTypes[GameWorld.slotUnitType(l + 1)][20]].drawAnimFrame(GameCanvas.screenGraphics, 2 + GameWorld.unitTypes[GameWorld.slotUnitType(l + 1)][21] * 0x0D, 0, slotsX + 0x0A + 0x29 * slotColumn, slotsY + 6, 0, 0, 0);
            GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
            // The tutorial marker cycles frames 0 to 7 of animation 4 from effectSprites[4]. It
            // sits on the slot named by tutorialSlots[highlightIndex], where 0 to 3 name top slots
            // and 4 to 7 bottom slots. The length check stops the lookup once highlightIndex runs
            // past the list, and a top slot whose value is 1 never gets the marker.
            if (GameWorld.tutorialSlots != null && GameWorld.highlightIndex < GameWorld.tutorialSlots.length) {
               if (l == GameWorld.tutorialSlots[GameWorld.highlightIndex] && GameWorld.topSlots[l] != 1) {
                  GameWorld.effectSprites[4].drawAnimFrame(GameCanvas.screenGraphics, 4, GameWorld.animTick % 8, slotsX - 5 + 0x29 * slotColumn, slotsY, 0, 0, 0);
               }
            }
            if (GameWorld.topSlots[l] == 1) {
               GameCanvas.screenGraphics.setClip(slotsX + 0x07 + 0x29 * slotColumn, slotsY + 6, 0x19, 0x19);
               GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 0x2C, slotsX - 5 + 0x29 * slotColumn, slotsY, 0, 0, 0);
               GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
            }
         }
         // The bottom row is drawn whatever the cursor row is, starting at a fixed x of 10 and 40
         // px below the top row. A value above 0 adds overlay 0x2C inside the same clip.
         if (GameWorld.bottomSlots[l] >= 0) {
            GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0, 0x0A + 0x29 * slotColumn, slotsY + 0x28, 0, 0, 0);
            if (GameWorld.panelCursor[1] == 1 && GameWorld.panelCursor[0] == l) {
               GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 13, 0x0A + 0x29 * slotColumn, slotsY + 0x28, 0, 0, 0);
            }
            GameCanvas.screenGraphics.setClip(0x11 + 0x29 * slotColumn, slotsY + 0x28 + 6, 0x19, 0x19);
            GameWorld.unitSheets[GameWorld.unitTypes[GameWorld.slotUnitType(l + 5)][20]].drawAnimFrame(GameCanvas.screenGraphics, 2 + GameWorld.unitTypes[GameWorld.slotUnitType(l + 5)][21] * 0x0D, 0, 0x11 + 0x29 * slotColumn, slotsY + 0x2E, 0, 0, 0);
            if (GameWorld.bottomSlots[l] > 0) {
               GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 0x2C, 0x0A + 0x29 * slotColumn, slotsY + 0x28, 0, 0, 0);
            }
            GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
            if (GameWorld.tutorialSlots != null && GameWorld.highlightIndex < GameWorld.tutorialSlots.length && l + 4 == GameWorld.tutorialSlots[GameWorld.highlightIndex]) {
               GameWorld.effectSprites[4].drawAnimFrame(GameCanvas.screenGraphics, 4, GameWorld.animTick % 8, 5 + 0x29 * slotColumn, slotsY + 0x0C, 0, 0, 0);
            }
         }
      }
      // The three upgrade slots take the top row's place only while the cursor is on row 2. Each
      // icon is the upgrade id in column 0x19 + l of the selected building's type, so
      // selectedBuilding must index a buildingSlots row whenever this row is shown.
      for (int l = 0; l < 3; l++) {
         if (GameWorld.upgradeSlots[l] >= 0 && GameWorld.panelCursor[1] == 2) {
            GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0, 0x32 + 0x24 * l, slotsY, 0, 0, 0);
            if (GameWorld.panelCursor[1] == 2 && GameWorld.panelCursor[0] == l) {
               GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 13, 0x32 + 0x24 * l, slotsY, 0, 0, 0);
            }
            GameWorld.panelIcons.drawFrame(GameCanvas.screenGraphics, GameWorld.unitTypes[GameWorld.buildingSlots[GameWorld.selectedBuilding][3]][0x19 + l], 0x32 + 0x24 * l + 6, slotsY + 5, 0, 0, 0);
            if (GameWorld.upgradeSlots[l] == 1) {
               GameCanvas.screenGraphics.setClip(0x38 + 0x24 * l, slotsY + 5, 0x18, 0x19);
               GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 0x2C, 0x2D + 0x24 * l, slotsY, 0, 0, 0);
               GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
            }
         }
      }
      // The clip is reset once more before the text blocks, so no earlier narrow clip cuts them.
      GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
      GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 5, 0, 0, 0x16, 0x0A, 0x50, 0x0C, 0, 4);
      GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0x66, 0, 0x6E, 0x26, 0x82, 0x3E, 0, 4);
      GameCanvas.screenGraphics.setClip(0x1E, 0x28, 0x39, 0x2C);
      // The cursor's slot number is panelCursor[0] + panelCursor[1] * 4 + 1, so column 2 of row 1
      // is slot 7, the third bottom slot. The enlarged picture uses frame animTick % 10 / 5, which
      // stays 0 for five ticks and then 1 for five.
      GameWorld.unitSheets[GameWorld.unitTypes[GameWorld.slotUnitType(GameWorld.panelCursor[0] + GameWorld.panelCursor[1] * 4 + 1)][20]].drawAnimFrame(GameCanvas.screenGraphics, 2 + GameWorld.unitTypes[GameWorld.slotUnitType(GameWorld.panelCursor[0] + GameWorld.panelCursor[1] * 4 + 1)][21] * 0x0D, GameWorld.animTick % 10 / 5, 0x2A, 0x34, 0, 0, 0);
      GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
      // The unit's name is read from text group 5 at its type index, the same group the other
      // views use for type names.
      GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 5, 0 + GameWorld.slotUnitType(GameWorld.panelCursor[0] + GameWorld.panelCursor[1] * 4 + 1), 0, 0x6E, 0x30, 0x82, 0x3E, 0, 4);
      // Argument 0 carries the type's cost from column 0x10 into text 3 of group 2, which is drawn
      // next.
      GameCanvas.setTextArgument(0, GameWorld.unitTypes[GameWorld.slotUnitType(GameWorld.panelCursor[0] + GameWorld.panelCursor[1] * 4 + 1)][0x10]);
      if (GameWorld.gold >= GameWorld.unitTypes[GameWorld.slotUnitType(GameWorld.panelCursor[0] + GameWorld.panelCursor[1] * 4 + 1)][0x10]) {
         GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 3, 0, 0x6E, 0x3D, 0x5A, 0x48, 0, 8);
      } else {
         GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 3, 0, 0x6E, 0x3D, 0x5A, 0x48, 0, 8);
      }
      // The description is text 0x67 plus the slot index 0 to 7. Index 6, the third bottom slot,
      // shows text 109.
      GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0x67 + GameWorld.panelCursor[0] + GameWorld.panelCursor[1] * 4, 0, 7, 0x4E, 0xC2, 0x3E, 0, 1);
      // With enough gold the prompt is text 0x7B, otherwise text 0x0C. Both run across the full
      // width at y 98.
      if (GameWorld.gold >= GameWorld.unitTypes[GameWorld.slotUnitType(GameWorld.panelCursor[0] + GameWorld.panelCursor[1] * 4 + 1)][0x10]) {
         GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0x7B, 0, 0, 0x62, 0xB0, 0x3E, 0, 1);
      } else {
         GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0x0C, 0, 0, 0x62, 0xB0, 0x3E, 0, 1);
      }
      // Only in level 2, drawHint runs for steps 0 to 4 with 4 as the last step. The loop stops at
      // the first call that returns 1, so later steps are not asked on that frame.
      if (GameWorld.selectedLevel == 2) {
         for (int step = 0; step < 5; step++) {
            if (GameWorld.drawHint(step, 4) == 1) {
               return;
            }
         }
      }
   }

   /** Menu view 2: the selected building's slots, counts and its unit's details. */
   private static void drawRecruitView(int px, int py) {
      int sideColor = GameWorld.playerSide == 0 ? 0x1417C7 : 0xA00408;
      // Frame 0x1F is this view's base, in place of the 0x20 used by the other views.
      GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0x1F, 0, 0xD0, 0, 0, 0);
      int slotsX = px;
      int slotsY = py;
      int sprite = 0;
      int unitType = -1;
      GameWorld.fillRectangle(GameCanvas.screenGraphics, sideColor, 6, 0x5E, 0xA4, 0x52);
      // On the upgrade row only frame 0x15 is drawn here. unitType then stays -1, so the unit
      // picture and details further down are skipped.
      if (GameWorld.panelCursor[1] == 2) {
         GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0x15, 0x58, 0x68, 0, 0, 0);
      } else {
         GameCanvas.screenGraphics.setClip(0, 0, 0xAA, 0x64);
         drawTiledBackground(6, 0x21);
         GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
         GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0x16, 0x58, 0x72, 0, 0, 0);
         // Maps the selected building's type (column 3) to the unit type it offers. Some entries
         // switch to a second type once a researched flag is 1: type 0x13 shows unit 3 after
         // researched[5] == 1 and unit 2 before that. A building type not listed leaves unitType
         // at -1, which hides both the picture and the details.
         switch (GameWorld.buildingSlots[GameWorld.selectedBuilding][3]) {
            case 0x12: unitType = 1; break;
            case 0x13: unitType = GameWorld.researched[5] == 1 ? 3 : 2; break;
            case 0x17: unitType = 4; break;
            case 0x18: unitType = GameWorld.researched[3] == 1 ? 6 : 5; break;
            case 0x19: unitType = 7; break;
            case 0x30: unitType = 31; break;
            case 0x31: unitType = GameWorld.researched[0x0D] == 1 ? 32 : 32; break;
            case 0x35: unitType = 34; break;
            case 0x36: unitType = GameWorld.researched[0x0B] == 1 ? 36 : 35; break;
            case 0x37: unitType = 37;
         }
         if (unitType >= 0) {
            GameCanvas.screenGraphics.setClip(0x0F, 0x37, 0x55, 0x3C);
            // Any exception from the table lookups or the draw is caught and dropped, so an index
            // outside the tables costs only the picture. The clip reset after the block still
            // runs.
            try {
               int frameOffset = 0;
               GameWorld.unitSheets[GameWorld.unitTypes[unitType][0x14]].drawAnimFrame(GameCanvas.screenGraphics, 2 + GameWorld.unitTypes[unitType][0x15] * 0x0D, GameWorld.animTick % 10 / 5, 0x1E, 0x3C, 0, 0, 0);
            } catch (Exception exception) {
            }
            GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
         }
      }
      GameCanvas.screenGraphics.setColor(sideColor);
      GameCanvas.screenGraphics.fillRect(0x17, 6, 0x5B, 0xE);
      GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0x14, 0x58, 0, 0, 0, 0);
      // Top slots in this view are 66 (0x42) px apart, and each has frame 0x13 and a count above
      // it.
      for (int slot = 0; slot < 4; slot++) {
         if (GameWorld.topSlots[slot] >= 0 && GameWorld.panelCursor[1] < 2) {
            GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0x13, slotsX - 2 + 0x42 * slot, slotsY + 5 - 0x1E, 0, 0, 0);
            // The count is slotCounts[slot], turned into a string by appending it to an empty one.
            GameWorld.fontSprites[0].drawText(GameCanvas.screenGraphics, (new StringBuffer()).append("").append(GameWorld.slotCounts[slot]).toString(), slotsX + 0x2D + 0x42 * slot, slotsY + 0x11, 8);
            GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0, slotsX + 0x42 * slot, slotsY + 5, 0, 0, 0);
            // The cursor frame and interfaceSprite frames 0 and 2 beside the slot appear only
            // while selectionLocked is false.
            if (GameWorld.panelCursor[1] == 0 && GameWorld.panelCursor[0] == slot && !GameWorld.selectionLocked) {
               GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 13, slotsX + 0x42 * slot, slotsY + 5, 0, 0, 0);
               GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 0, slotsX + 0x24 + 0x42 * slot, slotsY + 2, 0, 0, 0);
               GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 2, slotsX + 0x24 + 0x42 * slot, slotsY + 0x17, 0, 0, 0);
            }
            // Values 0 and 1 draw the cursorSprite frame given by heroSlots[slot][0] less 5 per
            // side, so hero 7 on side 1 uses frame 2. Value 2 draws type 0x10's building sheet
            // instead.
            if (GameWorld.topSlots[slot] < 2) {
               GameWorld.cursorSprite.drawFrame(GameCanvas.screenGraphics, GameWorld.heroSlots[slot][0] - GameWorld.playerSide * 5, slotsX + 0x42 * slot, slotsY + 3 + 5, 0, 0, 0);
            } else {
               GameCanvas.screenGraphics.setClip(slotsX + 6 + 0x28 * slot, slotsY + 5, 0x18, 0x19);
               GameWorld.buildingSheets[GameWorld.unitTypes[0x10][0x14]].drawAnimFrame(GameCanvas.screenGraphics, GameWorld.unitTypes[0x10][0x15], 0, slotsX - 5 + 0x28 * slot, slotsY + 5, 0, 0, 0);
               GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
            }
            if (GameWorld.topSlots[slot] == 1) {
               GameCanvas.screenGraphics.setClip(slotsX + 0x42 * slot + 0, slotsY + 6, 0x19, 0x19);
               GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 0x2C, slotsX + 0x42 * slot, slotsY, 0, 0, 0);
               GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
            }
         }
         // Bottom slots here are 36 px apart from x 10. The picture comes from buildingSheets,
         // using the slot type's columns 20 and 21 directly as sheet and animation.
         if (GameWorld.bottomSlots[slot] >= 0) {
            GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0, 0x0A + 0x24 * slot, slotsY + 0x28, 0, 0, 0);
            if (GameWorld.panelCursor[1] == 1 && GameWorld.panelCursor[0] == slot) {
               GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 13, 0x0A + 0x24 * slot, slotsY + 0x28, 0, 0, 0);
            }
            GameCanvas.screenGraphics.setClip(0x0F + 0x24 * slot, slotsY + 0x28 + 3, 0x19, 0x19);
            GameWorld.buildingSheets[GameWorld.unitTypes[GameWorld.slotUnitType(slot + 5)][20]].drawAnimFrame(GameCanvas.screenGraphics, GameWorld.unitTypes[GameWorld.slotUnitType(slot + 5)][21], 0, 0x0A + 0x24 * slot, slotsY + 0x28, 0, 0, 0);
            if (GameWorld.bottomSlots[slot] > 0) {
               GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 0x2C, 0x0A + 0x24 * slot, slotsY + 0x28, 0, 0, 0);
            }
            GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
            if (GameWorld.tutorialSlots != null && GameWorld.highlightIndex < GameWorld.tutorialSlots.length && slot + 4 == GameWorld.tutorialSlots[GameWorld.highlightIndex]) {
               GameWorld.effectSprites[4].drawAnimFrame(GameCanvas.screenGraphics, 4, GameWorld.animTick % 8, 5 + 0x24 * slot, slotsY + 0x0C, 0, 0, 0);
            }
         }
      }
      for (int upgrade = 0; upgrade < 3; upgrade++) {
         if (GameWorld.upgradeSlots[upgrade] >= 0 && GameWorld.panelCursor[1] == 2) {
            GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0, 0x32 + 0x24 * upgrade, slotsY, 0, 0, 0);
            if (GameWorld.panelCursor[1] == 2 && GameWorld.panelCursor[0] == upgrade) {
               GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 13, 0x32 + 0x24 * upgrade, slotsY, 0, 0, 0);
            }
            GameWorld.panelIcons.drawFrame(GameCanvas.screenGraphics, GameWorld.unitTypes[GameWorld.buildingSlots[GameWorld.selectedBuilding][3]][0x19 + upgrade], 0x32 + 0x24 * upgrade + 6, slotsY + 5, 0, 0, 0);
            if (GameWorld.upgradeSlots[upgrade] == 1) {
               GameCanvas.screenGraphics.setClip(0x38 + 0x24 * upgrade, slotsY + 5, 0x18, 0x19);
               GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 0x2C, 0x2D + 0x24 * upgrade, slotsY, 0, 0, 0);
               GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
            }
         }
      }
      // The header names the selected building through group 5 at its type index.
      GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 5, 0 + GameWorld.buildingSlots[GameWorld.selectedBuilding][3], 0, 0x16, 0x0A, 0x50, 0x0C, 0, 4);
      // Text 0x78 at y 33 needs a nonzero recruitCount and a positive recruitSlots. Text 0x79 then
      // appears at y 40 when no slots are left, or at y 47 when recruitCount is positive, so at
      // most one copy of it is drawn.
      if (GameWorld.recruitCount != 0 && GameWorld.recruitSlots > 0) {
         GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0x78, 0, 0, 0x21, 0xB0, 0x0C, 0, 1);
      }
      if (GameWorld.recruitSlots == 0) {
         GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0x79, 0, 0, 0x28, 0xB0, 0x0C, 0, 1);
      } else if (GameWorld.recruitCount > 0) {
         GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0x79, 0, 0, 0x2F, 0xB0, 0x0C, 0, 1);
      }
      // Details need the cursor on row 0 and a mapped unit type. The name, the cost from column
      // 0x10 (text 3) and column 0x0F (text 4) all share argument 0, so each setTextArgument must
      // come just before its own text.
      if (GameWorld.panelCursor[1] == 0 && unitType >= 0) {
         GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 5, 0 + unitType, 0, 0x46, 0x46, 0x82, 0x3E, 0, 4);
         GameCanvas.setTextArgument(0, GameWorld.unitTypes[unitType][0x10]);
         GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 3, 0, 0x46, 0x53, 0x5A, 0x48, 0, 8);
         GameCanvas.setTextArgument(0, GameWorld.unitTypes[unitType][0x0F]);
         GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 4, 0, 0x6E, 0x53, 0x63, 0x52, 0, 8);
         // A cursor slot whose value is 1 shows text 0x63 alone. Otherwise, top slot 0 holding 2
         // picks text 1 and anything else picks text 0, and either is followed by text 0xAE.
         if (GameWorld.topSlots[GameWorld.panelCursor[0]] == 1) {
            GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0x63, 0, 0x28, 0x64, 0x82, 0x3E, 0, 4);
         } else if (GameWorld.topSlots[0] == 2) {
            GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 1, 0, 0x28, 0x3C, 0x82, 0x3E, 0, 4);
            GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0xAE, 0, 8, 0x64, 0xA1, 0x3E, 0, 1);
         } else {
            GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0, 0, 0x46, 0x3C, 0x82, 0x3E, 0, 4);
            GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0xAE, 0, 8, 0x64, 0xA1, 0x3E, 0, 1);
         }
      }
      // The level 2 hints here are steps 5 to 9, with 9 as the last step, stopping at the first
      // call that returns 1.
      if (GameWorld.selectedLevel == 2) {
         for (int step = 5; step < 10; step++) {
            if (GameWorld.drawHint(step, 9) == 1) {
               return;
            }
         }
      }
   }

   /** Menu view 3: the selected hero's level, health and mana bars, and skills. */
   private static void drawHeroView(int px, int py) {
      // Repeats the closing check from drawCommandPanel because refreshMenu runs between the two,
      // and every lookup below indexes heroes and units through selectedHero.
      if (GameWorld.menuView == 3 && (GameWorld.selectedHero < 0 || GameWorld.heroes[GameWorld.selectedHero][0] < 0
         || GameWorld.units[GameWorld.heroes[GameWorld.selectedHero][0]] == null
         || GameWorld.units[GameWorld.heroes[GameWorld.selectedHero][0]][5] <= 0)) {
         GameWorld.menuState = 0;
         GameWorld.selectedBuilding = -1;
         GameWorld.animTick = 0;
         GameWorld.menuSelection = -1;
         if (GameCanvas.gameMode != 6) {
            GameWorld.inputMode = 0;
         }
         GameWorld.menuTimer = 0;
         return;
      } else {
         int sideColor = GameWorld.playerSide == 0 ? 0x1417C7 : 0xA00408;
         // The darker pair fills the body, and the brighter side colour is kept for the header
         // strip.
         int darkSideColor = GameWorld.playerSide == 0 ? 0x141763 : 0x480E0E;
         GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0x20, 0, 0xD0, 0, 0, 0);
         int slotsX = px;
         int slotsY = py;
         int expBar = 0;
         GameCanvas.screenGraphics.setColor(darkSideColor);
         GameCanvas.screenGraphics.fillRect(7, 0x24, 0xA2, 0x8C);
         GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0x16, 0x58, 0x72, 0, 0, 0);
         // The bar is computed only below the last level, so at the top level expBar stays 0. Its
         // width is the progress through the current level scaled to 64 px: with thresholds 100
         // and 300 and 200 experience, (200 - 100) * 64 / 200 = 32.
         if (GameWorld.heroes[GameWorld.selectedHero][3] < GameWorld.levelExperience.length - 1) {
            expBar = (GameWorld.heroes[GameWorld.selectedHero][4] - GameWorld.levelExperience[GameWorld.heroes[GameWorld.selectedHero][3]]) * 64 / (GameWorld.levelExperience[GameWorld.heroes[GameWorld.selectedHero][3] + 1] - GameWorld.levelExperience[GameWorld.heroes[GameWorld.selectedHero][3]]);
         }
         GameCanvas.screenGraphics.setColor(0xFF8400);
         GameCanvas.screenGraphics.fillRect(0x3E, 0x32, expBar, 8);
         GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0x19, 0x58, 0x0E, 0, 0, 0);
         // The portrait is cursorSprite frame selectedHero, so hero rows and portrait frames share
         // one index.
         GameWorld.cursorSprite.drawFrame(GameCanvas.screenGraphics, GameWorld.selectedHero, 0x1A, 0x34, 0, 0, 0);
         // Health is unit column 5. The base maximum is column 1 of the unit's type, before the
         // hero bonus added below.
         int hp = GameWorld.units[GameWorld.heroes[GameWorld.selectedHero][0]][5];
         int maxHp = GameWorld.unitTypes[GameWorld.units[GameWorld.heroes[GameWorld.selectedHero][0]][3]][1];
         int mana = 0;
         int maxMana = 0;
         int hpBar = 0;
         int manaBar = 0;
         GameCanvas.screenGraphics.setColor(0);
         // Maximum health is type column 1 plus heroStats column 7 times the level (heroes column
         // 3). This is the same formula as adjustHealthAt's.
         maxHp += GameWorld.heroStats[GameWorld.units[GameWorld.heroes[GameWorld.selectedHero][0]][0x0E]][7] * GameWorld.heroes[GameWorld.units[GameWorld.heroes[GameWorld.selectedHero][0]][0x0E]][3];
         // Mana is hero column 2 and its maximum is hero column 1. These are the two columns
         // castSkill resets when a skill is used, so the bar reads empty right after a cast.
         mana = GameWorld.heroes[GameWorld.units[GameWorld.heroes[GameWorld.selectedHero][0]][0x0E]][2];
         maxMana = GameWorld.heroes[GameWorld.units[GameWorld.heroes[GameWorld.selectedHero][0]][0x0E]][1];
         // Both bars are 16 px when full: 75 of 150 health gives 8 px, and 30 of 40 mana gives 12
         // px.
         hpBar = hp * 16 / maxHp;
         manaBar = mana * 16 / maxMana;
         GameCanvas.screenGraphics.setColor(0x888888);
         // A grey 17 x 7 box holds two black 17 x 3 outlines at y 75 and 78. They frame the 2 px
         // health bar above the 2 px mana bar.
         GameCanvas.screenGraphics.fillRect(0x23, 0x4B, 0x11, 7);
         GameCanvas.screenGraphics.setColor(0);
         GameCanvas.screenGraphics.drawRect(0x23, 0x4B, 0x11, 3);
         GameCanvas.screenGraphics.drawRect(0x23, 0x4E, 0x11, 3);
         // Bars over 6 px are green, 4 to 6 px yellow, and 3 px or less red, so 8 px is green, 5
         // px yellow and 3 px red.
         if (hpBar > 6) {
            GameCanvas.screenGraphics.setColor(65280);
         } else if (hpBar > 3) {
            GameCanvas.screenGraphics.setColor(16776960);
         } else {
            GameCanvas.screenGraphics.setColor(16711680);
         }
         GameCanvas.screenGraphics.fillRect(0x24, 0x4C, hpBar, 2);
         GameCanvas.screenGraphics.setColor(0x62E9F5);
         GameCanvas.screenGraphics.fillRect(0x24, 0x4F, manaBar, 2);
         GameCanvas.screenGraphics.setColor(sideColor);
         GameCanvas.screenGraphics.fillRect(0x17, 6, 0x5B, 0xE);
         GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0x14, 0x58, 0, 0, 0, 0);
         // Holds the skill id of the top slot under the cursor, and that value picks the caption
         // text below. It stays 0 while the cursor is on another row.
         int cursorSkill = 0;
         for (int slot = 0; slot < 4; slot++) {
            if (GameWorld.topSlots[slot] >= 0 && GameWorld.panelCursor[1] < 2) {
               GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0, slotsX + 0x24 * slot, slotsY, 0, 0, 0);
               if (GameWorld.panelCursor[1] == 0 && GameWorld.panelCursor[0] == slot) {
                  GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 13, slotsX + 0x24 * slot, slotsY, 0, 0, 0);
                  // Hero columns 6 to 9 hold the four skill ids that setHeroLevel fills in as
                  // levels unlock them.
                  cursorSkill = GameWorld.heroes[GameWorld.selectedHero][6 + slot];
               }
               if (GameWorld.topSlots[slot] < 2) {
                  // Slots whose value is below 2 show the skill's icon, frame skills column 0x0E
                  // of panelIcons.
                  GameWorld.panelIcons.drawFrame(GameCanvas.screenGraphics, GameWorld.skills[GameWorld.heroes[GameWorld.selectedHero][6 + slot]][0x0E], slotsX + 0x24 * slot + 6, slotsY + 5, 0, 0, 0);
               }
               if (GameWorld.topSlots[slot] == 1) {
                  GameCanvas.screenGraphics.setClip(slotsX + 7 + 0x24 * slot, slotsY + 6, 0x19, 0x19);
                  GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 0x2C, slotsX - 5 + 0x24 * slot, slotsY, 0, 0, 0);
                  GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
               }
            }
            if (GameWorld.bottomSlots[slot] >= 0) {
               GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0, 0x0A + 0x24 * slot, slotsY + 0x2A, 0, 0, 0);
               if (GameWorld.panelCursor[1] == 1 && GameWorld.panelCursor[0] == slot) {
                  GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 13, 0x0A + 0x24 * slot, slotsY + 0x2A, 0, 0, 0);
               }
               // Every used bottom slot draws frame 0x66 + slot at the same spot (88, 144), so
               // when several are used the last one drawn is left on top.
               GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 0x66 + slot, 0x58, 0x90, 0, 0, 0);
               GameCanvas.screenGraphics.setClip(0x10 + 0x24 * slot, slotsY + 0x2F, 0x19, 0x19);
               GameWorld.buildingSheets[GameWorld.unitTypes[GameWorld.slotUnitType(slot + 5)][20]].drawAnimFrame(GameCanvas.screenGraphics, GameWorld.unitTypes[GameWorld.slotUnitType(slot + 5)][21], 0, 5 + 0x24 * slot, slotsY + 0x2A, 0, 0, 0);
               if (GameWorld.bottomSlots[slot] > 0) {
                  GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 0x2C, 5 + 0x24 * slot, slotsY + 0x2A, 0, 0, 0);
               }
               GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
               if (GameWorld.tutorialSlots != null && GameWorld.highlightIndex < GameWorld.tutorialSlots.length && slot + 4 == GameWorld.tutorialSlots[GameWorld.highlightIndex]) {
                  GameWorld.effectSprites[4].drawAnimFrame(GameCanvas.screenGraphics, 4, GameWorld.animTick % 8, 5 + 0x24 * slot, slotsY + 0x0C, 0, 0, 0);
               }
            }
         }
         for (int upgrade = 0; upgrade < 3; upgrade++) {
            if (GameWorld.upgradeSlots[upgrade] >= 0 && GameWorld.panelCursor[1] == 2) {
               GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0, 0x32 + 0x24 * upgrade, slotsY, 0, 0, 0);
               if (GameWorld.panelCursor[1] == 2 && GameWorld.panelCursor[0] == upgrade) {
                  GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 13, 0x32 + 0x24 * upgrade, slotsY, 0, 0, 0);
               }
               GameWorld.panelIcons.drawFrame(GameCanvas.screenGraphics, GameWorld.unitTypes[GameWorld.buildingSlots[GameWorld.selectedBuilding][3]][0x19 + upgrade], 0x32 + 0x24 * upgrade + 6, slotsY + 5, 0, 0, 0);
               if (GameWorld.upgradeSlots[upgrade] == 1) {
                  GameCanvas.screenGraphics.setClip(0x38 + 0x24 * upgrade, slotsY + 5, 0x18, 0x19);
                  GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 0x2C, 0x2D + 0x24 * upgrade, slotsY, 0, 0, 0);
                  GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
               }
            }
         }
         // The header names the hero's unit type through group 5.
         GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 5, 0 + GameWorld.units[GameWorld.heroes[GameWorld.selectedHero][0]][3], 0, 0x16, 0x0A, 0x64, 0x0C, 0, 4);
         int textId = 0;
         // Cursor skill 0 or 4 picks caption 94, and skill 3 picks caption 91. Any other id leaves
         // textId at 0.
         switch (cursorSkill) {
            case 0:
            case 4:
               textId = 94; break;

            case 3:
               textId = 91; break;
         }
         GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, textId, 0, 0x1E, 0x80, 0x50, 0x0C, 0, 4);
         // A slot whose value is 1 shows text 0x60. Value 0 shows text 0x5F with the skill's name
         // at column 0 plus 0x49 and its description at column 0 plus 0x38, so column 0 = 2 gives
         // texts 75 and 58. Other values show neither.
         if (GameWorld.topSlots[GameWorld.panelCursor[0]] == 1) {
            GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0x60, 0, 0x46, 0x41, 0x7D, 0x2A, 0, 4);
         } else if (GameWorld.topSlots[GameWorld.panelCursor[0]] == 0) {
            GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0x5F, 0, 0x46, 0x41, 0x7D, 0x2A, 0, 4);
            int nameText = GameWorld.skills[GameWorld.heroes[GameWorld.selectedHero][6 + GameWorld.panelCursor[0]]][0] + 0x49;
            int descText = GameWorld.skills[GameWorld.heroes[GameWorld.selectedHero][6 + GameWorld.panelCursor[0]]][0] + 0x38;
            GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, nameText, 0, 0x46, 0x4B, 0x7D, 0x0C, 0, 4);
            GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, descText, 0, 0x46, 0x55, 0x81, 0x34, 0, 4);
         }
         int duration = 0;
         // Column 3 is the duration castSkill receives, shown divided by 10, so 45 shows 4.
         // Values below 10 show text 7.
         if ((duration = GameWorld.skills[GameWorld.heroes[GameWorld.selectedHero][6 + GameWorld.panelCursor[0]]][3] / 10) == 0) {
            GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 7, 0, 0x78, 0x80, 0x50, 0x0C, 0, 4);
         } else {
            GameWorld.fontSprites[0].drawText(GameCanvas.screenGraphics, (new StringBuffer()).append("").append(duration).toString(), 0x78, 0x80, 4);
         }
         // Three interfaceSprite frames sit in one row at y 123, at x 10, 105 and 138. The
         // duration goes at x 120 and a number at x 154.
         GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 0x61, 10, 0x7B, 0, 0, 0);
         GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 0x60, 0x69, 0x7B, 0, 0, 0);
         GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 0x38, 0x8A, 0x7B, 0, 0, 0);
         GameWorld.fontSprites[0].drawText(GameCanvas.screenGraphics, (new StringBuffer()).append("").append(GameWorld.skills[GameWorld.panelCursor[0]][0x0C]).toString(), 0x9A, 0x80, 4);
         // The hero view's level 2 hints, steps 13 to 21 with 0x15 as the last step, run only
         // while the hero is still level 1.
         if (GameWorld.selectedLevel == 2 && GameWorld.heroes[GameWorld.selectedHero][3] == 1) {
            for (int step = 0x0D; step < 0x16; step++) {
               if (GameWorld.drawHint(step, 0x15) == 1) {
                  return;
               }
            }
         }
         return;
      }
   }

   /** Menu view 4: slots over the item grid with the inspected unit's large picture. */
   private static void drawStatusView(int px, int py) {
      int sideColor = GameWorld.playerSide == 0 ? 0x1417C7 : 0xA00408;
      GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0x20, 0, 0xD0, 0, 0, 0);
      int slotsX = px;
      int slotsY = py;
      GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0x20, 0, 0xD0, 0, 0, 0);
      GameWorld.fillRectangle(GameCanvas.screenGraphics, sideColor, 5, 0x26, 0xA3, 0x90);
      // The clip limits the tiles to x below 171 and y below 105, over the body filled just
      // before.
      GameCanvas.screenGraphics.setClip(0, 0, 0xAB, 0x69);
      drawTiledBackground(5, 0x28);
      GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
      GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0x16, 0x58, 0x77, 0, 0, 0);
      // The clip keeps the inspected unit's large picture below y 38, the top of the map area.
      // inspectedUnit must index a non-null units row.
      GameCanvas.screenGraphics.setClip(0, 0x26, 0xB0, 0xAA);
      GameWorld.unitSheets[GameWorld.unitTypes[GameWorld.units[GameWorld.inspectedUnit][3]][0x14]].drawAnimFrame(GameCanvas.screenGraphics, 2 + GameWorld.unitTypes[GameWorld.units[GameWorld.inspectedUnit][3]][0x15] * 0x0D, GameWorld.animTick % 10 / 5, 0x1E, 0x50, 0, 0, 0);
      GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
      GameCanvas.screenGraphics.setColor(sideColor);
      GameCanvas.screenGraphics.fillRect(0x17, 6, 0x5B, 0xE);
      GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0x14, 0x58, 0, 0, 0, 0);
      // Top slots here are 41 px apart from slotsX, while the bottom row uses 36 px steps from x
      // 10.
      for (int slot = 0; slot < 4; slot++) {
         if (GameWorld.topSlots[slot] >= 0 && GameWorld.panelCursor[1] < 2) {
            GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0, slotsX + 0x29 * slot, slotsY, 0, 0, 0);
            if (GameWorld.panelCursor[1] == 0 && GameWorld.panelCursor[0] == slot) {
               GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 13, slotsX + 0x29 * slot, slotsY, 0, 0, 0);
            }
            if (GameWorld.topSlots[slot] < 2) {
               GameWorld.cursorSprite.drawFrame(GameCanvas.screenGraphics, GameWorld.heroSlots[slot][0] - GameWorld.playerSide * 5, slotsX + 0x29 * slot, slotsY + 3, 0, 0, 0);
            } else {
               GameCanvas.screenGraphics.setClip(slotsX + 6 + 0x28 * slot, slotsY + 5, 0x18, 0x19);
               // Value 2 draws type 0x10's building sheet at animation column 21 * 3 + 1, so
               // column 21 = 2 plays animation 7.
               GameWorld.buildingSheets[GameWorld.unitTypes[0x10][0x14]].drawAnimFrame(GameCanvas.screenGraphics, GameWorld.unitTypes[0x10][0x15] * 3 + 1, 0, slotsX - 5 + 0x28 * slot, slotsY, 0, 0, 0);
               GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
            }
            if (GameWorld.topSlots[slot] == 1) {
               GameCanvas.screenGraphics.setClip(slotsX + 7 + 0x24 * slot, slotsY + 6, 0x19, 0x19);
               GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 0x2C, slotsX - 5 + 0x24 * slot, slotsY, 0, 0, 0);
               GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
            }
         }
         if (GameWorld.bottomSlots[slot] >= 0) {
            GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0, 0x0A + 0x24 * slot, slotsY + 0x28, 0, 0, 0);
            if (GameWorld.panelCursor[1] == 1 && GameWorld.panelCursor[0] == slot) {
               GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 13, 0x0A + 0x24 * slot, slotsY + 0x28, 0, 0, 0);
            }
            GameCanvas.screenGraphics.setClip(0x0F + 0x24 * slot, slotsY + 0x28 + 3, 0x19, 0x19);
            GameWorld.buildingSheets[GameWorld.unitTypes[GameWorld.slotUnitType(slot + 5)][20]].drawAnimFrame(GameCanvas.screenGraphics, GameWorld.unitTypes[GameWorld.slotUnitType(slot + 5)][21], 0, 0x0A + 0x24 * slot, slotsY + 0x28, 0, 0, 0);
            if (GameWorld.bottomSlots[slot] > 0) {
               GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 0x2C, 0x0A + 0x24 * slot, slotsY + 0x28, 0, 0, 0);
            }
            GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
            if (GameWorld.tutorialSlots != null && GameWorld.highlightIndex < GameWorld.tutorialSlots.length && slot + 4 == GameWorld.tutorialSlots[GameWorld.highlightIndex]) {
               GameWorld.effectSprites[4].drawAnimFrame(GameCanvas.screenGraphics, 4, GameWorld.animTick % 8, 5 + 0x24 * slot, slotsY + 0x0C, 0, 0, 0);
            }
         }
      }
      for (int upgrade = 0; upgrade < 3; upgrade++) {
         if (GameWorld.upgradeSlots[upgrade] >= 0 && GameWorld.panelCursor[1] == 2) {
            GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0, 0x32 + 0x24 * upgrade, slotsY, 0, 0, 0);
            if (GameWorld.panelCursor[1] == 2 && GameWorld.panelCursor[0] == upgrade) {
               GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 13, 0x32 + 0x24 * upgrade, slotsY, 0, 0, 0);
            }
            GameWorld.panelIcons.drawFrame(GameCanvas.screenGraphics, GameWorld.unitTypes[GameWorld.buildingSlots[GameWorld.selectedBuilding][3]][0x19 + upgrade], 0x32 + 0x24 * upgrade + 6, slotsY + 5, 0, 0, 0);
            if (GameWorld.upgradeSlots[upgrade] == 1) {
               GameCanvas.screenGraphics.setClip(0x38 + 0x24 * upgrade, slotsY + 5, 0x18, 0x19);
               GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 0x2C, 0x2D + 0x24 * upgrade, slotsY, 0, 0, 0);
               GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
            }
         }
      }
      // This view's header is the fixed text 0x61 rather than a type name.
      GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0x61, 0, 0x16, 0x0A, 0x50, 0x0C, 0, 4);
      // On row 0 the inspected unit's type name is shown. A cursor slot whose value is 1 adds text
      // 0x63, and any other value adds texts 0 and 0x7A.
      if (GameWorld.panelCursor[1] == 0) {
         GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 5, 0 + GameWorld.units[GameWorld.inspectedUnit][3], 0, 0x50, 0x46, 0x82, 0x3E, 0, 4);
         if (GameWorld.topSlots[GameWorld.panelCursor[0]] == 1) {
            GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0x63, 0, 0x50, 0x64, 0x82, 0x3E, 0, 4);
         } else {
            GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0, 0, 0x50, 0x3C, 0x82, 0x3E, 0, 4);
            GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0x7A, 0, 0x0D, 0x73, 0xB6, 0x3E, 0, 1);
         }
      }
   }

   /** Menu view 5: hero slots and the selected hero's name and cost. */
   private static void drawHeroHallView(int px, int py) {
      int sideColor = GameWorld.playerSide == 0 ? 0x1417C7 : 0xA00408;
      int darkSideColor = GameWorld.playerSide == 0 ? 0x141763 : 0x480E0E;
      GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0x20, 0, 0xD0, 0, 0, 0);
      int slotsX = px;
      int slotsY = py;
      // headerBottom is 4 plus the height of icon frame 0x17, which is drawn at y 4. Frame 0x15
      // therefore lands 71 px below the bottom of that header.
      int headerBottom = 4 + GameWorld.icons.getHeight(0x17);
      GameCanvas.screenGraphics.setColor(darkSideColor);
      // Two dark bands fill y 32 to 68 and y 71 to 171.
      GameCanvas.screenGraphics.fillRect(5, 0x20, 0xA3, 0x24);
      GameCanvas.screenGraphics.fillRect(5, 0x47, 0xA3, 0x64);
      GameCanvas.screenGraphics.setColor(0xBB6600);
      // The orange strip marks the active line. With a nonzero recruitCount and recruitSlots it
      // sits at y 46 on the upgrade row and at y 32 otherwise. Without them it sits at y 43.
      if (GameWorld.recruitCount != 0 && GameWorld.recruitSlots != 0) {
         if (GameWorld.panelCursor[1] == 2) {
            GameCanvas.screenGraphics.fillRect(5, 0x2E, 0xA4, 0x0F);
         } else {
            GameCanvas.screenGraphics.fillRect(5, 0x20, 0xA4, 0x0F);
         }
      } else {
         GameCanvas.screenGraphics.fillRect(5, 0x2B, 0xA3, 0x0F);
      }
      GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0x17, 0x58, 4, 0, 0, 0);
      GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0x15, 0x58, headerBottom + 0x47, 0, 0, 0);
      GameCanvas.screenGraphics.setColor(sideColor);
      GameCanvas.screenGraphics.fillRect(0x17, 6, 0x5B, 0xE);
      GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0x14, 0x58, 0, 0, 0, 0);
      for (int slot = 0; slot < 4; slot++) {
         if (GameWorld.topSlots[slot] >= 0 && GameWorld.panelCursor[1] < 2) {
            GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0, slotsX + 0x29 * slot, slotsY, 0, 0, 0);
            if (GameWorld.panelCursor[1] == 0 && GameWorld.panelCursor[0] == slot) {
               GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 13, slotsX + 0x29 * slot, slotsY, 0, 0, 0);
            }
            if (GameWorld.topSlots[slot] < 2) {
               GameWorld.cursorSprite.drawFrame(GameCanvas.screenGraphics, GameWorld.heroSlots[slot][0] - GameWorld.playerSide * 5, slotsX + 0x29 * slot, slotsY + 3, 0, 0, 0);
            } else {
               GameCanvas.screenGraphics.setClip(slotsX + 6 + 0x28 * slot, slotsY + 5, 0x18, 0x19);
               GameWorld.buildingSheets[GameWorld.unitTypes[0x10][0x14]].drawAnimFrame(GameCanvas.screenGraphics, GameWorld.unitTypes[0x10][0x15] * 3 + 1, 0, slotsX - 5 + 0x28 * slot, slotsY, 0, 0, 0);
               GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
            }
            if (GameWorld.topSlots[slot] == 1) {
               GameCanvas.screenGraphics.setClip(slotsX + 7 + 0x29 * slot, slotsY + 6, 0x19, 0x19);
               GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 0x2C, slotsX - 5 + 0x29 * slot, slotsY, 0, 0, 0);
               GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
            }
         }
         if (GameWorld.bottomSlots[slot] >= 0) {
            GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0, 0x0A + 0x29 * slot, slotsY + 0x28, 0, 0, 0);
            if (GameWorld.panelCursor[1] == 1 && GameWorld.panelCursor[0] == slot) {
               GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 13, 0x0A + 0x29 * slot, slotsY + 0x28, 0, 0, 0);
            }
            GameCanvas.screenGraphics.setClip(0x0F + 0x29 * slot, slotsY + 0x28 + 3, 0x19, 0x19);
            GameWorld.buildingSheets[GameWorld.unitTypes[GameWorld.slotUnitType(slot + 5)][20]].drawAnimFrame(GameCanvas.screenGraphics, GameWorld.unitTypes[GameWorld.slotUnitType(slot + 5)][21], 0, 0x0A + 0x29 * slot, slotsY + 0x28, 0, 0, 0);
            if (GameWorld.bottomSlots[slot] > 0) {
               GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 0x2C, 0x0A + 0x29 * slot, slotsY + 0x28, 0, 0, 0);
            }
            GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
            if (GameWorld.tutorialSlots != null && GameWorld.highlightIndex < GameWorld.tutorialSlots.length && slot + 4 == GameWorld.tutorialSlots[GameWorld.highlightIndex]) {
               GameWorld.effectSprites[4].drawAnimFrame(GameCanvas.screenGraphics, 4, GameWorld.animTick % 8, 5 + 0x29 * slot, slotsY + 0x0C, 0, 0, 0);
            }
         }
      }
      for (int upgrade = 0; upgrade < 3; upgrade++) {
         if (GameWorld.upgradeSlots[upgrade] >= 0 && GameWorld.panelCursor[1] == 2) {
            GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0, 0x32 + 0x24 * upgrade, slotsY, 0, 0, 0);
            if (GameWorld.panelCursor[1] == 2 && GameWorld.panelCursor[0] == upgrade) {
               GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 13, 0x32 + 0x24 * upgrade, slotsY, 0, 0, 0);
            }
            GameWorld.panelIcons.drawFrame(GameCanvas.screenGraphics, GameWorld.unitTypes[GameWorld.buildingSlots[GameWorld.selectedBuilding][3]][0x19 + upgrade], 0x32 + 0x24 * upgrade + 6, slotsY + 5, 0, 0, 0);
            if (GameWorld.upgradeSlots[upgrade] == 1) {
               GameCanvas.screenGraphics.setClip(0x38 + 0x24 * upgrade, slotsY + 5, 0x18, 0x19);
               GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 0x2C, 0x2D + 0x24 * upgrade, slotsY, 0, 0, 0);
               GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
            }
         }
      }
      GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 5, 0 + GameWorld.buildingSlots[GameWorld.selectedBuilding][3], 0, 0x16, 0x0A, 0x50, 0x0C, 0, 4);
      // Text 0x64 goes at y 46 when recruitCount is 0, or at y 33 when there are free slots. The
      // 0x79 line below follows the same rule as in the recruit view.
      if (GameWorld.recruitCount == 0) {
         GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0x64, 0, 0, 0x2E, 0xB0, 0x0C, 0, 1);
      } else if (GameWorld.recruitSlots > 0) {
         GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0x64, 0, 0, 0x21, 0xB0, 0x0C, 0, 1);
      }
      if (GameWorld.recruitSlots == 0) {
         GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0x79, 0, 0, 0x28, 0xB0, 0x0C, 0, 1);
      } else if (GameWorld.recruitCount > 0) {
         GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0x79, 0, 0, 0x2F, 0xB0, 0x0C, 0, 1);
      }
      if (GameWorld.panelCursor[1] == 0) {
         int heroId;
         int typeBase;
         // Hero ids under 5 map to unit types starting at 11, and higher ids to types starting at
         // 36, so hero 2 is type 13 and hero 7 is type 43. Both branches load the same heroId.
         if (GameWorld.heroSlots[GameWorld.panelCursor[0]][0] < 5) {
            heroId = GameWorld.heroSlots[GameWorld.panelCursor[0]][0];
            typeBase = 11;
         } else {
            heroId = GameWorld.heroSlots[GameWorld.panelCursor[0]][0];
            typeBase = 36;
         }
         // The cost is a third of the hero's maximum health as adjustHealthAt computes it: a base
         // of 120 plus 10 per level at level 3 gives 150 / 3 = 50.
         int cost = (GameWorld.unitTypes[heroId + typeBase][1] + GameWorld.heroStats[GameWorld.heroSlots[GameWorld.panelCursor[0]][0]][7] * GameWorld.heroes[GameWorld.heroSlots[GameWorld.panelCursor[0]][0]][3]) / 3;
         // A slot whose value is 1 shows only text 0x65, unless hero column 0 is -2. In that case
         // it shows the same name and cost lines as the other values.
         if (GameWorld.topSlots[GameWorld.panelCursor[0]] == 1) {
            if (GameWorld.heroes[GameWorld.heroSlots[GameWorld.panelCursor[0]][0]][0] != -2) {
               GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0x65, 0, 0, 0x62, 0xB0, 0x3E, 0, 1);
            } else {
               GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0x64, 0, 0x37, 0x4E, 0x82, 0x3E, 0, 4);
               // The name index is 0x0B plus the hero id, plus 30 for side 1, so hero 7 on side 1
               // reads group 5 entry 48.
               GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 5, 0x0B + GameWorld.heroSlots[GameWorld.panelCursor[0]][0] + GameWorld.playerSide * 0x1E, 0, 0x37, 0x58, 0x82, 0x3E, 0, 4);
               GameCanvas.setTextArgument(0, cost);
               GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 3, 0, 0x37, 0x6C, 0x5A, 0x48, 0, 4);
            }
         } else {
            GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0x64, 0, 0x37, 0x4E, 0x82, 0x3E, 0, 4);
            GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 5, 0x0B + GameWorld.heroSlots[GameWorld.panelCursor[0]][0] + GameWorld.playerSide * 0x1E, 0, 0x37, 0x58, 0x82, 0x3E, 0, 4);
            GameCanvas.setTextArgument(0, cost);
            GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 3, 0, 0x37, 0x6C, 0x5A, 0x48, 0, 4);
         }
      }
   }

   /** Menu view 6: unit slots and the selected upgrade's description, requirements and price. */
   private static void drawUpgradeView(int px, int py) {
      int sideColor = GameWorld.playerSide == 0 ? 0x1417C7 : 0xA00408;
      GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0x20, 0, 0xD0, 0, 0, 0);
      int slotsX = px;
      int slotsY = py;
      GameCanvas.screenGraphics.setColor(sideColor);
      GameCanvas.screenGraphics.fillRect(7, 0x24, 0xA3, 0x8C);
      GameCanvas.screenGraphics.setClip(0, 0, 0xA8, 0x5F);
      drawTiledBackground(7, 0x24);
      GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
      GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0x16, 0x58, 0x72, 0, 0, 0);
      GameCanvas.screenGraphics.setColor(sideColor);
      GameCanvas.screenGraphics.fillRect(0x17, 6, 0x5B, 0xE);
      GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0x14, 0x58, 0, 0, 0, 0);
      // Uses the same column layout as the training view, with slots 2 and 3 sharing the third
      // column. Here the pictures come from buildingSheets and show frame 3 of the animation.
      for (int l = 0; l < 4; l++) {
         int slotColumn = l < 2 ? l : 2;
         if (GameWorld.topSlots[l] >= 0 && GameWorld.panelCursor[1] < 2) {
            GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0, slotsX + 0x29 * slotColumn, slotsY, 0, 0, 0);
            if (GameWorld.panelCursor[1] == 0 && GameWorld.panelCursor[0] == l) {
               GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 13, slotsX + 0x29 * slotColumn, slotsY, 0, 0, 0);
            }
            GameCanvas.screenGraphics.setClip(slotsX + 0x07 + 0x29 * slotColumn, slotsY + 6, 0x19, 0x19);
            GameWorld.buildingSheets[GameWorld.unitTypes[GameWorld.slotUnitType(l + 1)][20]].drawAnimFrame(GameCanvas.screenGraphics, GameWorld.unitTypes[GameWorld.slotUnitType(l + 1)][21], 3, slotsX - 5 + 0x29 * slotColumn, slotsY, 0, 0, 0);
            GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
            // In this view a top slot is marked when its own index 0 to 3 is listed, whatever its
            // value.
            if (GameWorld.tutorialSlots != null && GameWorld.highlightIndex < GameWorld.tutorialSlots.length && l == GameWorld.tutorialSlots[GameWorld.highlightIndex]) {
               GameWorld.effectSprites[4].drawAnimFrame(GameCanvas.screenGraphics, 4, GameWorld.animTick % 8, slotsX - 5 + 0x29 * slotColumn, slotsY, 0, 0, 0);
            }
            if (GameWorld.topSlots[l] == 1) {
               GameCanvas.screenGraphics.setClip(slotsX + 0x07 + 0x29 * slotColumn, slotsY + 6, 0x19, 0x19);
               GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 0x2C, slotsX - 5 + 0x29 * slotColumn, slotsY, 0, 0, 0);
               GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
            }
         }
         if (GameWorld.bottomSlots[l] >= 0) {
            GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0, 0x0A + 0x29 * slotColumn, slotsY + 0x28, 0, 0, 0);
            if (GameWorld.panelCursor[1] == 1 && GameWorld.panelCursor[0] == l) {
               GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 13, 0x0A + 0x29 * slotColumn, slotsY + 0x28, 0, 0, 0);
            }
            GameCanvas.screenGraphics.setClip(0x11 + 0x29 * slotColumn, slotsY + 0x28 + 6, 0x19, 0x19);
            GameWorld.buildingSheets[GameWorld.unitTypes[GameWorld.slotUnitType(l + 5)][20]].drawAnimFrame(GameCanvas.screenGraphics, GameWorld.unitTypes[GameWorld.slotUnitType(l + 5)][21], 0, 0x0A + 0x29 * slotColumn, slotsY + 0x28, 0, 0, 0);
            if (GameWorld.bottomSlots[l] > 0) {
               GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 0x2C, 0x0A + 0x29 * slotColumn, slotsY + 0x28, 0, 0, 0);
            }
            GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
            if (GameWorld.tutorialSlots != null && GameWorld.highlightIndex < GameWorld.tutorialSlots.length && l + 4 == GameWorld.tutorialSlots[GameWorld.highlightIndex]) {
               GameWorld.effectSprites[4].drawAnimFrame(GameCanvas.screenGraphics, 4, GameWorld.animTick % 8, 5 + 0x29 * slotColumn, slotsY + 0x0C, 0, 0, 0);
            }
         }
      }
      for (int upgrade = 0; upgrade < 3; upgrade++) {
         if (GameWorld.upgradeSlots[upgrade] >= 0 && GameWorld.panelCursor[1] == 2) {
            GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 0, 0x32 + 0x24 * upgrade, slotsY, 0, 0, 0);
            if (GameWorld.panelCursor[1] == 2 && GameWorld.panelCursor[0] == upgrade) {
               GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 13, 0x32 + 0x24 * upgrade, slotsY, 0, 0, 0);
            }
            GameWorld.panelIcons.drawFrame(GameCanvas.screenGraphics, GameWorld.unitTypes[GameWorld.buildingSlots[GameWorld.selectedBuilding][3]][0x19 + upgrade], 0x32 + 0x24 * upgrade + 6, slotsY + 5, 0, 0, 0);
            if (GameWorld.upgradeSlots[upgrade] == 1) {
               GameCanvas.screenGraphics.setClip(0x38 + 0x24 * upgrade, slotsY + 5, 0x18, 0x19);
               GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 0x2C, 0x2D + 0x24 * upgrade, slotsY, 0, 0, 0);
               GameCanvas.screenGraphics.setClip(0, 0, 0xB0, 0xD0);
            }
         }
      }
      // Details show only while the cursor is on the upgrade row. The upgrade id is column 0x19 +
      // cursor column of the selected building's type. upgradeTypes gives its price in column 9
      // and two required building types in columns 7 and 8.
      if (GameWorld.panelCursor[1] == 2 && GameWorld.panelCursor[1] == 2) {
         short price = GameWorld.upgradeTypes[GameWorld.unitTypes[GameWorld.buildingSlots[GameWorld.selectedBuilding][3]][0x19 + GameWorld.panelCursor[0]]][9];
         int required1 = GameWorld.upgradeTypes[GameWorld.unitTypes[GameWorld.buildingSlots[GameWorld.selectedBuilding][3]][0x19 + GameWorld.panelCursor[0]]][7];
         int required2 = GameWorld.upgradeTypes[GameWorld.unitTypes[GameWorld.buildingSlots[GameWorld.selectedBuilding][3]][0x19 + GameWorld.panelCursor[0]]][8];
         // Each upgrade owns two consecutive texts, 0x80 + 2 * id and the one after it, so id 3
         // uses texts 134 and 135.
         GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0x80 + (GameWorld.unitTypes[GameWorld.buildingSlots[GameWorld.selectedBuilding][3]][0x19 + GameWorld.panelCursor[0]] << 1), 0, 0x14, 0x4E, 0x82, 0x3E, 0, 4);
         if (GameWorld.upgradeSlots[GameWorld.panelCursor[0]] == 1) {
            GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0x81 + (GameWorld.unitTypes[GameWorld.buildingSlots[GameWorld.selectedBuilding][3]][0x19 + GameWorld.panelCursor[0]] << 1), 0, 0x14, 0x62, 0x82, 0x3E, 0, 4);
            boolean hasFirst = false;
            boolean hasSecond = false;
            // Any live building counts toward the requirements: a non-null row with column 0 above
            // 0, of any side, since owner column 4 is not checked here.
            for (int b = 0; b < GameWorld.buildingSlots.length; b++) {
               if (GameWorld.buildingSlots[b] == null || GameWorld.buildingSlots[b][0] <= 0) {
                  continue;
               }
               if (GameWorld.buildingSlots[b][3] == required1) {
                  hasFirst = true;
               }
               if (GameWorld.buildingSlots[b][3] == required2) {
                  hasSecond = true;
               }
            }
            // A researched upgrade shows text 0xA0 only. If a required building is missing, it
            // shows text 0x77, both required names and the price. With both present and the
            // upgrade not yet researched, nothing more is drawn.
            if (GameWorld.researched[GameWorld.unitTypes[GameWorld.buildingSlots[GameWorld.selectedBuilding][3]][0x19 + GameWorld.panelCursor[0]]] == 1) {
               GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0xA0, 0, 0, 0x8A, 0xB0, 0x3E, 0, 1);
            } else if (!hasFirst || !hasSecond) {
               GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0x77, 0, 0x14, 0x80, 0x82, 0x3E, 0, 4);
               GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 5, 0 + required1, 0, 0x50, 0x80, 0x50, 0x0C, 0, 4);
               GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 5, 0 + required2, 0, 0x50, 0x8A, 0x50, 0x0C, 0, 4);
               if (GameWorld.gold < price) {
                  GameCanvas.setTextArgument(0, price);
                  GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 3, 0, 0x14, 0x58, 0x5A, 0x48, 0, 4);
               } else {
                  GameCanvas.setTextArgument(0, price);
                  GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 3, 0, 0x14, 0x58, 0x5A, 0x48, 0, 4);
               }
            }
         } else {
            // When this upgrade slot's value is not 1, the price, both upgrade texts and text 0x7E
            // are shown, without the requirement check.
            GameCanvas.setTextArgument(0, price);
            GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 3, 0, 0x14, 0x58, 0x5A, 0x48, 0, 4);
            GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0x80 + (GameWorld.unitTypes[GameWorld.buildingSlots[GameWorld.selectedBuilding][3]][0x19 + GameWorld.panelCursor[0]] << 1), 0, 0x14, 0x4E, 0x82, 0x3E, 0, 4);
            GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0x81 + (GameWorld.unitTypes[GameWorld.buildingSlots[GameWorld.selectedBuilding][3]][0x19 + GameWorld.panelCursor[0]] << 1), 0, 0x14, 0x62, 0x82, 0x3E, 0, 4);
            GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.interfaceSprite, 2, 0x7E, 0, 0, 0x8A, 0xB0, 0x3E, 0, 1);
         }
      }
   }

   /**
    * Stores a pickup in the first of the 20 levelPickups rows whose column 0 is 0, marking it with
    * kind 0xB in column 0 and 1 in column 3. When all 20 rows are taken, the pickup is dropped,
    * and every stored value is cut to a short. For type 3, updateUnit later pays amount - spread
    * plus nextRandom() % (2 * spread), so amount 50 with spread 10 starts from 40. updateUnit also
    * reports the id in column 8 to kind 6 triggers.
    */
   static void addPickup(int id, int frame, int type, int amount, int spread, int x, int y) {
      int slot;
      // The empty body only advances slot to the first free row, or to 20 when none is free.
      for (slot = 0; slot < 20 && GameWorld.levelPickups[slot][0] != 0; slot++) {
         ;
      }
      if (slot < 20) {
         GameWorld.levelPickups[slot][0] = 0xB;
         GameWorld.levelPickups[slot][1] = (short) x;
         GameWorld.levelPickups[slot][2] = (short) y;
         GameWorld.levelPickups[slot][3] = 1;
         GameWorld.levelPickups[slot][4] = (short) frame;
         GameWorld.levelPickups[slot][5] = (short) type;
         GameWorld.levelPickups[slot][6] = (short) amount;
         GameWorld.levelPickups[slot][7] = (short) spread;
         GameWorld.levelPickups[slot][8] = (short) id;
      }
   }

   /**
    * Puts unit unitRow in the first free alert slot (column 0 == -1). It is skipped when it lies within
    * 5 tiles on both axes of a slot before that one. An index outside units throws before anything
    * is written, and the exception is dropped.
    */
   static void addAttackAlert(int unitRow) {
      try {
         int j = 0;
         // Only a slot whose column 0 is -1 is free, and each free slot is tested against every
         // slot before it.
         for (j = 0; j < 3; j++) {
            if (GameWorld.alertSlots[j][0] == -1) {
               boolean tooClose = false;
               for (int other = 0; other < j; other++) {
                  if (GameWorld.units[unitRow] == null) {
                     continue;
                  }
                  if (Math.abs(GameWorld.units[unitRow][1] - GameWorld.alertSlots[other][1]) < 5 && Math.abs(GameWorld.units[unitRow][2] - GameWorld.alertSlots[other][2]) < 5) {
                     tooClose = true;
                  }
               }

               // A clash moves on to the next free slot. That slot is compared against the same
               // earlier slots and more, so once a clash happens, no later slot is taken.
               if (tooClose || GameWorld.units[unitRow] == null) {
                  continue;
               }
               GameWorld.alertSlots[j][0] = unitRow;
               GameWorld.alertSlots[j][1] = GameWorld.units[unitRow][1];
               GameWorld.alertSlots[j][2] = GameWorld.units[unitRow][2];
               // Column 3 starts at 10 for the new alert.
               GameWorld.alertSlots[j][3] = 10;
               return;
            }
         }
      } catch (Exception exception) {
      }
   }

   /**
    * Evaluates every trigger row once per tick. Rows with the same column 4 value in an unbroken
    * run form a group. Within a group, checkCondition runs row by row until one row is unmet, and
    * the group's last row decides whether to fire, using its own columns 9, 11, 12 and 13.
    * levelConditions must have at least one row, since row 0 seeds the first group.
    */
   static void updateConditions() {
      GameWorld.triggerTick++;
      boolean groupMet = true;
      short group = GameWorld.levelConditions[0][4];
      for (int i = 0; i < GameWorld.levelConditions.length; i++) {
         if (groupMet) {
            checkCondition(i);
            // After the first unmet row groupMet is false, so later rows in the same group are not
            // checked and keep column 14 at 0.
            if (GameWorld.levelConditions[i][14] == 0) {
               groupMet = false;
            }
         }
         // The last trigger of a group runs its event when all of the group's triggers are met.
         if (i == GameWorld.levelConditions.length - 1 || GameWorld.levelConditions[i + 1][4] != group) {
            if (groupMet) {
               // Column 12 is a run limit and column 13 a run counter, both on the group's last
               // row. With limit 0 the counter never moves, so while it is 0 the event fires on
               // every met tick. With limit 3 the counter reaches 3 on the third met tick and the
               // event fires once; the counter then passes the limit, so it never fires again.
               if (GameWorld.levelConditions[i][0xc] > 0) {
                  GameWorld.levelConditions[i][0xd]++;
               }
               if (GameWorld.levelConditions[i][0xc] == GameWorld.levelConditions[i][0xd]) {
                  // A limit above 1 with column 11 set fires column 11's event. Otherwise column
                  // 9's event is used, which is the only choice for limits 0 and 1.
                  if (GameWorld.levelConditions[i][0xc] > 1 && GameWorld.levelConditions[i][0xb] >= 0) {
                     LevelScreen.activateTrigger(GameWorld.levelConditions[i][0xb]);
                  } else {
                     LevelScreen.activateTrigger(GameWorld.levelConditions[i][9]);
                  }
               }
            }
            // Each group starts as met, so its first row is always checked.
            groupMet = true;
            if (i < GameWorld.levelConditions.length - 1) {
               group = GameWorld.levelConditions[i + 1][4];
            }
         }
         // Column 14 is cleared on every row after the group test has read it, so each tick's
         // result depends only on that tick's checks.
         GameWorld.levelConditions[i][0xe] = 0;
      }

      // A cursor trigger met this tick zeroes triggerTick only after the whole pass, so every row
      // in the pass saw the same tick count.
      if (GameWorld.triggerReset == 1) {
         GameWorld.triggerReset = 0;
         GameWorld.triggerTick = 0;
      }
   }

   /**
    * Sets column 14 to 1 when trigger conditionRow is met, by the kind in column 3. Kinds that use an area
    * take a tile from columns 1 and 2 and a size from columns 5 and 6. A negative conditionRow is ignored.
    */
   private static void checkCondition(int conditionRow) {
      if (conditionRow < 0) {
         return;
      }
      boolean met = false;
      // Each case leaves met false unless its test passes. The inversion at the end then decides
      // whether column 14 is set.
      switch (GameWorld.levelConditions[conditionRow][3]) {
         case 0:
            // Kind 0 scans an area of column 5 tiles wide and column 6 tiles high starting at
            // (column 1, column 2). An area at (4, 6) of size 2 x 1 covers (4, 6) and (5, 6). The
            // cursor on one of those tiles meets the trigger when column 7 is positive, or when
            // the cursor has moved and more than 10 ticks have passed since the last reset.
            for (int dx = 0; dx < GameWorld.levelConditions[conditionRow][5]; dx++) {
               for (int dy = 0; dy < GameWorld.levelConditions[conditionRow][6]; dy++) {
                  if (GameWorld.cursorTileX != GameWorld.levelConditions[conditionRow][1] + dx || GameWorld.cursorTileY != GameWorld.levelConditions[conditionRow][2] + dy) {
                     continue;
                  }
                  if (GameWorld.levelConditions[conditionRow][7] > 0 || GameWorld.cursorMoved && GameWorld.triggerTick > 10) {
                     // Asks updateConditions to restart triggerTick, so a moved cursor cannot meet
                     // another timed cursor trigger within the next 10 ticks.
                     GameWorld.triggerReset = 1;
                     met = true;
                  }
               }

            }

            break;

         case 1:
         case 2:
            // Kinds 1 and 2 compare a counter in column 8 with a target in column 7. With column 5
            // set to -3, any positive count meets the trigger instead. The counter is zeroed when
            // met, so a target of 3 needs three fresh counts for the next hit.
            if (GameWorld.levelConditions[conditionRow][5] == -3 && GameWorld.levelConditions[conditionRow][8] > 0 || GameWorld.levelConditions[conditionRow][5] != -3 && GameWorld.levelConditions[conditionRow][7] <= GameWorld.levelConditions[conditionRow][8]) {
               met = true;
               GameWorld.levelConditions[conditionRow][8] = 0;
            }
            break;

         case 3:
            // Kind 3 is met when script variable column 5 has reached the value in column 6. A
            // negative column 5 is never met and is never used as an index.
            if (GameWorld.levelConditions[conditionRow][5] >= 0 && GameWorld.scriptVariables[GameWorld.levelConditions[conditionRow][5]] >= GameWorld.levelConditions[conditionRow][6]) {
               met = true;
            }
            break;

         case 4:
            // Kind 4 picks its test from column 5: gold, free supply (supplyCap - supplyUsed), the
            // frame counter, or whole seconds of the level timer, each compared with column 7.
            switch (GameWorld.levelConditions[conditionRow][5]) {
               case 0:
                  if (GameWorld.gold >= GameWorld.levelConditions[conditionRow][7]) {
                     met = true;
                  }
                  break;

               case 1:
                  if (GameWorld.supplyCap - GameWorld.supplyUsed >= GameWorld.levelConditions[conditionRow][7]) {
                     met = true;
                  }
                  break;

               case 2:
                  // Column 8 = 0 needs animFrame to equal column 7 exactly. Any other column 8
                  // needs a multiple, so column 7 = 50 is met on frames 0, 50, 100 and so on.
                  if (GameWorld.levelConditions[conditionRow][8] == 0 && GameWorld.animFrame == GameWorld.levelConditions[conditionRow][7] || GameWorld.levelConditions[conditionRow][8] != 0 && GameWorld.animFrame % GameWorld.levelConditions[conditionRow][7] == 0) {
                     met = true;
                  }
                  break;

               case 3:
                  // Integer division gives whole seconds: 95 ticks at 10 ticks a second is 9. So
                  // column 7 = 9 is met while levelTimerTicks is 90 to 99 and the timer is active.
                  if (GameWorld.levelTimerTicks / GameCanvas.ticksPerSecond == GameWorld.levelConditions[conditionRow][7] && GameWorld.levelTimerActive != 0) {
                     met = true;
                  }
                  break;
            }
            break;

         case 5:
         case 9:
            // Kinds 5 and 9 scan the area for tiles holding units (codes 13000 and up). Column 7
            // picks which unit column is compared with column 8: 0 the hero id in column 14, 1
            // column 15, 2 the side in column 4, and 3 the type in column 3, where column 8 = -1
            // accepts any type. Kind 5 is met as soon as one unit matches.
            for (int tx = GameWorld.levelConditions[conditionRow][1]; tx < GameWorld.levelConditions[conditionRow][1] + GameWorld.levelConditions[conditionRow][5]; tx++) {
               for (int ty = GameWorld.levelConditions[conditionRow][2]; ty < GameWorld.levelConditions[conditionRow][2] + GameWorld.levelConditions[conditionRow][6]; ty++) {
                  if (GameWorld.occupancy[tx][ty] < 13000) {
                     continue;
                  }
                  switch (GameWorld.levelConditions[conditionRow][7]) {
                     case 0:
                        if (GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][14] != GameWorld.levelConditions[conditionRow][8]) {
                           // This break leaves only the inner switch, and the scan goes on to the
                           // next tile.
                           break;
                        }
                        if (GameWorld.levelConditions[conditionRow][3] == 5) {
                           met = true;
                           break;
                        }
                        // Kind 9 works out the tile the unit stepped from by moving against its
                        // facing in column 6, which uses the codes directionOf returns. Facing 0,
                        // 1 or 7 adds 1 to y and 3, 4 or 5 subtracts 1; facing 1, 2 or 3 subtracts
                        // 1 from x and 5, 6 or 7 adds 1, so facing 1 at (5, 5) gives (4, 6). The
                        // test then compares that tile with the area bounds and needs an offset of
                        // 24 or -24 in column 12 or 13.
                        int heroFromX = GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][1];
                        int heroFromY = GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][2];
                        switch (GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][6]) {
                           case 0:
                           case 1:
                           case 7:
                              heroFromY++;
                              break;

                           case 3:
                           case 4:
                           case 5:
                              heroFromY--;
                              break;
                        }
                        switch (GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][6]) {
                           case 1:
                           case 2:
                           case 3:
                              heroFromX--;
                              break;

                           case 5:
                           case 6:
                           case 7:
                              heroFromX++;
                              break;
                        }
                        if (GameWorld.levelConditions[conditionRow][1] >= heroFromX && GameWorld.levelConditions[conditionRow][2] >= heroFromY && GameWorld.levelConditions[conditionRow][1] + GameWorld.levelConditions[conditionRow][5] <= heroFromX && GameWorld.levelConditions[conditionRow][2] + GameWorld.levelConditions[conditionRow][6] <= heroFromY && (GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][12] == 24 || GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][13] == 24 || GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][12] == -24 || GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][13] == -24)) {
                           met = true;
                        }
                        break;

                     case 1:
                        if (GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][15] != GameWorld.levelConditions[conditionRow][8]) {
                           break;
                        }
                        if (GameWorld.levelConditions[conditionRow][3] == 5) {
                           met = true;
                           break;
                        }
                        // The same from-tile test as above, for units whose column 15 matches
                        // column 8.
                        int groupFromX = GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][1];
                        int groupFromY = GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][2];
                        switch (GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][6]) {
                           case 0:
                           case 1:
                           case 7:
                              groupFromY++;
                              break;

                           case 3:
                           case 4:
                           case 5:
                              groupFromY--;
                              break;
                        }
                        switch (GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][6]) {
                           case 1:
                           case 2:
                           case 3:
                              groupFromX--;
                              break;

                           case 5:
                           case 6:
                           case 7:
                              groupFromX++;
                              break;
                        }
                        if (GameWorld.levelConditions[conditionRow][1] >= groupFromX && GameWorld.levelConditions[conditionRow][2] >= groupFromY && GameWorld.levelConditions[conditionRow][1] + GameWorld.levelConditions[conditionRow][5] <= groupFromX && GameWorld.levelConditions[conditionRow][2] + GameWorld.levelConditions[conditionRow][6] <= groupFromY && (GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][12] == 24 || GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][13] == 24 || GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][12] == -24 || GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][13] == -24)) {
                           met = true;
                        }
                        break;

                     case 2:
                        if (GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][4] != GameWorld.levelConditions[conditionRow][8]) {
                           break;
                        }
                        if (GameWorld.levelConditions[conditionRow][3] == 5) {
                           met = true;
                           break;
                        }
                        // The same from-tile test, for units whose side matches column 8.
                        int sideFromX = GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][1];
                        int sideFromY = GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][2];
                        switch (GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][6]) {
                           case 0:
                           case 1:
                           case 7:
                              sideFromY++;
                              break;

                           case 3:
                           case 4:
                           case 5:
                              sideFromY--;
                              break;
                        }
                        switch (GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][6]) {
                           case 1:
                           case 2:
                           case 3:
                              sideFromX--;
                              break;

                           case 5:
                           case 6:
                           case 7:
                              sideFromX++;
                              break;
                        }
                        if (GameWorld.levelConditions[conditionRow][1] >= sideFromX && GameWorld.levelConditions[conditionRow][2] >= sideFromY && GameWorld.levelConditions[conditionRow][1] + GameWorld.levelConditions[conditionRow][5] <= sideFromX && GameWorld.levelConditions[conditionRow][2] + GameWorld.levelConditions[conditionRow][6] <= sideFromY && (GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][12] == 24 || GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][13] == 24 || GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][12] == -24 || GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][13] == -24)) {
                           met = true;
                        }
                        break;

                     case 3:
                        // Column 8 = -1 lets a unit of any type through to the test.
                        if (GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][3] != GameWorld.levelConditions[conditionRow][8] && GameWorld.levelConditions[conditionRow][8] != -1) {
                           break;
                        }
                        if (GameWorld.levelConditions[conditionRow][3] == 5) {
                           met = true;
                           break;
                        }
                        int typeFromX = GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][1];
                        int typeFromY = GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][2];
                        switch (GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][6]) {
                           case 0:
                           case 1:
                           case 7:
                              typeFromY++;
                              break;

                           case 3:
                           case 4:
                           case 5:
                              typeFromY--;
                              break;
                        }
                        switch (GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][6]) {
                           case 1:
                           case 2:
                           case 3:
                              typeFromX--;
                              break;

                           case 5:
                           case 6:
                           case 7:
                              typeFromX++;
                              break;
                        }
                        if (GameWorld.levelConditions[conditionRow][1] >= typeFromX && GameWorld.levelConditions[conditionRow][2] >= typeFromY && GameWorld.levelConditions[conditionRow][1] + GameWorld.levelConditions[conditionRow][5] <= typeFromX && GameWorld.levelConditions[conditionRow][2] + GameWorld.levelConditions[conditionRow][6] <= typeFromY && (GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][12] == 24 || GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][13] == 24 || GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][12] == -24 || GameWorld.units[GameWorld.occupancy[tx][ty] - 13000][13] == -24)) {
                           met = true;
                        }
                        break;
                  }
               }

            }

            break;

         case 6:
            // Kind 6 counts pickups. updateUnit raises column 8 for each pickup whose id matches
            // column 5, up to column 6. The trigger is met, and the count zeroed, once the count
            // reaches column 6.
            if (GameWorld.levelConditions[conditionRow][6] <= GameWorld.levelConditions[conditionRow][8]) {
               met = true;
               GameWorld.levelConditions[conditionRow][8] = 0;
            }
            break;

         case 7:
            // Kind 7 is met only on a tick when animFrame is 1.
            if (GameWorld.animFrame == 1) {
               met = true;
            }
            break;

         case 8:
            if (GameWorld.levelConditions[conditionRow][5] == 0) {
               // Kind 8 tests tagCounts for the three tags in columns 6 to 8, where a negative
               // entry means no tag. With column 5 = 0, every listed tag needs a positive count.
               // Otherwise the trigger is met unless all three tags are listed and all three
               // counts are 0 or less, so a single negative entry is enough to meet it.
               if ((GameWorld.levelConditions[conditionRow][6] < 0 || GameWorld.tagCounts[GameWorld.levelConditions[conditionRow][6]] > 0) && (GameWorld.levelConditions[conditionRow][7] < 0 || GameWorld.tagCounts[GameWorld.levelConditions[conditionRow][7]] > 0) && (GameWorld.levelConditions[conditionRow][8] < 0 || GameWorld.tagCounts[GameWorld.levelConditions[conditionRow][8]] > 0)) {
                  met = true;
               }
            } else if (!(GameWorld.levelConditions[conditionRow][6] >= 0 && GameWorld.tagCounts[GameWorld.levelConditions[conditionRow][6]] <= 0 && GameWorld.levelConditions[conditionRow][7] >= 0 && GameWorld.tagCounts[GameWorld.levelConditions[conditionRow][7]] <= 0 && GameWorld.levelConditions[conditionRow][8] >= 0 && GameWorld.tagCounts[GameWorld.levelConditions[conditionRow][8]] <= 0)) {
               met = true;
            }
            break;

         case 10:
            // Kind 10: setHeroLevel sets column 8 to 1 when hero column 5 reaches level column 6 (-1
            // means any level). The flag is cleared once read.
            if (GameWorld.levelConditions[conditionRow][8] == 1) {
               met = true;
               GameWorld.levelConditions[conditionRow][8] = 0;
            }
            break;

         case 11:
            // Kind 11 reads a single tile. A building there must have type column 5 and must have
            // column 8 at 0 or type 0. A unit there must have type column 5. Column 6 = 0 accepts
            // any owner, and column 6 = 1 needs owner column 7. A tile holding a prop or nothing
            // never meets it.
            short cell = GameWorld.occupancy[GameWorld.levelConditions[conditionRow][1]][GameWorld.levelConditions[conditionRow][2]];
            if (cell < 13000) {
               if (cell >= 11000 && cell < 12000 && GameWorld.levelConditions[conditionRow][5] == GameWorld.buildingSlots[cell - 11000][3] && (GameWorld.buildingSlots[cell - 11000][8] == 0 || GameWorld.buildingSlots[cell - 11000][3] == 0) && (GameWorld.levelConditions[conditionRow][6] == 0 || GameWorld.levelConditions[conditionRow][6] == 1 && GameWorld.levelConditions[conditionRow][7] == GameWorld.buildingSlots[cell - 11000][4])) {
                  met = true;
               }
            } else if (GameWorld.levelConditions[conditionRow][5] == GameWorld.units[cell - 13000][3] && (GameWorld.levelConditions[conditionRow][6] == 0 || GameWorld.levelConditions[conditionRow][6] == 1 && GameWorld.levelConditions[conditionRow][7] == GameWorld.units[cell - 13000][4])) {
               met = true;
            }
            break;

         case 12:
            // Kind 12 is a one-shot flag in column 8, set outside this method and cleared on the
            // tick it is read.
            if (GameWorld.levelConditions[conditionRow][8] > 0) {
               met = true;
               GameWorld.levelConditions[conditionRow][8] = 0;
            }
            break;

         case 13:
            // Kind 13 is met first when its counter in column 8 reaches column 7, and the counter
            // is then zeroed.
            if (GameWorld.levelConditions[conditionRow][7] <= GameWorld.levelConditions[conditionRow][8] && GameWorld.levelConditions[conditionRow][8] > 0) {
               GameWorld.levelConditions[conditionRow][8] = 0;
               met = true;
            }
            // Once the row's run limit in column 12 has been reached, the unit scan is skipped.
            if (GameWorld.levelConditions[conditionRow][0xc] != 0 && GameWorld.levelConditions[conditionRow][0xc] <= GameWorld.levelConditions[conditionRow][0xd]) {
               break;
            }
            // Any unit of type column 5 meets the trigger: column 6 = 0 needs unitStatus above 0,
            // and column 6 = 1 needs unitStatus of exactly 1.
            for (int unit = 0; unit < GameWorld.units.length; unit++) {
               if (GameWorld.units[unit] != null) {
                  if (GameWorld.levelConditions[conditionRow][5] == GameWorld.units[unit][3]) {
                     if (GameWorld.levelConditions[conditionRow][6] == 0 && GameWorld.unitStatus(unit) > 0) {
                        met = true;
                     } else if (GameWorld.levelConditions[conditionRow][6] == 1 && GameWorld.unitStatus(unit) == 1) {
                        met = true;
                     }
                  }
               }
            }
            break;

         // Kinds not listed are never met, though an inverted row of such a kind is met on every
         // tick.
         default:
            break;
      }
      // A positive column 10 inverts the trigger.
      if (GameWorld.levelConditions[conditionRow][0xa] > 0) {
         // Column 14 is only ever set to 1 here; updateConditions clears it.
         if (!met) {
            GameWorld.levelConditions[conditionRow][0xe] = 1;
         }
      } else if (met) {
         GameWorld.levelConditions[conditionRow][0xe] = 1;
      }
   }

   /**
    * Counts the marked animations of sprite set spriteSetIndex, from 0 to 5.
    */
   static int sumCounts(int spriteSetIndex) {
      // With animations 0 and 3 of the set marked, the result is 2. spriteSetIndex must be below
      // 20, the number of rows refreshFlags allocates.
      return GameWorld.spriteUsed[spriteSetIndex][0] + GameWorld.spriteUsed[spriteSetIndex][1] + GameWorld.spriteUsed[spriteSetIndex][2] + GameWorld.spriteUsed[spriteSetIndex][3] + GameWorld.spriteUsed[spriteSetIndex][4];
   }

   /**
    * Rebuilds GameWorld.spriteUsed from scratch as 20 sheets by 5 animations. First every live
    * unit marks its type's sheet (column 20) and animation (column 21). Then each stage flag equal
    * to 0 marks the unit types tied to that flag's index, chosen by playerSide.
    */
   static void refreshFlags() {
      GameWorld.spriteUsed = new byte[20][5];
      for (int i = 0; i < GameWorld.units.length; i++) {
         // Column 0 above 0 marks a live unit, and a negative type in column 3 is skipped before
         // the unitTypes lookup.
         if (GameWorld.units[i] != null && GameWorld.units[i][0] > 0) {
            if (GameWorld.units[i][3] >= 0) {
               GameWorld.spriteUsed[GameWorld.unitTypes[GameWorld.units[i][3]][20]][GameWorld.unitTypes[GameWorld.units[i][3]][21]] = 1;
            }
         }
      }

      int firstType = -1;
      int secondType = -1;
      for (int flagIndex = 0; flagIndex < GameWorld.stageFlags.length; flagIndex++) {
         if (GameWorld.stageFlags[flagIndex] == 0) {
            // Flag indices 1 to 4, 6 and 7 name unit types. Side 0 gets the low ids and any other
            // side gets ids 30 higher, so flag 2 on side 1 marks types 35 and 34.
            switch (flagIndex) {
               case 1:
                  firstType = GameWorld.playerSide != 0 ? 31 : 1;
                  break;

               case 2:
                  if (GameWorld.playerSide == 0) {
                     firstType = 5;
                     secondType = 4;
                  } else {
                     firstType = 35;
                     secondType = 34;
                  }
                  break;

               case 3:
                  firstType = GameWorld.playerSide != 0 ? 35 : 5;
                  break;

               case 4:
                  firstType = GameWorld.playerSide != 0 ? 32 : 2;
                  break;

               case 6:
                  firstType = GameWorld.playerSide != 0 ? 34 : 4;
                  break;

               case 7:
                  firstType = GameWorld.playerSide != 0 ? 37 : 7;
                  break;
            }
            if (firstType >= 0) {
               GameWorld.spriteUsed[GameWorld.unitTypes[firstType][20]][GameWorld.unitTypes[firstType][21]] = 1;
            }
            if (secondType >= 0) {
               GameWorld.spriteUsed[GameWorld.unitTypes[secondType][20]][GameWorld.unitTypes[secondType][21]] = 1;
            }
         }
      }

   }

   /**
    * Draws skill effects on unit unitRow at its tile position plus its offset, less 5 px.
    */
   static void drawUnitEffects(int unitRow) {
      boolean found = false;
      // Only hero units (column 14 of 0 or more) get this caster pass. Each active effect cast by
      // this unit draws animation 0x10 if its timer (column 2) is below 8 and its skill's column
      // 10 is not negative. The frame is the timer modulo 4 made positive, so a timer of -5 shows
      // frame 1.
      if (GameWorld.units[unitRow][0xe] >= 0) {
         for (int j = 0; j < GameWorld.skillEffects.length; j++) {
            if (GameWorld.skillEffects[j][0] >= 0 && GameWorld.skillEffects[j][3] == unitRow && GameWorld.skillEffects[j][2] < 8 && GameWorld.skills[GameWorld.skillEffects[j][0]][10] >= 0) {
               // The screen position is tile * 24, minus the camera, plus the step offset, with 38
               // added for the map's top edge and 5 taken from both axes. Tile (3, 2) with the
               // camera at (0, 0) and no offset draws at (67, 81).
               GameWorld.effectSprites[4].drawAnimFrame(GameCanvas.screenGraphics, 0x10, Math.abs(GameWorld.skillEffects[j][2] % 4), GameWorld.units[unitRow][1] * 24 - GameWorld.cameraX + GameWorld.units[unitRow][12] - 5, GameWorld.units[unitRow][2] * 24 - GameWorld.cameraY + GameWorld.units[unitRow][13] + 38 - 5, 0, 0, 0);
            }
         }

      }
      // The target pass draws each effect aimed at this unit (column 4), using its skill's
      // animation from column 11 and cycling through that animation's frame count. A negative
      // timer, such as the -5 start updateUnit can give, draws nothing here until it reaches 0.
      for (int k = 0; k < GameWorld.skillEffects.length; k++) {
         if (GameWorld.skillEffects[k][0] >= 0) {
            if (GameWorld.skillEffects[k][4] == unitRow) {
               found = true;
            }
            if (found) {
               if (GameWorld.skillEffects[k][2] >= 0 && GameWorld.skills[GameWorld.skillEffects[k][0]][10] >= 0 && GameWorld.skillEffects[k][2] >= 0) {
                  GameWorld.effectSprites[4].drawAnimFrame(GameCanvas.screenGraphics, GameWorld.skills[GameWorld.skillEffects[k][0]][11], GameWorld.skillEffects[k][2] % GameWorld.effectSprites[4].frameCounts[GameWorld.skills[GameWorld.skillEffects[k][0]][11]], GameWorld.units[unitRow][1] * 24 - GameWorld.cameraX + GameWorld.units[unitRow][12] - 5, GameWorld.units[unitRow][2] * 24 - GameWorld.cameraY + GameWorld.units[unitRow][13] + 38 - 5, 0, 0, 0);
               }
               // found is cleared after each draw, so each effect row is judged only on its own
               // target.
               found = false;
            }
         }
      }

   }

   /**
    * Lays out the objective list. Items whose column 4 is not 3 are visible, and a window of up to
    * four visible items is chosen. The panel height is that of the tallest run of four items, and
    * the list's target y centres the panel on y 104 with earlier items scrolled above it. The
    * starting y equals the target, so the list appears in place without sliding, and
    * objectiveBackdropPending is set to 1.
    */
   static void layoutQuestList() {
      GameWorld.objectivePanelHeight = 0;
      GameWorld.menuItemCount = 0;
      GameWorld.objectiveListY = 0;
      GameWorld.objectiveListTargetY = 0;
      GameWorld.firstShownObjective = 0;
      GameWorld.objectiveBackdropPending = 1;
      int i = 0;
      int top = 150;
      int k = 0;
      for (int item = 0; item < GameWorld.levelObjectives.length; item++) {
         if (GameWorld.levelObjectives[item][4] != 3) {
            GameWorld.menuItemCount++;
         }
      }

      if (GameWorld.menuItemCount > 4) {
         for (int item = 0; item < GameWorld.levelObjectives.length; item++) {
            if (GameWorld.levelObjectives[item][6] == 1) {
               GameWorld.firstShownObjective = item;
            }
         }

      }
      int visibleCount = GameWorld.menuItemCount;
      int first = -1;
      int counted = 0;
      // Scanning from the end, counted is the number of visible items from here to the last one.
      // The loop keeps the lowest index flagged with column 6 = 1 that still has more than four
      // visible items from it onward, and the window opens at that flag.
      for (int item = GameWorld.levelObjectives.length - 1; item >= 0; item--) {
         if (GameWorld.levelObjectives[item][4] != 3) {
            counted++;
         }
         if (GameWorld.levelObjectives[item][6] == 1 && counted > 4) {
            first = item;
         }
      }

      // With no such flag, the window opens at the fourth visible item from the end, so the last
      // four are shown. Setting item to -1 ends the scan there. With fewer than four visible
      // items, first stays -1 and is raised to 0 below.
      if (first == -1) {
         int shownFromEnd = 0;
         for (int item = GameWorld.levelObjectives.length - 1; item >= 0; item--) {
            if (GameWorld.levelObjectives[item][4] != 3) {
               shownFromEnd++;
            }
            if (shownFromEnd == 4) {
               first = item;
               item = -1;
            }
         }

      }
      GameWorld.firstShownObjective = first;
      if (GameWorld.firstShownObjective < 0) {
         GameWorld.firstShownObjective = 0;
      }
      // A scrolled window, or more than four visible items, moves the layout top from 150 to 135.
      if (GameWorld.firstShownObjective > 0 || visibleCount > 4) {
         top -= 15;
      }
      // The widest run of four visible items sets the menu width.
      for (int start = 0; start < GameWorld.levelObjectives.length; start++) {
         int shown = 0;
         int runWidth = 30;
         for (int item = start; item < GameWorld.levelObjectives.length && shown != 4; item++) {
            if (GameWorld.levelObjectives[item][4] != 3) {
               shown++;
               GameCanvas.layoutText(GameWorld.fontSprites, GameWorld.icons, 7, GameWorld.levelObjectives[item][5], 0, top, 50, 0);
               // An item's size is segmentHeights[0] after layoutText, raised to 24 when smaller
               // and padded by 7 otherwise. Items of 10, 30, 20 and 18 give 24 + 37 + 27 + 25,
               // plus the base of 30, for a total of 143.
               int width = 24;
               width = GameCanvas.segmentHeights[0];
               if (width < 24) {
                  width = 24;
               } else {
                  width += 7;
               }
               runWidth += width;
            }
         }

         if (GameWorld.objectivePanelHeight < runWidth) {
            GameWorld.objectivePanelHeight = runWidth;
         }
      }

      // A panel of 143 gives 104 - 71 = 33. Each visible item before the window then takes its own
      // size off, so one item of size 24 above moves the target to 9.
      GameWorld.objectiveListTargetY = 0x68 - GameWorld.objectivePanelHeight / 2;
      for (int item = 0; item < GameWorld.firstShownObjective; item++) {
         if (GameWorld.levelObjectives[item][4] != 3) {
            GameCanvas.layoutText(GameWorld.fontSprites, GameWorld.icons, 7, GameWorld.levelObjectives[item][5], 0, top, 50, 0);
            int width = 24;
            width = GameCanvas.segmentHeights[0];
            if (width < 24) {
               width = 24;
            } else {
               width += 7;
            }
            GameWorld.objectiveListTargetY -= width;
         }
      }

      GameWorld.objectiveListY = GameWorld.objectiveListTargetY;
   }

   /**
    * Moves the cursor to tile (x, y) at screen position (88, 104). The camera follows only when the
    * tile is at least 10 away by GameWorld.stepDistance. Tiles are 24 px, so tile 20 gives cameraX 480 -
    * 88 = 392.
    */
   static void centerCamera(int x, int y) {
      if (GameWorld.stepDistance(GameWorld.cursorTileX, GameWorld.cursorTileY, x, y) >= 10) {
         // The centre uses viewWidth and viewHeight, while the clamps use the fixed 176 x 208
         // screen. On a map 20 tiles high the bottom clamp is 480 - 208 + 15 = 287.
         GameWorld.cameraX = x * 24 - GameCanvas.viewWidth / 2;
         GameWorld.cameraY = y * 24 - GameCanvas.viewHeight / 2;
         if (GameWorld.cameraX < 0) {
            GameWorld.cameraX = 0;
         }
         if (GameWorld.cameraY < 0) {
            GameWorld.cameraY = 0;
         }
         // The upper clamps run after the lower ones, so a map narrower than 176 px leaves the
         // camera negative. The bottom clamp allows 15 extra px.
         if (GameWorld.cameraX > GameWorld.mapWidth * 24 - 176) {
            GameWorld.cameraX = GameWorld.mapWidth * 24 - 176;
         }
         if (GameWorld.cameraY > GameWorld.mapHeight * 24 - 208 + 15) {
            GameWorld.cameraY = GameWorld.mapHeight * 24 - 208 + 15;
         }
      }
      // The margins and the cursor are set even when the camera stays put, so a near move shifts
      // only the cursor.
      GameWorld.camMarginX = 88;
      GameWorld.camMarginY = 104;
      GameWorld.cursorTileX = x;
      GameWorld.cursorTileY = y;
      GameWorld.lastMoveKeys = -1;
   }

   /**
    * Selects a hero for the player. With no hero selected, it picks the lowest hero row whose unit
    * (column 0) exists and is on playerSide. With a hero selected, it moves to the next hero only
    * when keyHeld is 0 or no key in keyStates is down; a held key with any key down leaves the
    * selection as it is. keyHeld is always cleared on return.
    */
   static void selectNextHero() {
      int total = 0;
      for (int j = 0; j < GameWorld.keyStates.length; j++) {
         total += GameWorld.keyStates[j];
      }

      if (GameWorld.keyHeld != 0 && total != 0 || GameWorld.selectedHero < 0) {
         if (GameWorld.selectedHero < 0) {
            for (int k = 0; k < GameWorld.heroes.length; k++) {
               if (GameWorld.heroes[k][0] >= 0 && GameWorld.units[GameWorld.heroes[k][0]][4] == GameWorld.playerSide) {
                  GameWorld.selectedHero = k;
                  GameWorld.keyHeld = 0;
                  k = GameWorld.heroes.length;
               }
            }
         }
      } else {
         do {
            // Hero rows come in blocks of five, and the step wraps inside the block: 3 goes to 4,
            // 4 goes back to 0, and 9 goes back to 5. The loop keeps stepping until it reaches a
            // hero whose unit exists and is on playerSide, so the block must hold at least one
            // such hero. Each step clears selectedSkill.
            if (GameWorld.selectedHero % 5 < 4) {
               GameWorld.selectedHero++;
            } else {
               GameWorld.selectedHero -= 4;
            }
            GameWorld.selectedSkill = -1;
         } while (GameWorld.heroes[GameWorld.selectedHero][0] < 0 || GameWorld.heroes[GameWorld.selectedHero][0] >= 0 && GameWorld.units[GameWorld.heroes[GameWorld.selectedHero][0]][4] != GameWorld.playerSide);
      }
      GameWorld.keyHeld = 0;
   }

   /**
    * Sets hero hero's level, then fires kind 10 triggers, refills the unlocked skills and pulls
    * experience into the level's range. The raw level is stored in column 3 before it is clamped
    * to the cap in column 10, where a negative cap means none. Only the clamped value is used
    * below, so level 7 with cap 5 stores 7 but unlocks skills and sets experience for level 5.
    */
   static void setHeroLevel(int hero, int level) {
      int skillSlot = 0;
      int oldExp = GameWorld.heroes[hero][4];
      GameWorld.heroes[hero][3] = level;
      if (level > GameWorld.heroes[hero][10] && GameWorld.heroes[hero][10] >= 0) {
         level = GameWorld.heroes[hero][10];
      }
      for (int t = 0; t < GameWorld.levelConditions.length; t++) {
         // A kind 10 row gets its column 8 flag only if it has not used up its run limit (column
         // 12 is 0 or above column 13) and names this hero in column 5. Column 6 = -1 matches any
         // level.
         if (GameWorld.levelConditions[t][3] == 10 && (GameWorld.levelConditions[t][12] == 0 || GameWorld.levelConditions[t][12] > GameWorld.levelConditions[t][13]) && GameWorld.levelConditions[t][5] == hero && (GameWorld.levelConditions[t][6] == -1 || GameWorld.levelConditions[t][6] == level)) {
            GameWorld.levelConditions[t][8] = 1;
         }
      }

      // Pairs of (skill, required level) from column 8 on.
      for (int entry = 8; entry < 15; entry++) {
         // The pairs sit at columns 8/9, 10/11, 12/13 and 14/15, and the extra entry++ skips each
         // level column. Unlocked skills fill hero columns 6 onward in order, so required levels
         // 1, 1, 3, 5 at level 3 fill columns 6, 7 and 8, and column 9 keeps its old value.
         if (GameWorld.heroStats[hero][entry + 1] <= level) {
            GameWorld.heroes[hero][6 + skillSlot] = GameWorld.heroStats[hero][entry];
            skillSlot++;
         }
         entry++;
      }

      // With thresholds 0, 100 and 300 at level 1, experience 50 rises to 100 and experience 350
      // drops to 300. The second test is skipped at the last level.
      if (oldExp < GameWorld.levelExperience[level]) {
         GameWorld.heroes[hero][4] = GameWorld.levelExperience[level];
      }
      if (level < GameWorld.levelExperience.length - 1 && oldExp >= GameWorld.levelExperience[level + 1]) {
         GameWorld.heroes[hero][4] = GameWorld.levelExperience[level + 1];
      }
   }

   /**
    * Sets hero hero's experience and derives its level from it. Experience at or past the
    * threshold of the cap level in column 10 is clamped to that threshold, at the cap level.
    * Otherwise the level is the lv with levelExperience[lv] <= exp < levelExperience[lv + 1]. With
    * thresholds 0, 100, 300, 600 and cap 3, 450 gives level 2, and 700 gives level 3 with 600
    * stored. Experience below the first threshold leaves the level at 0.
    */
   static void setExperience(int hero, int exp) {
      int oldLevel = GameWorld.heroes[hero][3];
      int newLevel = 0;
      if (exp >= GameWorld.levelExperience[GameWorld.heroes[hero][10]]) {
         newLevel = GameWorld.heroes[hero][10];
         exp = GameWorld.levelExperience[GameWorld.heroes[hero][10]];
      } else {
         for (int lv = 0; lv < GameWorld.levelExperience.length - 1; lv++) {
            if (exp >= GameWorld.levelExperience[lv] && exp < GameWorld.levelExperience[lv + 1]) {
               newLevel = lv;
            }
         }

      }
      GameWorld.heroes[hero][4] = exp;
      if (oldLevel != newLevel) {
         // The marker and sound 9 play only after the first 20 frames, so levels set as a level
         // starts change silently.
         if (GameWorld.animFrame > 20) {
            GameWorld.addMarker(1, 0, 0, hero);
            GameCanvas.playSoundOnce(9);
         }
         setHeroLevel(hero, newLevel);
         // setHeroLevel runs before levelChanged is raised. The new level already matches exp, so
         // setHeroLevel leaves the stored experience as it was set above.
         GameWorld.levelChanged = true;
      }
   }

   /**
    * Attaches effect effectRow to its target unit (effect column 4) or refreshes it. A unit has three
    * slots, as pairs at columns 0x19/0x1A, 0x1B/0x1C and 0x1D/0x1E. Each pair holds an effect
    * index (-1 when free) and the value the effect holds. When other effects fill all three slots,
    * nothing changes.
    */
   static void applyEffect(int effectRow) {
      int amount = 0;
      // amount is the skill's column 7. Skill column 8 = 1 treats it as a percent, and skill
      // column 9 names the stat column of the target's type.
      amount = GameWorld.skills[GameWorld.skillEffects[effectRow][0]][7];
      for (int slot = 0; slot < 3; slot++) {
         // An effect already in one of the target's slots is refreshed in place, and the method
         // returns before any free slot is taken, so one effect never fills two slots.
         if (GameWorld.units[GameWorld.skillEffects[effectRow][4]][0x19 + slot * 2] == effectRow) {
            if (GameWorld.unitTypes[GameWorld.units[GameWorld.skillEffects[effectRow][4]][3]][GameWorld.skills[GameWorld.skillEffects[effectRow][0]][5]] == 0) {
               int base = GameWorld.unitTypes[GameWorld.units[GameWorld.skillEffects[effectRow][4]][3]][GameWorld.skills[GameWorld.skillEffects[effectRow][0]][9]];
               if (GameWorld.skills[GameWorld.skillEffects[effectRow][0]][8] == 1) {
                  // On refresh, a percent skill sets base * amount / 100, while any other skill
                  // adds base + amount to the value already stored. The else branch below stores
                  // amount again.
                  GameWorld.units[GameWorld.skillEffects[effectRow][4]][0x1a + slot * 2] = (short) (base * amount / 100);
               } else {
                  GameWorld.units[GameWorld.skillEffects[effectRow][4]][0x1a + slot * 2] = (short) (GameWorld.units[GameWorld.skillEffects[effectRow][4]][0x1a + slot * 2] + (base + amount));
               }
            } else {
               GameWorld.units[GameWorld.skillEffects[effectRow][4]][0x1a + slot * 2] = (short) amount;
            }
            return;
         }
      }

      // A new effect takes the first slot whose effect index is -1.
      for (int slot = 0; slot < 3; slot++) {
         if (GameWorld.units[GameWorld.skillEffects[effectRow][4]][0x19 + slot * 2] == -1) {
            GameWorld.units[GameWorld.skillEffects[effectRow][4]][0x19 + slot * 2] = (short) effectRow;
            // A skill with column 5 = 0 stores the modified stat. Percent skills give base +
            // amount * base / 100, so base 40 with amount 25 gives 50; other skills give base +
            // amount, so base 40 with -40 gives 0.
            if (GameWorld.skills[GameWorld.skillEffects[effectRow][0]][5] == 0) {
               int base = GameWorld.unitTypes[GameWorld.units[GameWorld.skillEffects[effectRow][4]][3]][GameWorld.skills[GameWorld.skillEffects[effectRow][0]][9]];
               if (GameWorld.skills[GameWorld.skillEffects[effectRow][0]][8] == 1) {
                  GameWorld.units[GameWorld.skillEffects[effectRow][4]][0x1a + slot * 2] = (short) (base + amount * base / 100);
               } else {
                  GameWorld.units[GameWorld.skillEffects[effectRow][4]][0x1a + slot * 2] = (short) (base + amount);
               }
               // A value of 0 for stat column 23 also clears the target's columns 8 and 9, the
               // target codes that updateUnitTurn and updateUnit read.
               if (GameWorld.units[GameWorld.skillEffects[effectRow][4]][0x1a + slot * 2] == 0 && GameWorld.skills[GameWorld.skillEffects[effectRow][0]][9] == 23) {
                  GameWorld.units[GameWorld.skillEffects[effectRow][4]][8] = 0;
                  GameWorld.units[GameWorld.skillEffects[effectRow][4]][9] = 0;
               }
            } else {
               // Skills with any other column 5 value store the raw amount, and three of those
               // skills add a one-time action.
               GameWorld.units[GameWorld.skillEffects[effectRow][4]][0x1a + slot * 2] = (short) amount;
               switch (GameWorld.skillEffects[effectRow][0]) {
                  // Skill 18 clears the target's columns 0x11, 0x12, 8 and 9 and sets its action
                  // column 7 to 0.
                  case 18:
                     GameWorld.units[GameWorld.skillEffects[effectRow][4]][0x11] = -1;
                     GameWorld.units[GameWorld.skillEffects[effectRow][4]][0x12] = -1;
                     GameWorld.units[GameWorld.skillEffects[effectRow][4]][8] = 0;
                     GameWorld.units[GameWorld.skillEffects[effectRow][4]][9] = 0;
                     GameWorld.units[GameWorld.skillEffects[effectRow][4]][7] = 0;
                     break;

                  case 12:
                     // Moves half of the target's health to the caster.
                     int half = GameWorld.units[GameWorld.skillEffects[effectRow][4]][5] / 2;
                     // Half is rounded down, so a target at 41 keeps 21 and the caster gains 20,
                     // capped at its own maximum.
                     adjustHealth(GameWorld.skillEffects[effectRow][4], -half);
                     adjustHealth(GameWorld.skillEffects[effectRow][3], half);
                     break;

                  case 13:
                     // Skill 13 starts skill 17 from the target, with skill 13's duration from
                     // column 3 and a timer of 0.
                     GameCanvas.playSoundOnce(10);
                     castSkill(17, GameWorld.skills[13][3], 0, GameWorld.skillEffects[effectRow][4]);
                     break;
               }
            }
            return;
         }
      }

   }

   /**
    * Returns stat column stat for unit unit. The value comes from the first effect slot whose
    * skill has column 5 = 0 and names that column in skill column 9; when no slot does, the type's
    * base value is returned, and a null row gives 0. With a base of 6 for stat 2 and a slot
    * holding 4, updateUnit gets 4 instead of 6 as the unit's ticks per tile.
    */
   static int getStat(int unit, int stat) {
      if (GameWorld.units[unit] != null) {
         for (int slot = 0; slot < 3; slot++) {
            if (GameWorld.units[unit][0x19 + slot * 2] >= 0 && GameWorld.skills[GameWorld.skillEffects[GameWorld.units[unit][0x19 + slot * 2]][0]][5] == 0 && GameWorld.skills[GameWorld.skillEffects[GameWorld.units[unit][0x19 + slot * 2]][0]][9] == stat) {
               return GameWorld.units[unit][0x1a + slot * 2];
            }
         }

         return GameWorld.unitTypes[GameWorld.units[unit][3]][stat];
      } else {
         return 0;
      }
   }

   /**
    * Ends effect effectRow. For skill kinds 0, 2 and 3 it leaves its slot on the target, and the effect
    * row is always freed by setting column 0 to -1.
    */
   static void removeEffect(int effectRow) {
      // Skills whose column 5 is 0, 2 or 3 give their slot on the target back here. Other values
      // only free the effect row, and a null target row is passed over.
      switch (GameWorld.skills[GameWorld.skillEffects[effectRow][0]][5]) {
         case 0:
         case 2:
         case 3:
            for (int slot = 0; slot < 3; slot++) {
               if (GameWorld.units[GameWorld.skillEffects[effectRow][4]] == null || GameWorld.units[GameWorld.skillEffects[effectRow][4]][0x19 + slot * 2] != effectRow) {
                  continue;
               }
               GameWorld.units[GameWorld.skillEffects[effectRow][4]][0x19 + slot * 2] = -1;
               switch (GameWorld.skillEffects[effectRow][0]) {
                  case 11:
                     // The unit is replaced by an object on its tile.
                     GameWorld.units[GameWorld.skillEffects[effectRow][4]][0] = 0;
                     // The first free prop row (column 0 = 0) becomes kind 99 at the unit's tile.
                     // It takes the unit's side in column 10, gets 10 in columns 8 and 11, and the
                     // tile's code switches to 12000 + prop. With no free prop row, the unit still
                     // gets column 0 = 0 and its tile keeps the unit code.
                     for (int prop = 0; prop < GameWorld.levelProps.length; prop++) {
                        if (GameWorld.levelProps[prop][0] == 0) {
                           GameWorld.levelProps[prop][0] = 99;
                           GameWorld.levelProps[prop][1] = GameWorld.units[GameWorld.skillEffects[effectRow][4]][1];
                           GameWorld.levelProps[prop][2] = GameWorld.units[GameWorld.skillEffects[effectRow][4]][2];
                           GameWorld.levelProps[prop][10] = GameWorld.units[GameWorld.skillEffects[effectRow][4]][4];
                           GameWorld.levelProps[prop][11] = 10;
                           GameWorld.levelProps[prop][8] = 10;
                           GameWorld.levelProps[prop][3] = 6;
                           GameWorld.levelProps[prop][4] = 0;
                           GameWorld.levelProps[prop][6] = 1;
                           GameWorld.levelProps[prop][7] = 1;
                           GameWorld.levelProps[prop][5] = 1;
                           GameWorld.occupancy[GameWorld.units[GameWorld.skillEffects[effectRow][4]][1]][GameWorld.units[GameWorld.skillEffects[effectRow][4]][2]] = (short) (prop + 12000);
                           prop = GameWorld.levelProps.length;
                        }
                     }

                     break;
               }
            }

            break;
      }
      // Column 0 = -1 frees the row for castSkill's next search, whatever the skill.
      GameWorld.skillEffects[effectRow][0] = -1;
   }

   /**
    * Returns the stored value of the first slot on unit unit that holds an effect of skill skill,
    * or -1 when no slot does or the row is null. In level 10 the lookup runs only while no skill
    * is selected, so it returns -1 there while selectedSkill is set.
    */
   static int findEffectValue(int unit, int skill) {
      if (GameWorld.selectedLevel == 10 && GameWorld.selectedSkill == -1 || GameWorld.selectedLevel != 10) {
         for (int slot = 0; slot < 3; slot++) {
            if (GameWorld.units[unit] != null && GameWorld.units[unit][0x19 + slot * 2] >= 0 && GameWorld.skillEffects[GameWorld.units[unit][0x19 + slot * 2]][0] == skill) {
               return GameWorld.units[unit][0x1a + slot * 2];
            }
         }
      }
      return -1;
   }

   /**
    * Adds healthChange to the health of the unit on tile (x, y); a positive healthChange heals. Tiles without a unit,
    * and units with column 0 = 0, are ignored. Maximum health is type column 1, plus heroStats
    * column 7 times the level for heroes: a base of 120 at 10 per level caps at 150 on level 3. At
    * or below 0 the unit is removed.
    */
   static void adjustHealthAt(int x, int y, int healthChange) {
      if (GameWorld.occupancy[x][y] < 13000) {
         return;
      }
      if (GameWorld.units[GameWorld.occupancy[x][y] - 13000][0] == 0) {
         return;
      }
      int bonus = 0;
      if (GameWorld.units[GameWorld.occupancy[x][y] - 13000][0xe] >= 0) {
         bonus += GameWorld.heroStats[GameWorld.units[GameWorld.occupancy[x][y] - 13000][14]][7] * GameWorld.heroes[GameWorld.units[GameWorld.occupancy[x][y] - 13000][14]][3];
      }
      // The sum is stored in a short column, and the cap runs before the zero test, so the zero
      // test sees the capped value.
      GameWorld.units[GameWorld.occupancy[x][y] - 13000][5] += healthChange;
      if (GameWorld.units[GameWorld.occupancy[x][y] - 13000][5] > GameWorld.unitTypes[GameWorld.units[GameWorld.occupancy[x][y] - 13000][3]][1] + bonus) {
         GameWorld.units[GameWorld.occupancy[x][y] - 13000][5] = (short) (GameWorld.unitTypes[GameWorld.units[GameWorld.occupancy[x][y] - 13000][3]][1] + bonus);
      }
      if (GameWorld.units[GameWorld.occupancy[x][y] - 13000][5] <= 0) {
         GameWorld.removeUnit(GameWorld.occupancy[x][y] - 13000, -1);
      }
   }

   /** Adds healthChange to a unit's health, capped at its maximum; the unit is removed at zero. */
   private static void adjustHealth(int unitRow, int healthChange) {
      int bonus = 0;
      // Only units with a hero id in column 14 get heroStats column 7 times the level added to the
      // cap.
      if (GameWorld.units[unitRow][0xe] >= 0) {
         bonus += GameWorld.heroStats[GameWorld.units[unitRow][14]][7] * GameWorld.heroes[GameWorld.units[unitRow][14]][3];
      }
      GameWorld.units[unitRow][5] += healthChange;
      if (GameWorld.units[unitRow][5] > GameWorld.unitTypes[GameWorld.units[unitRow][3]][1] + bonus) {
         GameWorld.units[unitRow][5] = (short) (GameWorld.unitTypes[GameWorld.units[unitRow][3]][1] + bonus);
      }
      if (GameWorld.units[unitRow][5] <= 0) {
         GameWorld.removeUnit(unitRow, -1);
      }
   }

   /**
    * Uses skill skill for hero hero according to its target kind in column 1. Kinds 0 and 1 cast
    * at once from the hero's unit, with the skill's duration from column 3. Kinds 2 to 5 need a
    * target, so they only arm selectedSkill, and updateUnit casts them later once skillArmed is 1
    * and the hero is within 5 tiles. Other kinds do nothing.
    */
   static void useSkill(int hero, int skill) {
      switch (GameWorld.skills[skill][1]) {
         case 0:
         case 1:
            GameCanvas.playSoundOnce(10);
            castSkill(skill, GameWorld.skills[skill][3], 0, GameWorld.heroes[hero][0]);
            break;

         case 2:
         case 3:
         case 4:
         case 5:
            GameWorld.selectedSkill = skill;
            break;
      }
   }

   /**
    * Starts skill skill by filling a free skillEffects row (column 0 below 0) with skill,
    * duration, timer, caster and target, branching on the skill's target kind in column 1. Each
    * row written also resets the caster's hero row, column 2 to 0 and column 1 to skill column 12,
    * so caster must be a hero unit. When no row is free, or the cursor target does not qualify,
    * nothing changes.
    */
   static void castSkill(int skill, int duration, int timer, int caster) {
      switch (GameWorld.skills[skill][1]) {
         case 0:
            // Kind 0 targets the caster itself.
            for (int slot = 0; slot < GameWorld.skillEffects.length; slot++) {
               if (GameWorld.skillEffects[slot][0] < 0) {
                  GameCanvas.playSoundOnce(10);
                  GameWorld.heroes[GameWorld.units[caster][0xe]][2] = 0;
                  GameWorld.heroes[GameWorld.units[caster][0xe]][1] = GameWorld.skills[skill][12];
                  GameWorld.skillEffects[slot][0] = (short) skill;
                  GameWorld.skillEffects[slot][1] = (short) duration;
                  GameWorld.skillEffects[slot][2] = (short) timer;
                  GameWorld.skillEffects[slot][3] = (short) caster;
                  GameWorld.skillEffects[slot][4] = (short) caster;
                  return;
               }
            }

            break;

         case 1:
            // Kind 1 gives one row to the caster and one to every live unit whose column 15 equals
            // the caster's hero id, so a hero with three such units fills four rows. The caster's
            // mana columns are reset again for each row.
            for (int target = 0; target < GameWorld.units.length; target++) {
               if (GameWorld.units[target] != null && GameWorld.units[target][0] > 0 && (GameWorld.units[target][0xf] == GameWorld.units[caster][0xe] || target == caster)) {
                  for (int slot = 0; slot < GameWorld.skillEffects.length; slot++) {
                     if (GameWorld.skillEffects[slot][0] < 0) {
                        GameCanvas.playSoundOnce(10);
                        GameWorld.heroes[GameWorld.units[caster][0xe]][2] = 0;
                        GameWorld.heroes[GameWorld.units[caster][0xe]][1] = GameWorld.skills[skill][12];
                        GameWorld.skillEffects[slot][0] = (short) skill;
                        GameWorld.skillEffects[slot][1] = (short) duration;
                        GameWorld.skillEffects[slot][2] = (short) timer;
                        GameWorld.skillEffects[slot][3] = (short) caster;
                        GameWorld.skillEffects[slot][4] = (short) target;
                        // Setting slot past the end and breaking ends only the row search, and the
                        // outer loop goes on to the next unit.
                        slot = GameWorld.skillEffects.length;
                        break;
                     }
                  }

               }
            }

            break;

         case 2:
            // Kind 2 needs a unit on the player's side under the cursor, and stores that unit's
            // row as the target.
            if (GameWorld.occupancy[GameWorld.cursorTileX][GameWorld.cursorTileY] > 13000 && GameWorld.units[GameWorld.occupancy[GameWorld.cursorTileX][GameWorld.cursorTileY] - 13000][4] == GameWorld.playerSide) {
               for (int slot = 0; slot < GameWorld.skillEffects.length; slot++) {
                  if (GameWorld.skillEffects[slot][0] < 0) {
                     GameCanvas.playSoundOnce(10);
                     GameWorld.heroes[GameWorld.units[caster][0xe]][2] = 0;
                     GameWorld.heroes[GameWorld.units[caster][0xe]][1] = GameWorld.skills[skill][12];
                     GameWorld.skillEffects[slot][0] = (short) skill;
                     GameWorld.skillEffects[slot][1] = (short) duration;
                     GameWorld.skillEffects[slot][2] = (short) timer;
                     GameWorld.skillEffects[slot][3] = (short) caster;
                     GameWorld.skillEffects[slot][4] = (short) (GameWorld.occupancy[GameWorld.cursorTileX][GameWorld.cursorTileY] - 13000);
                     break;
                  }
               }

            }
            break;

         case 3:
            // Kind 3 needs a unit under the cursor that is not on the player's side and whose side
            // is below 3, and skill 11 may not target a hero. The target is stored as a unit row.
            if (GameWorld.occupancy[GameWorld.cursorTileX][GameWorld.cursorTileY] < 13000 || GameWorld.units[GameWorld.occupancy[GameWorld.cursorTileX][GameWorld.cursorTileY] - 13000][0xe] >= 0 && skill == 11 || GameWorld.units[GameWorld.occupancy[GameWorld.cursorTileX][GameWorld.cursorTileY] - 13000][4] == GameWorld.playerSide || GameWorld.units[GameWorld.occupancy[GameWorld.cursorTileX][GameWorld.cursorTileY] - 13000][4] >= 3) {
               break;
            }
            for (int slot = 0; slot < GameWorld.skillEffects.length; slot++) {
               if (GameWorld.skillEffects[slot][0] < 0) {
                  GameCanvas.playSoundOnce(10);
                  GameWorld.heroes[GameWorld.units[caster][0xe]][2] = 0;
                  GameWorld.heroes[GameWorld.units[caster][0xe]][1] = GameWorld.skills[skill][12];
                  GameWorld.skillEffects[slot][0] = (short) skill;
                  GameWorld.skillEffects[slot][1] = (short) duration;
                  GameWorld.skillEffects[slot][2] = (short) timer;
                  GameWorld.skillEffects[slot][3] = (short) caster;
                  GameWorld.skillEffects[slot][4] = (short) (GameWorld.occupancy[GameWorld.cursorTileX][GameWorld.cursorTileY] - 13000);
                  break;
               }
            }

            break;

         case 4:
            // Kind 4 targets the cursor tile itself, storing x in column 4 and y in column 5.
            for (int slot = 0; slot < GameWorld.skillEffects.length; slot++) {
               if (GameWorld.skillEffects[slot][0] < 0) {
                  GameCanvas.playSoundOnce(10);
                  GameWorld.heroes[GameWorld.units[caster][0xe]][2] = 0;
                  GameWorld.heroes[GameWorld.units[caster][0xe]][1] = GameWorld.skills[skill][12];
                  GameWorld.skillEffects[slot][0] = (short) skill;
                  GameWorld.skillEffects[slot][1] = (short) duration;
                  GameWorld.skillEffects[slot][2] = (short) timer;
                  GameWorld.skillEffects[slot][3] = (short) caster;
                  GameWorld.skillEffects[slot][4] = (short) GameWorld.cursorTileX;
                  GameWorld.skillEffects[slot][5] = (short) GameWorld.cursorTileY;
                  break;
               }
            }

            break;

         case 5:
            // Kind 5 needs a building, prop or unit under the cursor, and stores the raw occupancy
            // code in column 4, not a row. When LevelScreen.getEntityOwner returns playerSide or
            // getEntityHealth returns 0 or less, the skill is deselected without casting.
            if (GameWorld.occupancy[GameWorld.cursorTileX][GameWorld.cursorTileY] < 11000) {
               break;
            }
            if (LevelScreen.getEntityOwner(GameWorld.occupancy[GameWorld.cursorTileX][GameWorld.cursorTileY]) == GameWorld.playerSide || LevelScreen.getEntityHealth(GameWorld.occupancy[GameWorld.cursorTileX][GameWorld.cursorTileY]) <= 0) {
               GameWorld.selectedSkill = -1;
               break;
            }
            for (int slot = 0; slot < GameWorld.skillEffects.length; slot++) {
               if (GameWorld.skillEffects[slot][0] < 0) {
                  // Skill 3 also fires projectile kind 4 from the caster's tile at the caster's
                  // column 9 target, with 13000 + caster as the source code.
                  if (skill == 3) {
                     GameWorld.fireProjectile(GameWorld.units[caster][1], GameWorld.units[caster][2], GameWorld.units[caster][9], caster + 13000, 4);
                  }
                  GameCanvas.playSoundOnce(10);
                  GameWorld.heroes[GameWorld.units[caster][0xe]][2] = 0;
                  GameWorld.heroes[GameWorld.units[caster][0xe]][1] = GameWorld.skills[skill][12];
                  GameWorld.skillEffects[slot][0] = (short) skill;
                  GameWorld.skillEffects[slot][1] = (short) duration;
                  GameWorld.skillEffects[slot][2] = (short) timer;
                  GameWorld.skillEffects[slot][3] = (short) caster;
                  GameWorld.skillEffects[slot][4] = GameWorld.occupancy[GameWorld.cursorTileX][GameWorld.cursorTileY];
                  break;
               }
            }

            break;
      }
   }

   /**
    * Adds a message of type type with value value at the top of messageLines. The columns are
    * remaining ticks (0), x (1), y (2), type (3), repeat count (4) and value (5). A new line
    * starts with 150 ticks at x -416 and y 40, and drawMessages slides it in.
    */
   static void pushMessage(int type, int value) {
      // A repeated message raises the count of the newest one instead of adding a line.
      if (GameWorld.messageLines[0][3] == type && GameWorld.messageLines[0][0] > 0) {
         // Only the newest line is compared, and its value column is kept, so a repeat with a
         // different value shows the first value with a higher count.
         GameWorld.messageLines[0][4]++;
         GameWorld.messageLines[0][0] = 150;
      } else {
         // Every line moves down one row, so once all rows are in use the oldest line is dropped.
         for (int k = GameWorld.messageLines.length - 1; k > 0; k--) {
            GameWorld.messageLines[k][0] = GameWorld.messageLines[k - 1][0];
            GameWorld.messageLines[k][1] = GameWorld.messageLines[k - 1][1];
            GameWorld.messageLines[k][2] = GameWorld.messageLines[k - 1][2];
            GameWorld.messageLines[k][4] = GameWorld.messageLines[k - 1][4];
            GameWorld.messageLines[k][3] = GameWorld.messageLines[k - 1][3];
            GameWorld.messageLines[k][5] = GameWorld.messageLines[k - 1][5];
         }

         GameWorld.messageLines[0][0] = 150;
         GameWorld.messageLines[0][1] = -416;
         GameWorld.messageLines[0][2] = 40;
         GameWorld.messageLines[0][4] = 1;
         GameWorld.messageLines[0][3] = (short) type;
         GameWorld.messageLines[0][5] = (short) value;
      }
   }

   /**
    * Draws each live message line (column 0 above 0) and moves it. x eases towards 20, y eases
    * towards the line's stacked slot 32 px below the previous one, and in the last 17 ticks the
    * line slides back off to the left. Each call uses up one tick of every line it draws.
    */
   static void drawMessages() {
      int offsetY = 0;
      int previous = -1;
      for (int k = 0; k < GameWorld.messageLines.length; k++) {
         if (GameWorld.messageLines[k][0] > 0) {
            int textId = 0;
            // Types 0 to 3 each have a single text and a counted text: a count of 1 picks 44, 46,
            // 50 or 52, and a higher count picks the next id.
            if (GameWorld.messageLines[k][4] == 1) {
               switch (GameWorld.messageLines[k][3]) {
                  case 0:
                     textId = 44;
                     break;

                  case 1:
                     textId = 46;
                     break;

                  case 2:
                     textId = 50;
                     break;

                  case 3:
                     textId = 52;
                     break;
               }
            } else {
               switch (GameWorld.messageLines[k][3]) {
                  case 0:
                     textId = 45;
                     break;

                  case 1:
                     textId = 47;
                     break;

                  case 2:
                     textId = 51;
                     break;

                  case 3:
                     textId = 53;
                     break;
               }
            }
            // Types 4 to 12 replace that choice, and types 10 to 12 add the value, so type 10 with
            // value 3 shows text 37. Types not listed keep text 0.
            switch (GameWorld.messageLines[k][3]) {
               case 4:
                  textId = 12;
                  break;

               case 5:
                  textId = 48;
                  break;

               case 6:
                  textId = 49;
                  break;

               case 7:
                  textId = 13;
                  break;

               case 8:
                  textId = 162;
                  break;

               case 9:
                  textId = 164;
                  break;

               case 10:
                  textId = 34 + GameWorld.messageLines[k][5];
                  break;

               case 11:
                  textId = 14 + GameWorld.messageLines[k][5];
                  break;

               case 12:
                  textId = 24 + GameWorld.messageLines[k][5];
                  break;
            }
            // layoutText runs first only to measure the text, giving the width and the current
            // language's line height used to place it.
            GameCanvas.layoutText(GameWorld.fontSprites, GameWorld.icons, 2, textId, 0, 100, 40, 0);
            int width = GameCanvas.maxSegmentWidth;
            int height = GameCanvas.segmentHeights[GameCanvas.languageChoice];
            // x moves by 10 - x / 2 each call, which halves its gap to 20: from -416 it goes -198,
            // -89, -35, -8, 6, 13, 17, 19, then stays at 20.
            GameWorld.messageLines[k][1] += 10 - GameWorld.messageLines[k][1] / 2;
            // y moves halfway towards offsetY + 40 each call, so the live lines settle at y 40,
            // 72, 104 and so on, in order.
            GameWorld.messageLines[k][2] += (offsetY + 40 - GameWorld.messageLines[k][2]) / 2;
            offsetY += 32;
            int x = GameWorld.messageLines[k][1];
            short y = GameWorld.messageLines[k][2];
            // In input mode 2, every line with more than 17 ticks left is cut to 17, so all lines
            // start leaving at once.
            if (GameWorld.inputMode != 2 || GameWorld.messageLines[k][0] <= 17) {
               ;
            } else {
               GameWorld.messageLines[k][0] = 17;
            }
            // Slides the message out during its last 17 ticks.
            if (GameWorld.messageLines[k][0] < 17) {
               // With 10 ticks left, the line sits 70 px left of its resting x.
               x -= (17 - GameWorld.messageLines[k][0]) * 10;
            }
            // The strip above the bottom of the map view (the build this came from drew it at y 270
            // on a taller screen).
            GameCanvas.screenGraphics.clipRect(0, 0x9E, 0xB0, 0x1E);
            // The count goes into argument 0 only for the counted types 0 to 3 with more than one
            // repeat.
            if (GameWorld.messageLines[k][4] > 1 && GameWorld.messageLines[k][3] < 4) {
               GameCanvas.setTextArgument(0, GameWorld.messageLines[k][4]);
            }
            GameCanvas.drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.icons, 2, textId, 0, x + 20, y + 0x7B + 10 - height / 2, width, 50, 0, 4);
            // The tick is used up after drawing, so a line with 1 tick left is drawn once more and
            // then ends.
            GameWorld.messageLines[k][0]--;
            // The icon at x 23 appears only once the line's x has reached 10, so it stays hidden
            // while the line is far to the left.
            if (x >= 10) {
               GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 0x3d, 23, y + 0x7B, 0, 0, 0);
            }
            // offsetY has already moved on, so offsetY + 40 - 32 is this line's own target y. When
            // this line is still more than 5 px above that target and the previous line is left of
            // x -104, the previous line is sent back to -416.
            if (previous != -1 && GameWorld.messageLines[k][2] < offsetY + 40 - 32 - 5 && GameWorld.messageLines[previous][1] < -104) {
               GameWorld.messageLines[previous][1] = -416;
            }
            previous = k;
            // setClipRect restores the full screen after clipRect narrowed it, since clipRect only
            // intersects with the current clip.
            GameWorld.setClipRect(GameCanvas.screenGraphics, 0, 0, 0xB0, 0xD0);
         }
      }

   }

   /**
    * Returns a 4-bit mask of the neighbours of tile (x, y) whose fog value is 1 or 3: left 4,
    * right 8, up 2, down 1. The mask is kept only when the tile itself is 1 or 3, so tile (5, 5)
    * at 1 with such neighbours to its left and below gives 5. Neighbours outside the map never
    * count, and without a fog grid every tile gets 15.
    */
   static int fogBorderMask(int x, int y) {
      int mask = 0;
      if (GameWorld.fogGrid != null) {
         if (x > 0 && (GameWorld.fogGrid[x - 1][y] == 1 || GameWorld.fogGrid[x - 1][y] == 3)) {
            mask += 4;
         }
         if (x < GameWorld.mapWidth - 1 && (GameWorld.fogGrid[x + 1][y] == 1 || GameWorld.fogGrid[x + 1][y] == 3)) {
            mask += 8;
         }
         if (y > 0 && (GameWorld.fogGrid[x][y - 1] == 1 || GameWorld.fogGrid[x][y - 1] == 3)) {
            mask += 2;
         }
         if (y < GameWorld.mapHeight - 1 && (GameWorld.fogGrid[x][y + 1] == 1 || GameWorld.fogGrid[x][y + 1] == 3)) {
            mask++;
         }
         if (GameWorld.fogGrid[x][y] == 1 || GameWorld.fogGrid[x][y] == 3) {
            return mask;
         }
         mask = 0;
      } else {
         mask = 15;
      }
      return mask;
   }

   /**
    * Clears fog at tile (x, y). Tiles at 0 or 2 are left alone; otherwise each neighbour still at
    * 1 becomes 3, and the tile itself becomes 2. A tile therefore goes from 1 to 3 once a
    * neighbour clears, then to 2 when it is cleared itself, and clearing a tile at 3 spreads the 3
    * edge one tile further.
    */
   static void revealTiles(int x, int y) {
      if (GameWorld.fogGrid[x][y] == 0 || GameWorld.fogGrid[x][y] == 2) {
         return;
      }
      for (int tx = x - 1; tx <= x + 1; tx++) {
         for (int ty = y - 1; ty <= y + 1; ty++) {
            if (ty > 0 && tx > 0 && ty < GameWorld.mapHeight && tx < GameWorld.mapWidth && GameWorld.fogGrid[tx][ty] == 1) {
               GameWorld.fogGrid[tx][ty] = 3;
            }
         }

      }

      GameWorld.fogGrid[x][y] = 2;
   }

   /**
    * Moves the camera and cursor to the first hero hall (type 16 or 46) that belongs to
    * playerSide, is live, has column 8 at 0 and is not the building under the cursor. It uses
    * centerCamera's clamps but has no distance test. The lowest matching index always wins, so
    * when the cursor sits on one of two halls it moves to the other. With no match nothing
    * changes.
    */
   static void focusNextHeroHall() {
      for (int i = 0; i < GameWorld.buildingSlots.length; i++) {
         if (GameWorld.buildingSlots[i] != null && GameWorld.buildingSlots[i][0] > 0 && (GameWorld.buildingSlots[i][3] == 16 || GameWorld.buildingSlots[i][3] == 46) && GameWorld.buildingSlots[i][4] == GameWorld.playerSide && i != GameWorld.occupancy[GameWorld.cursorTileX][GameWorld.cursorTileY] - 11000 && GameWorld.buildingSlots[i][8] == 0) {
            short x = GameWorld.buildingSlots[i][1];
            short y = GameWorld.buildingSlots[i][2];
            GameWorld.cameraX = x * 24 - GameCanvas.viewWidth / 2;
            GameWorld.cameraY = y * 24 - GameCanvas.viewHeight / 2;
            if (GameWorld.cameraX < 0) {
               GameWorld.cameraX = 0;
            }
            if (GameWorld.cameraY < 0) {
               GameWorld.cameraY = 0;
            }
            if (GameWorld.cameraX > GameWorld.mapWidth * 24 - 176) {
               GameWorld.cameraX = GameWorld.mapWidth * 24 - 176;
            }
            if (GameWorld.cameraY > GameWorld.mapHeight * 24 - 208 + 15) {
               GameWorld.cameraY = GameWorld.mapHeight * 24 - 208 + 15;
            }
            GameWorld.camMarginX = 88;
            GameWorld.camMarginY = 104;
            GameWorld.cursorTileX = x;
            GameWorld.cursorTileY = y;
            GameWorld.lastMoveKeys = -1;
            return;
         }
      }

   }

   /**
    * Maps a step to one of eight facings numbered clockwise from up, with y growing downward: (0,
    * -1) is 0, (1, -1) is 1, (1, 0) is 2, (1, 1) is 3, (0, 1) is 4, (-1, 1) is 5, (-1, 0) is 6 and
    * (-1, -1) is 7. Only the signs matter, so (5, -2) is also 1, and (0, 0) gives 0.
    * checkCondition's from-tile rule steps against these same codes.
    */
   static int directionOf(int dx, int dy) {
      if (dx > 0) {
         if (dy > 0) {
            return 3;
         }
         if (dy < 0) {
            return 1;
         }
         return 2;
      }
      if (dx < 0) {
         if (dy > 0) {
            return 5;
         }
         if (dy < 0) {
            return 7;
         }
         return 6;
      }
      if (dy > 0) {
         return 4;
      }
      if (dy < 0) {
         return 0;
      }
      return 0;
   }

   /**
    * Runs the per-tick movement of unit unitRow. Column 7 is the action: 1 while stepping, and 2 returns
    * at once. Column 0x10 holds the ticks left on the current step. Columns 12 and 13 hold the
    * pixel offset from the tile.
    */
   static void updateUnit(int unitRow) {
      // profileCounters[2] counts calls to this method.
      GameWorld.profileCounters[2]++;
      if (GameWorld.units[unitRow][0] > 0) {
         if (GameWorld.units[unitRow][7] == 2) {
            return;
         }
         // Column 0x10 at 0 or less means no step is in progress, so the unit takes its next path
         // step; otherwise it only moves its pixel offset.
         if (GameWorld.units[unitRow][0x10] <= 0) {
            if (PathFinder.paths[unitRow] == null) {
               return;
            }
            // Only player-side units check for an armed skill and collect pickups.
            if (GameWorld.units[unitRow][4] == GameWorld.playerSide) {
               // Casts the armed skill once the hero is within range of its target.
               if (GameWorld.selectedHero >= 0 && GameWorld.heroes[GameWorld.selectedHero][0] == unitRow && GameWorld.selectedSkill >= 0 && GameWorld.skillArmed == 1 && GameWorld.skills[GameWorld.selectedSkill][1] > 1) {
                  int tx = 0;
                  int ty = 0;
                  // Kinds 2, 3 and 5 aim at the target code in column 9, decoded by its range into
                  // a unit, prop or building tile. Kind 4 aims at the path's last node, which is
                  // the final x, y pair of the paths array.
                  if (GameWorld.skills[GameWorld.selectedSkill][1] == 2 || GameWorld.skills[GameWorld.selectedSkill][1] == 3 || GameWorld.skills[GameWorld.selectedSkill][1] == 5) {
                     if (GameWorld.units[unitRow][9] >= 13000) {
                        tx = GameWorld.units[GameWorld.units[unitRow][9] - 13000][1];
                        ty = GameWorld.units[GameWorld.units[unitRow][9] - 13000][2];
                     } else if (GameWorld.units[unitRow][9] >= 12000) {
                        tx = GameWorld.levelProps[GameWorld.units[unitRow][9] - 12000][1];
                        ty = GameWorld.levelProps[GameWorld.units[unitRow][9] - 12000][2];
                     } else if (GameWorld.units[unitRow][9] >= 11000) {
                        tx = GameWorld.buildingSlots[GameWorld.units[unitRow][9] - 11000][1];
                        ty = GameWorld.buildingSlots[GameWorld.units[unitRow][9] - 11000][2];
                     }
                  } else {
                     tx = PathFinder.paths[unitRow][PathFinder.paths[unitRow].length - 2];
                     ty = PathFinder.paths[unitRow][PathFinder.paths[unitRow].length - 1];
                  }
                  // Within 5 tiles by stepDistance the skill is cast. Skill column 0x0D = -1
                  // starts its effect timer at 0, and any other value starts it at -5, which keeps
                  // drawUnitEffects' target pass from drawing it until the timer reaches 0.
                  if (GameWorld.stepDistance(GameWorld.units[GameWorld.heroes[GameWorld.selectedHero][0]][1], GameWorld.units[GameWorld.heroes[GameWorld.selectedHero][0]][2], tx, ty) <= 5) {
                     if (GameWorld.skills[GameWorld.selectedSkill][0xd] == -1) {
                        GameCanvas.playSoundOnce(10);
                        castSkill(GameWorld.selectedSkill, GameWorld.skills[GameWorld.selectedSkill][3], 0, GameWorld.heroes[GameWorld.selectedHero][0]);
                     } else {
                        GameCanvas.playSoundOnce(10);
                        castSkill(GameWorld.selectedSkill, GameWorld.skills[GameWorld.selectedSkill][3], -5, GameWorld.heroes[GameWorld.selectedHero][0]);
                     }
                     // After casting, the unit drops its targets and action, its path restarts at
                     // its own tile, and the skill is disarmed.
                     GameWorld.units[unitRow][0x11] = -1;
                     GameWorld.units[unitRow][0x12] = -1;
                     GameWorld.units[unitRow][9] = 0;
                     GameWorld.units[unitRow][7] = 0;
                     PathFinder.setStart(unitRow, GameWorld.units[unitRow][1], GameWorld.units[unitRow][2]);
                     GameWorld.selectedSkill = -1;
                     GameWorld.skillArmed = 0;
                  }
               }
               // Standing on a live pickup of type 3 pays gold: amount minus spread plus
               // nextRandom() % (2 * spread), so amount 50 with spread 10 pays 40 plus that
               // remainder. Gold is capped at 9999, and the floating marker is shown only when the
               // cap was not hit. Pickups of other types stay where they are.
               for (int p = 0; p < 20; p++) {
                  if (GameWorld.levelPickups[p][0] > 0 && GameWorld.units[unitRow][1] == GameWorld.levelPickups[p][1] && GameWorld.units[unitRow][2] == GameWorld.levelPickups[p][2]) {
                     switch (GameWorld.levelPickups[p][5]) {
                        case 3:
                           int amount = GameWorld.levelPickups[p][6] - GameWorld.levelPickups[p][7];
                           if (GameWorld.levelPickups[p][7] > 0) {
                              amount += GameCanvas.nextRandom() % (GameWorld.levelPickups[p][7] * 2);
                           }
                           if (amount != 0) {
                              GameWorld.gold += amount;
                              if (GameWorld.gold > 9999) {
                                 GameWorld.gold = 9999;
                              } else {
                                 GameWorld.addMarker(0, GameWorld.units[unitRow][1] * 24 + GameWorld.units[unitRow][12] + 12, GameWorld.units[unitRow][2] * 24 + GameWorld.units[unitRow][13], amount);
                              }
                           }
                           // The pickup is removed even when it paid 0. Only column 0 is cleared,
                           // so column 8 still holds the id that the trigger loop below matches
                           // against kind 6 rows.
                           GameWorld.levelPickups[p][0] = 0;
                           for (int t = 0; t < GameWorld.levelConditions.length; t++) {
                              // A kind 6 row counts this pickup only if it names the pickup's id
                              // in column 5, has not used up its run limit, and has not reached
                              // its target in column 6.
                              if (GameWorld.levelConditions[t][3] == 6 && (GameWorld.levelConditions[t][12] == 0 || GameWorld.levelConditions[t][12] > GameWorld.levelConditions[t][13]) && GameWorld.levelConditions[t][5] == GameWorld.levelPickups[p][8] && GameWorld.levelConditions[t][8] < GameWorld.levelConditions[t][6]) {
                                 GameWorld.levelConditions[t][8]++;
                              }
                           }

                           break;
                     }
                  }
               }

            }
            // At the path's end, the blocked-tick counter in column 20 is cleared and a stepping
            // action returns to idle. Column 0x15 is column 21 itself, so state 3 becomes 1 when
            // the unit holds a target tile (columns 0x11 and 0x12) that differs from the path's
            // head.
            if (PathFinder.isDone((byte) unitRow)) {
               GameWorld.units[unitRow][20] = 0;
               if (GameWorld.units[unitRow][7] == 1) {
                  GameWorld.units[unitRow][7] = 0;
               }
               if (GameWorld.units[unitRow][21] == 3 && GameWorld.units[unitRow][0x11] >= 0 && GameWorld.units[unitRow][0x12] >= 0 && (GameWorld.units[unitRow][0x11] != PathFinder.pathHeads[unitRow << 1] || GameWorld.units[unitRow][0x12] != PathFinder.pathHeads[(unitRow << 1) + 1])) {
                  GameWorld.units[unitRow][0x15] = 1;
               }
            } else {
               short[] step = GameWorld.pathFinder.nextStep(unitRow, 0);
               if (unitRow >= 0) {
                  // The tile code moves from the old tile to the step's tile before anything else,
                  // so occupancy stays right even when nextStep returns the same tile.
                  GameWorld.occupancy[GameWorld.units[unitRow][1]][GameWorld.units[unitRow][2]] = 0;
                  GameWorld.units[unitRow][7] = 1;
                  short oldX = GameWorld.units[unitRow][1];
                  short oldY = GameWorld.units[unitRow][2];
                  GameWorld.units[unitRow][1] = step[0];
                  GameWorld.units[unitRow][2] = step[1];
                  GameWorld.occupancy[GameWorld.units[unitRow][1]][GameWorld.units[unitRow][2]] = (short) (unitRow + 13000);
                  if (step[0] != oldX || step[1] != oldY) {
                     GameWorld.units[unitRow][7] = 1;
                     GameWorld.onUnitMoved(unitRow, oldX, oldY);
                     GameWorld.units[unitRow][20] = 0;
                     // A real move starts a step of getStat(unitRow, 2) - 1 ticks: with a stat of
                     // 6 that is 5 ticks and an offset of 24 * 5 / 6 = 20 px. Only a nonzero
                     // offset is rescaled, and it keeps its sign. A stat of 0 or less zeroes both
                     // offsets.
                     GameWorld.units[unitRow][0x10] = (short) (getStat(unitRow, 2) - 1);
                     if (getStat(unitRow, 2) > 0) {
                        if (GameWorld.units[unitRow][12] > 0) {
                           GameWorld.units[unitRow][12] = (short) (24 * GameWorld.units[unitRow][0x10] / getStat(unitRow, 2));
                        } else if (GameWorld.units[unitRow][12] < 0) {
                           GameWorld.units[unitRow][12] = (short) -(24 * GameWorld.units[unitRow][0x10] / getStat(unitRow, 2));
                        }
                        if (GameWorld.units[unitRow][13] > 0) {
                           GameWorld.units[unitRow][13] = (short) (24 * GameWorld.units[unitRow][0x10] / getStat(unitRow, 2));
                        } else if (GameWorld.units[unitRow][13] < 0) {
                           GameWorld.units[unitRow][13] = (short) -(24 * GameWorld.units[unitRow][0x10] / getStat(unitRow, 2));
                        }
                     } else {
                        GameWorld.units[unitRow][12] = 0;
                        GameWorld.units[unitRow][13] = 0;
                     }
                  } else {
                     GameWorld.units[unitRow][7] = 0;
                  }
               }
               // A path at its end stops here, so the blocked counter below is not raised.
               if (PathFinder.isAtEnd((byte) unitRow)) {
                  return;
               }
               // A unit that stayed put while a path remains counts a blocked tick in column 20.
               // At 8 blocked ticks, column 21 is set to 1.
               if (GameWorld.units[unitRow][7] == 0 && PathFinder.paths[unitRow] != null) {
                  GameWorld.units[unitRow][20]++;
                  GameWorld.units[unitRow][0x10] = 0;
               }
               if (GameWorld.units[unitRow][20] == 8) {
                  GameWorld.units[unitRow][0x10] = 0;
                  GameWorld.units[unitRow][21] = 1;
               }
            }
         } else {
            // Moves the sprite offset towards the tile while the step is in progress.
            GameWorld.units[unitRow][0x10]--;
            // Each tick shrinks the offset to 24 * remaining / stat, keeping its sign: with a stat
            // of 6 and 4 ticks left it is 16 px, and it reaches 0 on the last tick.
            if (GameWorld.units[unitRow][12] > 0) {
               GameWorld.units[unitRow][12] = (short) (24 * GameWorld.units[unitRow][0x10] / getStat(unitRow, 2));
            } else if (GameWorld.units[unitRow][12] < 0) {
               GameWorld.units[unitRow][12] = (short) -(24 * GameWorld.units[unitRow][0x10] / getStat(unitRow, 2));
            }
            if (GameWorld.units[unitRow][13] > 0) {
               GameWorld.units[unitRow][13] = (short) (24 * GameWorld.units[unitRow][0x10] / getStat(unitRow, 2));
            } else if (GameWorld.units[unitRow][13] < 0) {
               GameWorld.units[unitRow][13] = (short) -(24 * GameWorld.units[unitRow][0x10] / getStat(unitRow, 2));
            }
            return;
         }
      }
   }

   /**
    * Per-turn bookkeeping for unit unitRow. Player units add their type's column 15 to supplyUsed before
    * any other check, so a full pass counts units that return early.
    */
   static void updateUnitTurn(int unitRow) {
      if (GameWorld.units[unitRow][4] == GameWorld.playerSide) {
         GameWorld.supplyUsed += GameWorld.unitTypes[GameWorld.units[unitRow][3]][15];
      }
      // A nonzero column 19 skips everything after the supply count.
      if (GameWorld.units[unitRow][19] != 0) {
         return;
      }
      int unused = 0;
      int action;
      // onUnitIdle is called for a stepping unit whose offset is back at 0, and for an idle or
      // attacking unit whose columns 10 and 11 are both 0.
      if ((action = GameWorld.units[unitRow][7]) == 1 && GameWorld.units[unitRow][12] == 0 && GameWorld.units[unitRow][13] == 0 || action == 0 && GameWorld.units[unitRow][10] == 0 && GameWorld.units[unitRow][11] == 0 || action == 2 && GameWorld.units[unitRow][10] == 0 && GameWorld.units[unitRow][11] == 0) {
         GameWorld.onUnitIdle(unitRow);
      }
      int targetIndex = 0;
      int targetKind = -1;
      // Column 8 holds the target code, decoded by its range into a unit, building or prop index.
      // With no target, a unit still in action 2 is reset to idle.
      if (GameWorld.units[unitRow][8] >= 13000) {
         targetIndex = GameWorld.units[unitRow][8] - 13000;
         targetKind = 0;
      } else if (GameWorld.units[unitRow][8] >= 11000 && GameWorld.units[unitRow][8] < 12000) {
         targetIndex = GameWorld.units[unitRow][8] - 11000;
         targetKind = 1;
      } else if (GameWorld.units[unitRow][8] >= 12000 && GameWorld.units[unitRow][8] < 13000) {
         targetIndex = GameWorld.units[unitRow][8] - 12000;
         targetKind = 2;
      } else if (GameWorld.units[unitRow][7] == 2) {
         GameWorld.units[unitRow][8] = 0;
         GameWorld.units[unitRow][7] = 0;
      }
      // An attack ends when its target's health is 0 or less (column 5 for units and buildings,
      // column 11 for props) while column 10 is 0.
      if (action == 2 && targetKind == 0 && GameWorld.units[targetIndex][5] <= 0 && GameWorld.units[unitRow][10] == 0 || action == 2 && targetKind == 1 && GameWorld.buildingSlots[targetIndex][5] <= 0 && GameWorld.units[unitRow][10] == 0 || action == 2 && targetKind == 2 && GameWorld.levelProps[targetIndex][11] <= 0 && GameWorld.units[unitRow][10] == 0) {
         GameWorld.units[unitRow][8] = 0;
         GameWorld.units[unitRow][7] = 0;
      }
      // Enemy heroes with full mana cast a random skill while attacking; below half health they prefer skills 0 and 1.
      if (GameWorld.units[unitRow][4] != GameWorld.playerSide && GameWorld.units[unitRow][4] != 3 && GameWorld.units[unitRow][0xe] >= 0 && GameWorld.aiPaused == 0 && GameWorld.heroes[GameWorld.units[unitRow][14]][2] == GameWorld.heroes[GameWorld.units[unitRow][14]][1] && GameWorld.units[unitRow][7] == 2) {
         // The roll picks one of hero columns 6 to 9. Below half the hero's maximum health,
         // computed as in adjustHealthAt, the choice is replaced by the last of those skills whose
         // id is 1 or less; with a maximum of 150, health 74 takes this path and 75 does not.
         int roll = GameCanvas.nextRandom() % 4;
         int skill = GameWorld.heroes[GameWorld.units[unitRow][0xe]][6 + roll];
         if (GameWorld.units[unitRow][5] < (GameWorld.unitTypes[GameWorld.units[unitRow][3]][1] + GameWorld.heroStats[GameWorld.units[unitRow][0xe]][7] * GameWorld.heroes[GameWorld.units[unitRow][0xe]][3]) / 2) {
            for (int s = 0; s < 4; s++) {
               if (GameWorld.heroes[GameWorld.units[unitRow][0xe]][6 + s] <= 1) {
                  skill = GameWorld.heroes[GameWorld.units[unitRow][0xe]][6 + s];
               }
            }

         }
         // Negative ids, which that scan can pick, are not cast, and neither are skills with
         // column 5 = 3.
         if (skill >= 0 && GameWorld.skills[skill][5] != 3) {
            castSkill(skill, GameWorld.skills[skill][3], 0, unitRow);
         }
      }
   }

   /**
    * Per-tick update of building buildingRow. Player buildings add their type's column 15 to supplyCap,
    * which is capped at 20. Every 10th tick a damaged building regains 1 health, up to type column
    * 1.
    */
   static void updateBuilding(int buildingRow) {
      if (GameWorld.buildingSlots[buildingRow][4] == GameWorld.playerSide) {
         GameWorld.supplyCap += GameWorld.unitTypes[GameWorld.buildingSlots[buildingRow][3]][15];
         if (GameWorld.supplyCap > 20) {
            GameWorld.supplyCap = 20;
         }
      }
      GameWorld.profileCounters[5]++;
      if (GameWorld.animFrame % 10 == 0 && GameWorld.buildingSlots[buildingRow][5] < GameWorld.unitTypes[GameWorld.buildingSlots[buildingRow][3]][1]) {
         GameWorld.buildingSlots[buildingRow][5]++;
      }
      switch (GameWorld.buildingSlots[buildingRow][3]) {
         case 0:
            // Column 8 is the capture progress from -1000 (side 1) to 1000 (side 0); side 3 is neutral.
            if (GameWorld.buildingSlots[buildingRow][8] <= -1000 && GameWorld.buildingSlots[buildingRow][4] != 1) {
               // Reaching -1000 hands a building not already on side 1 to side 1, with effect 4 on
               // its tile, and a player on side 1 gets message 3. Reaching 1000 does the same for
               // side 0.
               GameWorld.addEffect(4, 5, GameWorld.buildingSlots[buildingRow][1] * 24, GameWorld.buildingSlots[buildingRow][2] * 24, 10, 1);
               GameWorld.buildingSlots[buildingRow][4] = 1;
               if (GameWorld.playerSide == 1) {
                  pushMessage(3, 0);
               }
            }
            if (GameWorld.buildingSlots[buildingRow][8] >= 1000 && GameWorld.buildingSlots[buildingRow][4] != 0) {
               GameWorld.addEffect(4, 5, GameWorld.buildingSlots[buildingRow][1] * 24, GameWorld.buildingSlots[buildingRow][2] * 24, 10, 1);
               GameWorld.buildingSlots[buildingRow][4] = 0;
               if (GameWorld.playerSide == 0) {
                  pushMessage(3, 0);
               }
            }
            // A neutral building drifts 20 a tick towards 0 and stays neutral, so a value of 300
            // takes 15 ticks to reach 0.
            if (GameWorld.buildingSlots[buildingRow][4] == 3) {
               if (GameWorld.buildingSlots[buildingRow][8] > 0) {
                  GameWorld.buildingSlots[buildingRow][8] -= 20;
               } else {
                  if (GameWorld.buildingSlots[buildingRow][8] >= 0) {
                     return;
                  }
                  GameWorld.buildingSlots[buildingRow][8] += 20;
               }
               return;
            }
            // An owner pushes the value 20 a tick towards its own end, clamped at 1000 or -1000. A
            // side 0 building whose value is still 0 or less after the push turns neutral, and so
            // does a side 1 building still at 0 or more, so side 0 at -200 becomes side 3 on this
            // tick. Buildings of any other side stop here.
            if (GameWorld.buildingSlots[buildingRow][4] == 0) {
               if (GameWorld.buildingSlots[buildingRow][8] < 1000) {
                  GameWorld.buildingSlots[buildingRow][8] += 20;
               } else {
                  GameWorld.buildingSlots[buildingRow][8] = 1000;
               }
               if (GameWorld.buildingSlots[buildingRow][8] > 0) {
                  return;
               }
            } else {
               if (GameWorld.buildingSlots[buildingRow][4] != 1) {
                  return;
               }
               if (GameWorld.buildingSlots[buildingRow][8] > -1000) {
                  GameWorld.buildingSlots[buildingRow][8] -= 20;
               } else {
                  GameWorld.buildingSlots[buildingRow][8] = -1000;
               }
               if (GameWorld.buildingSlots[buildingRow][8] < 0) {
                  return;
               }
            }
            GameWorld.buildingSlots[buildingRow][4] = 3;
            return;

         case 21:
         case 22:
         case 51:
         case 52:
            // Towers of types 21, 22, 51 and 52 fire only when not neutral. Column 9 is a
            // cooldown: at 0 or less the tower looks for a target using type column 19 and fires
            // at the found tile's occupancy code from source 11000 + row. It then reloads to type
            // column 2 whether or not it fired, so with 15 it fires at most once every 16 ticks.
            if (GameWorld.buildingSlots[buildingRow][4] != 3) {
               if (GameWorld.buildingSlots[buildingRow][9] <= 0) {
                  LevelScreen.findTargetTile(GameWorld.buildingSlots[buildingRow][1], GameWorld.buildingSlots[buildingRow][2], GameWorld.unitTypes[GameWorld.buildingSlots[buildingRow][3]][19], 1, GameWorld.buildingSlots[buildingRow][4], 0, 4);
                  if (GameWorld.foundTileX >= 0 && GameWorld.foundTileY >= 0) {
                     int projectileKind = 0;
                     // Types 21 and 22 fire projectile kind 0, and types 51 and 52 fire kind 9.
                     switch (GameWorld.buildingSlots[buildingRow][3]) {
                        case 21:
                        case 22:
                           projectileKind = 0;
                           break;

                        case 51:
                        case 52:
                           projectileKind = 9;
                           break;
                     }
                     GameWorld.fireProjectile(GameWorld.buildingSlots[buildingRow][1], GameWorld.buildingSlots[buildingRow][2], GameWorld.occupancy[GameWorld.foundTileX][GameWorld.foundTileY], buildingRow + 11000, projectileKind);
                  }
                  GameWorld.buildingSlots[buildingRow][9] = GameWorld.unitTypes[GameWorld.buildingSlots[buildingRow][3]][2];
               } else {
                  GameWorld.buildingSlots[buildingRow][9]--;
                  return;
               }
               break;
            }
            return;

         default:
            return;
      }
   }

}
