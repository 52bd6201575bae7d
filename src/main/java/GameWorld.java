import javax.microedition.lcdui.Graphics;

/**
 * Static routines over Game's shared tables. Grid cells encode what stands on a tile: 11000 +
 * index for buildings, 12000 + index for props and 13000 + index for units. Tiles are 24 px and
 * the screen is 0xD0 (208) px square.
 */
public final class GameWorld {

   /** Draws the 9 x 4 tiled panel background. */
   private static void drawItemGrid(int px, int py) {
      // The 36 cells are 9 across and 4 down, 24 px apart, so j = 10 lands at (px + 24, py + 24).
      // & 0xFF keeps the frame index in 0 to 255.
      for (int j = 0; j < 36; j++) {
         int cellX = j % 9;
         int cellY = j / 9;
         Game.tileSprite.drawFrame(GameScreen.graphics, Game.tileMap[1][1] & 0xFF,
            px + 0x18 * cellX, py + 0x18 * cellY, 0, 0, 0);
      }
   }

   /**
    * Calls refreshMenu, then draws the panel for menuView 1 to 6. View 0 draws no panel.
    */
   static void drawScreen() {
      // The hero view closes when the selected hero's unit is gone.
      if (Game.menuView == 3 && (Game.selectedHero < 0 || Game.heroes[Game.selectedHero][0] < 0
         || Game.units[Game.heroes[Game.selectedHero][0]] == null
         || Game.units[Game.heroes[Game.selectedHero][0]][5] <= 0)) {
         // Closing the view resets menu state and selection. inputMode is left as it is while
         // GameScreen.state is 6.
         Game.menuState = 0;
         Game.selectedBuilding = -1;
         Game.animTick = 0;
         Game.menuSelection = -1;
         if (GameScreen.state != 6) {
            Game.inputMode = 0;
         }
         Game.menuTimer = 0;
         return;
      } else {
         Game.refreshMenu();
         if (Game.menuView > 0) {
            int px = 0;
            int py = 0x91;
            if (Game.menuView == 1) {
               px = 0x0A; py = 0x6A;
            } else if (Game.menuView == 3) {
               py = 0x8C;
            } else if (Game.menuView == 5) {
               py = 0x78;
            }
            int size;
            int i;
            if (Game.menuView != 1) {
               size = Game.menuView == 2 ? 0x1E : 5;
               i = 0;
               // Counts the used top slots (topSlots >= 0).
               for (int j = 0; j < 4; j++) {
                  if (Game.topSlots[j] >= 0) {
                     i++;
                  }
               }
               // Centres the used slots horizontally.
               px = 0xD0 - (i * (0x24 + size) - size) >> 1;
            }
            // Drawn first, so the view draws over it.
            Game.uiSprite.drawFrame(GameScreen.graphics, 0x21, 0, 0xD0, 0, 0, 0);
            switch (Game.menuView) {
               case 1: drawPartyView(px, py); break;
               case 2: drawInventoryView(px, py); break;
               case 3: drawCraftView(px, py); break;
               case 4: drawStatusView(px, py); break;
               case 5: drawEquipView(px, py); break;
               case 6:
                  drawSkillView(px, py);
            }
         }
         return;
      }
   }

   /** Menu view 1: slots with unit pictures and the selected unit's details and cost. */
   private static void drawPartyView(int px, int py) {
      int uic = Game.playerSide == 0 ? 0x1417C7 : 0xA00408;
      Game.uiSprite.drawFrame(GameScreen.graphics, 0x20, 0, 0xD0, 0, 0, 0);
      int j = px;
      int fx = py;
      GameScreen.graphics.setColor(uic);
      GameScreen.graphics.fillRect(7, 0x24, 0xC3, 0x8C);
      // Every narrowed clip is followed by a reset to the full 208 px square, so later draws are
      // not cut.
      GameScreen.graphics.setClip(0, 0, 0xC8, 0x5F);
      drawItemGrid(7, 0x24);
      GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
      Game.uiSprite.drawFrame(GameScreen.graphics, 0x16, 0x68, 0x72, 0, 0, 0);
      GameScreen.graphics.setColor(uic);
      GameScreen.graphics.fillRect(0x17, 6, 0x5B, 0xE);
      Game.uiSprite.drawFrame(GameScreen.graphics, 0x14, 0x68, 0, 0, 0, 0);
      for (int l = 0; l < 4; l++) {
         // Columns stop at 2, so slots 2 and 3 share the x offset 2 * 0x29 = 82.
         int code = l < 2 ? l : 2;
         // Top slots show on cursor rows 0 and 1; row 2 shows the upgrades instead.
         if (Game.topSlots[l] >= 0 && Game.cursor[1] < 2) {
            Game.uiSprite.drawFrame(GameScreen.graphics, 0, j + 0x29 * code, fx, 0, 0, 0);
            if (Game.cursor[1] == 0 && Game.cursor[0] == l) {
               Game.uiSprite.drawFrame(GameScreen.graphics, 13, j + 0x29 * code, fx, 0, 0, 0);
            }
            GameScreen.graphics.setClip(j + 0x07 + 0x29 * code, fx + 6, 0x19, 0x19);
            // Top slots are numbered 1 to 4 and bottom slots 5 to 8. The cursor maps the same way:
            // (2, 1) gives 2 + 4 + 1 = 7.
            Game.unitSprites[Game.unitTypes[Game.slotUnitType(l + 1)][20]].drawAnimFrame(GameScreen.graphics, Game.unitTypes[Game.slotUnitType(l + 1)][21], 0, j - 5 + 0x29 * code, fx, 0, 0, 0);
            GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
            // highlightSlots holds 0 to 3 for top slots and 4 to 7 for bottom slots.
            if (Game.highlightSlots != null && Game.highlightIndex < Game.highlightSlots.length) {
               if (l == Game.highlightSlots[Game.highlightIndex] && Game.topSlots[l] != 1) {
                  Game.effectSprites[4].drawAnimFrame(GameScreen.graphics, 4, Game.animTick % 8, j - 5 + 0x29 * code, fx, 0, 0, 0);
               }
            }
            if (Game.topSlots[l] == 1) {
               GameScreen.graphics.setClip(j + 0x07 + 0x29 * code, fx + 6, 0x19, 0x19);
               Game.iconSprite.drawFrame(GameScreen.graphics, 0x2C, j - 5 + 0x29 * code, fx, 0, 0, 0);
               GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
            }
         }
         if (Game.bottomSlots[l] >= 0) {
            Game.uiSprite.drawFrame(GameScreen.graphics, 0, 0x0A + 0x29 * code, fx + 0x28, 0, 0, 0);
            if (Game.cursor[1] == 1 && Game.cursor[0] == l) {
               Game.uiSprite.drawFrame(GameScreen.graphics, 13, 0x0A + 0x29 * code, fx + 0x28, 0, 0, 0);
            }
            GameScreen.graphics.setClip(0x11 + 0x29 * code, fx + 0x28 + 6, 0x19, 0x19);
            Game.unitSprites[Game.unitTypes[Game.slotUnitType(l + 5)][20]].drawAnimFrame(GameScreen.graphics, Game.unitTypes[Game.slotUnitType(l + 5)][21], 0, 0x0A + 0x29 * code, fx + 0x28, 0, 0, 0);
            if (Game.bottomSlots[l] > 0) {
               Game.iconSprite.drawFrame(GameScreen.graphics, 0x2C, 0x0A + 0x29 * code, fx + 0x28, 0, 0, 0);
            }
            GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
            if (Game.highlightSlots != null && Game.highlightIndex < Game.highlightSlots.length && l + 4 == Game.highlightSlots[Game.highlightIndex]) {
               Game.effectSprites[4].drawAnimFrame(GameScreen.graphics, 4, Game.animTick % 8, 5 + 0x29 * code, fx + 0x0C, 0, 0, 0);
            }
         }
      }
      // The selected building type's columns 0x19 to 0x1B hold its three upgrade ids, so
      // selectedBuilding must be valid while row 2 shows.
      for (int l = 0; l < 3; l++) {
         if (Game.upgradeSlots[l] >= 0 && Game.cursor[1] == 2) {
            Game.uiSprite.drawFrame(GameScreen.graphics, 0, 0x32 + 0x24 * l, fx, 0, 0, 0);
            if (Game.cursor[1] == 2 && Game.cursor[0] == l) {
               Game.uiSprite.drawFrame(GameScreen.graphics, 13, 0x32 + 0x24 * l, fx, 0, 0, 0);
            }
            Game.upgradeIcons.drawFrame(GameScreen.graphics, Game.unitTypes[Game.buildings[Game.selectedBuilding][3]][0x19 + l], 0x32 + 0x24 * l + 6, fx + 5, 0, 0, 0);
            if (Game.upgradeSlots[l] == 1) {
               GameScreen.graphics.setClip(0x38 + 0x24 * l, fx + 5, 0x18, 0x19);
               Game.iconSprite.drawFrame(GameScreen.graphics, 0x2C, 0x2D + 0x24 * l, fx, 0, 0, 0);
               GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
            }
         }
      }
      GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
      GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 5, 0, 0, 0x16, 0x0A, 0x50, 0x0C, 0, 4);
      GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0x66, 0, 0x6E, 0x26, 0x82, 0x3E, 0, 4);
      GameScreen.graphics.setClip(0x1E, 0x28, 0x39, 0x2C);
      Game.unitSprites[Game.unitTypes[Game.slotUnitType(Game.cursor[0] + Game.cursor[1] * 4 + 1)][20]].drawAnimFrame(GameScreen.graphics, Game.unitTypes[Game.slotUnitType(Game.cursor[0] + Game.cursor[1] * 4 + 1)][21], 0, 0x1E, 0x28, 0, 0, 0);
      GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
      GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 5, 0 + Game.slotUnitType(Game.cursor[0] + Game.cursor[1] * 4 + 1), 0, 0x6E, 0x30, 0x82, 0x3E, 0, 4);
      // The cost from type column 0x10 fills text 3's parameter.
      GameScreen.setTextParam(0, Game.unitTypes[Game.slotUnitType(Game.cursor[0] + Game.cursor[1] * 4 + 1)][0x10]);
      if (Game.gold >= Game.unitTypes[Game.slotUnitType(Game.cursor[0] + Game.cursor[1] * 4 + 1)][0x10]) {
         GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 3, 0, 0x6E, 0x3D, 0x5A, 0x48, 0, 8);
      } else {
         GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 3, 0, 0x6E, 0x3D, 0x5A, 0x48, 0, 8);
      }
      GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0x67 + Game.cursor[0] + Game.cursor[1] * 4, 0, 7, 0x4E, 0xC2, 0x3E, 0, 1);
      if (Game.gold >= Game.unitTypes[Game.slotUnitType(Game.cursor[0] + Game.cursor[1] * 4 + 1)][0x10]) {
         GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0x7B, 0, 0, 0x62, 0xD0, 0x3E, 0, 1);
      } else {
         GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0x0C, 0, 0, 0x62, 0xD0, 0x3E, 0, 1);
      }
      // In gameMode 2, hints 0 to 4 are tried in turn, and the first that returns 1 ends the
      // frame's hints.
      if (Game.gameMode == 2) {
         for (int step = 0; step < 5; step++) {
            if (Game.drawHint(step, 4) == 1) {
               return;
            }
         }
      }
   }

   /** Menu view 2: the selected building's slots, counts and its unit's details. */
   private static void drawInventoryView(int px, int py) {
      int uic = Game.playerSide == 0 ? 0x1417C7 : 0xA00408;
      Game.uiSprite.drawFrame(GameScreen.graphics, 0x1F, 0, 0xD0, 0, 0, 0);
      int j = px;
      int fx = py;
      int sprite = 0;
      // l stays -1 for building types without a listed unit, which skips the detail text.
      int l = -1;
      Game.fillPanel(GameScreen.graphics, uic, 6, 0x5E, 0xC4, 0x52);
      if (Game.cursor[1] == 2) {
         Game.uiSprite.drawFrame(GameScreen.graphics, 0x15, 0x68, 0x68, 0, 0, 0);
      } else {
         GameScreen.graphics.setClip(0, 0, 0xCA, 0x64);
         drawItemGrid(6, 0x21);
         GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
         Game.uiSprite.drawFrame(GameScreen.graphics, 0x16, 0x68, 0x72, 0, 0, 0);
         switch (Game.buildings[Game.selectedBuilding][3]) {
            case 0x12: l = 1; break;
            case 0x13: l = Game.researched[5] == 1 ? 3 : 2; break;
            case 0x17: l = 4; break;
            case 0x18: l = Game.researched[3] == 1 ? 6 : 5; break;
            case 0x19: l = 7; break;
            case 0x30: l = 31; break;
            case 0x31: l = Game.researched[0x0D] == 1 ? 32 : 32; break;
            case 0x35: l = 34; break;
            case 0x36: l = Game.researched[0x0B] == 1 ? 36 : 35; break;
            case 0x37: l = 37;
         }
         if (l >= 0) {
            GameScreen.graphics.setClip(0x0F, 0x37, 0x55, 0x3C);
            // Any exception while drawing the picture is dropped, and the rest of the panel still
            // draws.
            try {
               int frameOffset = 0;
               // animTick % 10 / 5 switches between frames 0 and 1 every 5 ticks; tick 7 gives
               // frame 1.
               Game.largeUnitSprites[Game.unitTypes[l][0x14]].drawAnimFrame(GameScreen.graphics, 2 + Game.unitTypes[l][0x15] * 0x0D, Game.animTick % 10 / 5, 0x1E, 0x3C, 0, 0, 0);
            } catch (Exception exception) {
            }
            GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
         }
      }
      GameScreen.graphics.setColor(uic);
      GameScreen.graphics.fillRect(0x17, 6, 0x5B, 0xE);
      Game.uiSprite.drawFrame(GameScreen.graphics, 0x14, 0x68, 0, 0, 0, 0);
      for (int slot = 0; slot < 4; slot++) {
         if (Game.topSlots[slot] >= 0 && Game.cursor[1] < 2) {
            Game.uiSprite.drawFrame(GameScreen.graphics, 0x13, j - 2 + 0x42 * slot, fx + 5 - 0x1E, 0, 0, 0);
            Game.fonts[0].drawString(GameScreen.graphics, (new StringBuffer()).append("").append(Game.slotCounts[slot]).toString(), j + 0x2D + 0x42 * slot, fx + 0x11, 8);
            Game.uiSprite.drawFrame(GameScreen.graphics, 0, j + 0x42 * slot, fx + 5, 0, 0, 0);
            if (Game.cursor[1] == 0 && Game.cursor[0] == slot && !Game.selectionLocked) {
               Game.uiSprite.drawFrame(GameScreen.graphics, 13, j + 0x42 * slot, fx + 5, 0, 0, 0);
               Game.iconSprite.drawFrame(GameScreen.graphics, 0, j + 0x24 + 0x42 * slot, fx + 2, 0, 0, 0);
               Game.iconSprite.drawFrame(GameScreen.graphics, 2, j + 0x24 + 0x42 * slot, fx + 0x17, 0, 0, 0);
            }
            if (Game.topSlots[slot] < 2) {
               // Side 1 heroes have ids 5 to 9, so subtracting playerSide * 5 maps both sides to
               // portrait frames 0 to 4.
               Game.portraitSprite.drawFrame(GameScreen.graphics, Game.heroSlots[slot][0] - Game.playerSide * 5, j + 0x42 * slot, fx + 3 + 5, 0, 0, 0);
            } else {
               GameScreen.graphics.setClip(j + 6 + 0x28 * slot, fx + 5, 0x18, 0x19);
               Game.unitSprites[Game.unitTypes[0x10][0x14]].drawAnimFrame(GameScreen.graphics, Game.unitTypes[0x10][0x15], 0, j - 5 + 0x28 * slot, fx + 5, 0, 0, 0);
               GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
            }
            if (Game.topSlots[slot] == 1) {
               GameScreen.graphics.setClip(j + 0x42 * slot + 0, fx + 6, 0x19, 0x19);
               Game.iconSprite.drawFrame(GameScreen.graphics, 0x2C, j + 0x42 * slot, fx, 0, 0, 0);
               GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
            }
         }
         if (Game.bottomSlots[slot] >= 0) {
            Game.uiSprite.drawFrame(GameScreen.graphics, 0, 0x0A + 0x24 * slot, fx + 0x28, 0, 0, 0);
            if (Game.cursor[1] == 1 && Game.cursor[0] == slot) {
               Game.uiSprite.drawFrame(GameScreen.graphics, 13, 0x0A + 0x24 * slot, fx + 0x28, 0, 0, 0);
            }
            GameScreen.graphics.setClip(0x0F + 0x24 * slot, fx + 0x28 + 3, 0x19, 0x19);
            Game.unitSprites[Game.unitTypes[Game.slotUnitType(slot + 5)][20]].drawAnimFrame(GameScreen.graphics, Game.unitTypes[Game.slotUnitType(slot + 5)][21], 0, 0x0A + 0x24 * slot, fx + 0x28, 0, 0, 0);
            if (Game.bottomSlots[slot] > 0) {
               Game.iconSprite.drawFrame(GameScreen.graphics, 0x2C, 0x0A + 0x24 * slot, fx + 0x28, 0, 0, 0);
            }
            GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
            if (Game.highlightSlots != null && Game.highlightIndex < Game.highlightSlots.length && slot + 4 == Game.highlightSlots[Game.highlightIndex]) {
               Game.effectSprites[4].drawAnimFrame(GameScreen.graphics, 4, Game.animTick % 8, 5 + 0x24 * slot, fx + 0x0C, 0, 0, 0);
            }
         }
      }
      for (int upgrade = 0; upgrade < 3; upgrade++) {
         if (Game.upgradeSlots[upgrade] >= 0 && Game.cursor[1] == 2) {
            Game.uiSprite.drawFrame(GameScreen.graphics, 0, 0x32 + 0x24 * upgrade, fx, 0, 0, 0);
            if (Game.cursor[1] == 2 && Game.cursor[0] == upgrade) {
               Game.uiSprite.drawFrame(GameScreen.graphics, 13, 0x32 + 0x24 * upgrade, fx, 0, 0, 0);
            }
            Game.upgradeIcons.drawFrame(GameScreen.graphics, Game.unitTypes[Game.buildings[Game.selectedBuilding][3]][0x19 + upgrade], 0x32 + 0x24 * upgrade + 6, fx + 5, 0, 0, 0);
            if (Game.upgradeSlots[upgrade] == 1) {
               GameScreen.graphics.setClip(0x38 + 0x24 * upgrade, fx + 5, 0x18, 0x19);
               Game.iconSprite.drawFrame(GameScreen.graphics, 0x2C, 0x2D + 0x24 * upgrade, fx, 0, 0, 0);
               GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
            }
         }
      }
      GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 5, 0 + Game.buildings[Game.selectedBuilding][3], 0, 0x16, 0x0A, 0x50, 0x0C, 0, 4);
      if (Game.recruitCount != 0 && Game.recruitSlots > 0) {
         GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0x78, 0, 0, 0x21, 0xD0, 0x0C, 0, 1);
      }
      if (Game.recruitSlots == 0) {
         GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0x79, 0, 0, 0x28, 0xD0, 0x0C, 0, 1);
      } else if (Game.recruitCount > 0) {
         GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0x79, 0, 0, 0x2F, 0xD0, 0x0C, 0, 1);
      }
      if (Game.cursor[1] == 0 && l >= 0) {
         GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 5, 0 + l, 0, 0x46, 0x46, 0x82, 0x3E, 0, 4);
         GameScreen.setTextParam(0, Game.unitTypes[l][0x10]);
         GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 3, 0, 0x46, 0x53, 0x5A, 0x48, 0, 8);
         // Column 0x0F is the value updateUnitTurn adds to supplyUsed.
         GameScreen.setTextParam(0, Game.unitTypes[l][0x0F]);
         GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 4, 0, 0x6E, 0x53, 0x63, 0x52, 0, 8);
         if (Game.topSlots[Game.cursor[0]] == 1) {
            GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0x63, 0, 0x28, 0x64, 0x82, 0x3E, 0, 4);
         } else if (Game.topSlots[0] == 2) {
            GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 1, 0, 0x28, 0x3C, 0x82, 0x3E, 0, 4);
            GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0xAE, 0, 8, 0x64, 0xC1, 0x3E, 0, 1);
         } else {
            GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0, 0, 0x46, 0x3C, 0x82, 0x3E, 0, 4);
            GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0xAE, 0, 8, 0x64, 0xC1, 0x3E, 0, 1);
         }
      }
      if (Game.gameMode == 2) {
         for (int step = 5; step < 10; step++) {
            if (Game.drawHint(step, 9) == 1) {
               return;
            }
         }
      }
   }

   /** Menu view 3: the selected hero's level, health and mana bars, and skills. */
   private static void drawCraftView(int px, int py) {
      if (Game.menuView == 3 && (Game.selectedHero < 0 || Game.heroes[Game.selectedHero][0] < 0
         || Game.units[Game.heroes[Game.selectedHero][0]] == null
         || Game.units[Game.heroes[Game.selectedHero][0]][5] <= 0)) {
         Game.menuState = 0;
         Game.selectedBuilding = -1;
         Game.animTick = 0;
         Game.menuSelection = -1;
         if (GameScreen.state != 6) {
            Game.inputMode = 0;
         }
         Game.menuTimer = 0;
         return;
      } else {
         int uic = Game.playerSide == 0 ? 0x1417C7 : 0xA00408;
         int clr = Game.playerSide == 0 ? 0x141763 : 0x480E0E;
         Game.uiSprite.drawFrame(GameScreen.graphics, 0x20, 0, 0xD0, 0, 0, 0);
         int j = px;
         int fx = py;
         int expBar = 0;
         GameScreen.graphics.setColor(clr);
         GameScreen.graphics.fillRect(7, 0x24, 0xC2, 0x8C);
         Game.uiSprite.drawFrame(GameScreen.graphics, 0x16, 0x68, 0x72, 0, 0, 0);
         // The bar fills 64 px across the current level's range. With thresholds 100 and 200 and
         // exp 150, it is (50 * 64) / 100 = 32 px. It stays empty at the top level, and the
         // thresholds must differ.
         if (Game.heroes[Game.selectedHero][3] < Game.levelExp.length - 1) {
            expBar = (Game.heroes[Game.selectedHero][4] - Game.levelExp[Game.heroes[Game.selectedHero][3]]) * 64 / (Game.levelExp[Game.heroes[Game.selectedHero][3] + 1] - Game.levelExp[Game.heroes[Game.selectedHero][3]]);
         }
         GameScreen.graphics.setColor(0xFF8400);
         GameScreen.graphics.fillRect(0x3E, 0x32, expBar, 8);
         Game.uiSprite.drawFrame(GameScreen.graphics, 0x19, 0x68, 0x0E, 0, 0, 0);
         Game.portraitSprite.drawFrame(GameScreen.graphics, Game.selectedHero, 0x1A, 0x34, 0, 0, 0);
         int hp = Game.units[Game.heroes[Game.selectedHero][0]][5];
         int maxHp = Game.unitTypes[Game.units[Game.heroes[Game.selectedHero][0]][3]][1];
         int mana = 0;
         int maxMana = 0;
         int hpBar = 0;
         int manaBar = 0;
         GameScreen.graphics.setColor(0);
         // Maximum health is type column 1 plus heroStats column 7 times the level (heroes column
         // 3). This is the same formula as damageUnit's.
         maxHp += Game.heroStats[Game.units[Game.heroes[Game.selectedHero][0]][0x0E]][7] * Game.heroes[Game.units[Game.heroes[Game.selectedHero][0]][0x0E]][3];
         mana = Game.heroes[Game.units[Game.heroes[Game.selectedHero][0]][0x0E]][2];
         maxMana = Game.heroes[Game.units[Game.heroes[Game.selectedHero][0]][0x0E]][1];
         // The bars are 16 px, so 75 of 150 health gives 8 px. Maximum health and heroes column 1
         // must not be 0.
         hpBar = hp * 16 / maxHp;
         manaBar = mana * 16 / maxMana;
         GameScreen.graphics.setColor(0x888888);
         GameScreen.graphics.fillRect(0x23, 0x4B, 0x11, 7);
         GameScreen.graphics.setColor(0);
         GameScreen.graphics.drawRect(0x23, 0x4B, 0x11, 3);
         GameScreen.graphics.drawRect(0x23, 0x4E, 0x11, 3);
         // More than 6 px draws green, 4 to 6 yellow and 0 to 3 red.
         if (hpBar > 6) {
            GameScreen.graphics.setColor(65280);
         } else if (hpBar > 3) {
            GameScreen.graphics.setColor(16776960);
         } else {
            GameScreen.graphics.setColor(16711680);
         }
         GameScreen.graphics.fillRect(0x24, 0x4C, hpBar, 2);
         GameScreen.graphics.setColor(0x62E9F5);
         GameScreen.graphics.fillRect(0x24, 0x4F, manaBar, 2);
         GameScreen.graphics.setColor(uic);
         GameScreen.graphics.fillRect(0x17, 6, 0x5B, 0xE);
         Game.uiSprite.drawFrame(GameScreen.graphics, 0x14, 0x68, 0, 0, 0, 0);
         int sp = 0;
         for (int slot = 0; slot < 4; slot++) {
            if (Game.topSlots[slot] >= 0 && Game.cursor[1] < 2) {
               Game.uiSprite.drawFrame(GameScreen.graphics, 0, j + 0x24 * slot, fx, 0, 0, 0);
               if (Game.cursor[1] == 0 && Game.cursor[0] == slot) {
                  Game.uiSprite.drawFrame(GameScreen.graphics, 13, j + 0x24 * slot, fx, 0, 0, 0);
                  sp = Game.heroes[Game.selectedHero][6 + slot];
               }
               if (Game.topSlots[slot] < 2) {
                  Game.skillIcons.drawFrame(GameScreen.graphics, Game.skills[Game.heroes[Game.selectedHero][6 + slot]][0x0E], j + 0x24 * slot + 6, fx + 5, 0, 0, 0);
               }
               if (Game.topSlots[slot] == 1) {
                  GameScreen.graphics.setClip(j + 7 + 0x24 * slot, fx + 6, 0x19, 0x19);
                  Game.iconSprite.drawFrame(GameScreen.graphics, 0x2C, j - 5 + 0x24 * slot, fx, 0, 0, 0);
                  GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
               }
            }
            if (Game.bottomSlots[slot] >= 0) {
               Game.uiSprite.drawFrame(GameScreen.graphics, 0, 0x0A + 0x24 * slot, fx + 0x2A, 0, 0, 0);
               if (Game.cursor[1] == 1 && Game.cursor[0] == slot) {
                  Game.uiSprite.drawFrame(GameScreen.graphics, 13, 0x0A + 0x24 * slot, fx + 0x2A, 0, 0, 0);
               }
               Game.iconSprite.drawFrame(GameScreen.graphics, 0x66 + slot, 0x68, 0x90, 0, 0, 0);
               GameScreen.graphics.setClip(0x10 + 0x24 * slot, fx + 0x2F, 0x19, 0x19);
               Game.unitSprites[Game.unitTypes[Game.slotUnitType(slot + 5)][20]].drawAnimFrame(GameScreen.graphics, Game.unitTypes[Game.slotUnitType(slot + 5)][21], 0, 5 + 0x24 * slot, fx + 0x2A, 0, 0, 0);
               if (Game.bottomSlots[slot] > 0) {
                  Game.iconSprite.drawFrame(GameScreen.graphics, 0x2C, 5 + 0x24 * slot, fx + 0x2A, 0, 0, 0);
               }
               GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
               if (Game.highlightSlots != null && Game.highlightIndex < Game.highlightSlots.length && slot + 4 == Game.highlightSlots[Game.highlightIndex]) {
                  Game.effectSprites[4].drawAnimFrame(GameScreen.graphics, 4, Game.animTick % 8, 5 + 0x24 * slot, fx + 0x0C, 0, 0, 0);
               }
            }
         }
         for (int upgrade = 0; upgrade < 3; upgrade++) {
            if (Game.upgradeSlots[upgrade] >= 0 && Game.cursor[1] == 2) {
               Game.uiSprite.drawFrame(GameScreen.graphics, 0, 0x32 + 0x24 * upgrade, fx, 0, 0, 0);
               if (Game.cursor[1] == 2 && Game.cursor[0] == upgrade) {
                  Game.uiSprite.drawFrame(GameScreen.graphics, 13, 0x32 + 0x24 * upgrade, fx, 0, 0, 0);
               }
               Game.upgradeIcons.drawFrame(GameScreen.graphics, Game.unitTypes[Game.buildings[Game.selectedBuilding][3]][0x19 + upgrade], 0x32 + 0x24 * upgrade + 6, fx + 5, 0, 0, 0);
               if (Game.upgradeSlots[upgrade] == 1) {
                  GameScreen.graphics.setClip(0x38 + 0x24 * upgrade, fx + 5, 0x18, 0x19);
                  Game.iconSprite.drawFrame(GameScreen.graphics, 0x2C, 0x2D + 0x24 * upgrade, fx, 0, 0, 0);
                  GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
               }
            }
         }
         GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 5, 0 + Game.units[Game.heroes[Game.selectedHero][0]][3], 0, 0x16, 0x0A, 0x64, 0x0C, 0, 4);
         int textId = 0;
         switch (sp) {
            case 0:
            case 4:
               textId = 94; break;

            case 3:
               textId = 91; break;
         }
         GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, textId, 0, 0x1E, 0x80, 0x50, 0x0C, 0, 4);
         if (Game.topSlots[Game.cursor[0]] == 1) {
            GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0x60, 0, 0x46, 0x41, 0x7D, 0x2A, 0, 4);
         } else if (Game.topSlots[Game.cursor[0]] == 0) {
            GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0x5F, 0, 0x46, 0x41, 0x7D, 0x2A, 0, 4);
            // A skill's name text is 0x49 plus skill column 0, and its description is 0x38 plus
            // the same value.
            int nameText = Game.skills[Game.heroes[Game.selectedHero][6 + Game.cursor[0]]][0] + 0x49;
            int descText = Game.skills[Game.heroes[Game.selectedHero][6 + Game.cursor[0]]][0] + 0x38;
            GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, nameText, 0, 0x46, 0x4B, 0x7D, 0x0C, 0, 4);
            GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, descText, 0, 0x46, 0x55, 0x81, 0x34, 0, 4);
         }
         int duration = 0;
         // Column 3 is the duration triggerAction receives, shown divided by 10, so 45 shows 4.
         // Values below 10 show text 7.
         if ((duration = Game.skills[Game.heroes[Game.selectedHero][6 + Game.cursor[0]]][3] / 10) == 0) {
            GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 7, 0, 0x78, 0x80, 0x50, 0x0C, 0, 4);
         } else {
            Game.fonts[0].drawString(GameScreen.graphics, (new StringBuffer()).append("").append(duration).toString(), 0x78, 0x80, 4);
         }
         Game.iconSprite.drawFrame(GameScreen.graphics, 0x61, 10, 0x7B, 0, 0, 0);
         Game.iconSprite.drawFrame(GameScreen.graphics, 0x60, 0x69, 0x7B, 0, 0, 0);
         Game.iconSprite.drawFrame(GameScreen.graphics, 0x38, 0xAA, 0x7B, 0, 0, 0);
         Game.fonts[0].drawString(GameScreen.graphics, (new StringBuffer()).append("").append(Game.skills[Game.cursor[0]][0x0C]).toString(), 0xBA, 0x80, 4);
         // These hints run only in gameMode 2 while the hero is at level 1.
         if (Game.gameMode == 2 && Game.heroes[Game.selectedHero][3] == 1) {
            for (int step = 0x0D; step < 0x16; step++) {
               if (Game.drawHint(step, 0x15) == 1) {
                  return;
               }
            }
         }
         return;
      }
   }

   /** Menu view 4: slots over the item grid with the inspected unit's large picture. */
   private static void drawStatusView(int px, int py) {
      int uic = Game.playerSide == 0 ? 0x1417C7 : 0xA00408;
      Game.uiSprite.drawFrame(GameScreen.graphics, 0x20, 0, 0xD0, 0, 0, 0);
      int j = px;
      int fx = py;
      Game.uiSprite.drawFrame(GameScreen.graphics, 0x20, 0, 0xD0, 0, 0, 0);
      Game.fillPanel(GameScreen.graphics, uic, 5, 0x26, 0xC3, 0x90);
      GameScreen.graphics.setClip(0, 0, 0xCB, 0x69);
      drawItemGrid(5, 0x28);
      GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
      Game.uiSprite.drawFrame(GameScreen.graphics, 0x16, 0x68, 0x77, 0, 0, 0);
      GameScreen.graphics.setClip(0, 0x26, 0xD0, 0xAA);
      // inspectedUnit must index a non-null unit.
      Game.largeUnitSprites[Game.unitTypes[Game.units[Game.inspectedUnit][3]][0x14]].drawAnimFrame(GameScreen.graphics, 2 + Game.unitTypes[Game.units[Game.inspectedUnit][3]][0x15] * 0x0D, Game.animTick % 10 / 5, 0x1E, 0x50, 0, 0, 0);
      GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
      GameScreen.graphics.setColor(uic);
      GameScreen.graphics.fillRect(0x17, 6, 0x5B, 0xE);
      Game.uiSprite.drawFrame(GameScreen.graphics, 0x14, 0x68, 0, 0, 0, 0);
      for (int slot = 0; slot < 4; slot++) {
         if (Game.topSlots[slot] >= 0 && Game.cursor[1] < 2) {
            Game.uiSprite.drawFrame(GameScreen.graphics, 0, j + 0x29 * slot, fx, 0, 0, 0);
            if (Game.cursor[1] == 0 && Game.cursor[0] == slot) {
               Game.uiSprite.drawFrame(GameScreen.graphics, 13, j + 0x29 * slot, fx, 0, 0, 0);
            }
            if (Game.topSlots[slot] < 2) {
               Game.portraitSprite.drawFrame(GameScreen.graphics, Game.heroSlots[slot][0] - Game.playerSide * 5, j + 0x29 * slot, fx + 3, 0, 0, 0);
            } else {
               GameScreen.graphics.setClip(j + 6 + 0x28 * slot, fx + 5, 0x18, 0x19);
               Game.unitSprites[Game.unitTypes[0x10][0x14]].drawAnimFrame(GameScreen.graphics, Game.unitTypes[0x10][0x15] * 3 + 1, 0, j - 5 + 0x28 * slot, fx, 0, 0, 0);
               GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
            }
            if (Game.topSlots[slot] == 1) {
               GameScreen.graphics.setClip(j + 7 + 0x24 * slot, fx + 6, 0x19, 0x19);
               Game.iconSprite.drawFrame(GameScreen.graphics, 0x2C, j - 5 + 0x24 * slot, fx, 0, 0, 0);
               GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
            }
         }
         if (Game.bottomSlots[slot] >= 0) {
            Game.uiSprite.drawFrame(GameScreen.graphics, 0, 0x0A + 0x24 * slot, fx + 0x28, 0, 0, 0);
            if (Game.cursor[1] == 1 && Game.cursor[0] == slot) {
               Game.uiSprite.drawFrame(GameScreen.graphics, 13, 0x0A + 0x24 * slot, fx + 0x28, 0, 0, 0);
            }
            GameScreen.graphics.setClip(0x0F + 0x24 * slot, fx + 0x28 + 3, 0x19, 0x19);
            Game.unitSprites[Game.unitTypes[Game.slotUnitType(slot + 5)][20]].drawAnimFrame(GameScreen.graphics, Game.unitTypes[Game.slotUnitType(slot + 5)][21], 0, 0x0A + 0x24 * slot, fx + 0x28, 0, 0, 0);
            if (Game.bottomSlots[slot] > 0) {
               Game.iconSprite.drawFrame(GameScreen.graphics, 0x2C, 0x0A + 0x24 * slot, fx + 0x28, 0, 0, 0);
            }
            GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
            if (Game.highlightSlots != null && Game.highlightIndex < Game.highlightSlots.length && slot + 4 == Game.highlightSlots[Game.highlightIndex]) {
               Game.effectSprites[4].drawAnimFrame(GameScreen.graphics, 4, Game.animTick % 8, 5 + 0x24 * slot, fx + 0x0C, 0, 0, 0);
            }
         }
      }
      for (int upgrade = 0; upgrade < 3; upgrade++) {
         if (Game.upgradeSlots[upgrade] >= 0 && Game.cursor[1] == 2) {
            Game.uiSprite.drawFrame(GameScreen.graphics, 0, 0x32 + 0x24 * upgrade, fx, 0, 0, 0);
            if (Game.cursor[1] == 2 && Game.cursor[0] == upgrade) {
               Game.uiSprite.drawFrame(GameScreen.graphics, 13, 0x32 + 0x24 * upgrade, fx, 0, 0, 0);
            }
            Game.upgradeIcons.drawFrame(GameScreen.graphics, Game.unitTypes[Game.buildings[Game.selectedBuilding][3]][0x19 + upgrade], 0x32 + 0x24 * upgrade + 6, fx + 5, 0, 0, 0);
            if (Game.upgradeSlots[upgrade] == 1) {
               GameScreen.graphics.setClip(0x38 + 0x24 * upgrade, fx + 5, 0x18, 0x19);
               Game.iconSprite.drawFrame(GameScreen.graphics, 0x2C, 0x2D + 0x24 * upgrade, fx, 0, 0, 0);
               GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
            }
         }
      }
      GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0x61, 0, 0x16, 0x0A, 0x50, 0x0C, 0, 4);
      if (Game.cursor[1] == 0) {
         GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 5, 0 + Game.units[Game.inspectedUnit][3], 0, 0x50, 0x46, 0x82, 0x3E, 0, 4);
         if (Game.topSlots[Game.cursor[0]] == 1) {
            GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0x63, 0, 0x50, 0x64, 0x82, 0x3E, 0, 4);
         } else {
            GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0, 0, 0x50, 0x3C, 0x82, 0x3E, 0, 4);
            GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0x7A, 0, 0x0D, 0x73, 0xB6, 0x3E, 0, 1);
         }
      }
   }

   /** Menu view 5: hero slots and the selected hero's name and cost. */
   private static void drawEquipView(int px, int py) {
      int uic = Game.playerSide == 0 ? 0x1417C7 : 0xA00408;
      int clr = Game.playerSide == 0 ? 0x141763 : 0x480E0E;
      Game.uiSprite.drawFrame(GameScreen.graphics, 0x20, 0, 0xD0, 0, 0, 0);
      int j = px;
      int fx = py;
      // Places frame 0x15 below frame 0x17 by that frame's offset.
      int k = 4 + Game.uiSprite.frameOffset(0x17);
      GameScreen.graphics.setColor(clr);
      GameScreen.graphics.fillRect(5, 0x20, 0xC3, 0x24);
      GameScreen.graphics.fillRect(5, 0x47, 0xC3, 0x64);
      GameScreen.graphics.setColor(0xBB6600);
      if (Game.recruitCount != 0 && Game.recruitSlots != 0) {
         if (Game.cursor[1] == 2) {
            GameScreen.graphics.fillRect(5, 0x2E, 0xA4, 0x0F);
         } else {
            GameScreen.graphics.fillRect(5, 0x20, 0xA4, 0x0F);
         }
      } else {
         GameScreen.graphics.fillRect(5, 0x2B, 0xC3, 0x0F);
      }
      Game.uiSprite.drawFrame(GameScreen.graphics, 0x17, 0x68, 4, 0, 0, 0);
      Game.uiSprite.drawFrame(GameScreen.graphics, 0x15, 0x68, k + 0x47, 0, 0, 0);
      GameScreen.graphics.setColor(uic);
      GameScreen.graphics.fillRect(0x17, 6, 0x5B, 0xE);
      Game.uiSprite.drawFrame(GameScreen.graphics, 0x14, 0x68, 0, 0, 0, 0);
      for (int slot = 0; slot < 4; slot++) {
         if (Game.topSlots[slot] >= 0 && Game.cursor[1] < 2) {
            Game.uiSprite.drawFrame(GameScreen.graphics, 0, j + 0x29 * slot, fx, 0, 0, 0);
            if (Game.cursor[1] == 0 && Game.cursor[0] == slot) {
               Game.uiSprite.drawFrame(GameScreen.graphics, 13, j + 0x29 * slot, fx, 0, 0, 0);
            }
            if (Game.topSlots[slot] < 2) {
               Game.portraitSprite.drawFrame(GameScreen.graphics, Game.heroSlots[slot][0] - Game.playerSide * 5, j + 0x29 * slot, fx + 3, 0, 0, 0);
            } else {
               GameScreen.graphics.setClip(j + 6 + 0x28 * slot, fx + 5, 0x18, 0x19);
               Game.unitSprites[Game.unitTypes[0x10][0x14]].drawAnimFrame(GameScreen.graphics, Game.unitTypes[0x10][0x15] * 3 + 1, 0, j - 5 + 0x28 * slot, fx, 0, 0, 0);
               GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
            }
            if (Game.topSlots[slot] == 1) {
               GameScreen.graphics.setClip(j + 7 + 0x29 * slot, fx + 6, 0x19, 0x19);
               Game.iconSprite.drawFrame(GameScreen.graphics, 0x2C, j - 5 + 0x29 * slot, fx, 0, 0, 0);
               GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
            }
         }
         if (Game.bottomSlots[slot] >= 0) {
            Game.uiSprite.drawFrame(GameScreen.graphics, 0, 0x0A + 0x29 * slot, fx + 0x28, 0, 0, 0);
            if (Game.cursor[1] == 1 && Game.cursor[0] == slot) {
               Game.uiSprite.drawFrame(GameScreen.graphics, 13, 0x0A + 0x29 * slot, fx + 0x28, 0, 0, 0);
            }
            GameScreen.graphics.setClip(0x0F + 0x29 * slot, fx + 0x28 + 3, 0x19, 0x19);
            Game.unitSprites[Game.unitTypes[Game.slotUnitType(slot + 5)][20]].drawAnimFrame(GameScreen.graphics, Game.unitTypes[Game.slotUnitType(slot + 5)][21], 0, 0x0A + 0x29 * slot, fx + 0x28, 0, 0, 0);
            if (Game.bottomSlots[slot] > 0) {
               Game.iconSprite.drawFrame(GameScreen.graphics, 0x2C, 0x0A + 0x29 * slot, fx + 0x28, 0, 0, 0);
            }
            GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
            if (Game.highlightSlots != null && Game.highlightIndex < Game.highlightSlots.length && slot + 4 == Game.highlightSlots[Game.highlightIndex]) {
               Game.effectSprites[4].drawAnimFrame(GameScreen.graphics, 4, Game.animTick % 8, 5 + 0x29 * slot, fx + 0x0C, 0, 0, 0);
            }
         }
      }
      for (int upgrade = 0; upgrade < 3; upgrade++) {
         if (Game.upgradeSlots[upgrade] >= 0 && Game.cursor[1] == 2) {
            Game.uiSprite.drawFrame(GameScreen.graphics, 0, 0x32 + 0x24 * upgrade, fx, 0, 0, 0);
            if (Game.cursor[1] == 2 && Game.cursor[0] == upgrade) {
               Game.uiSprite.drawFrame(GameScreen.graphics, 13, 0x32 + 0x24 * upgrade, fx, 0, 0, 0);
            }
            Game.upgradeIcons.drawFrame(GameScreen.graphics, Game.unitTypes[Game.buildings[Game.selectedBuilding][3]][0x19 + upgrade], 0x32 + 0x24 * upgrade + 6, fx + 5, 0, 0, 0);
            if (Game.upgradeSlots[upgrade] == 1) {
               GameScreen.graphics.setClip(0x38 + 0x24 * upgrade, fx + 5, 0x18, 0x19);
               Game.iconSprite.drawFrame(GameScreen.graphics, 0x2C, 0x2D + 0x24 * upgrade, fx, 0, 0, 0);
               GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
            }
         }
      }
      GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 5, 0 + Game.buildings[Game.selectedBuilding][3], 0, 0x16, 0x0A, 0x50, 0x0C, 0, 4);
      if (Game.recruitCount == 0) {
         GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0x64, 0, 0, 0x2E, 0xD0, 0x0C, 0, 1);
      } else if (Game.recruitSlots > 0) {
         GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0x64, 0, 0, 0x21, 0xD0, 0x0C, 0, 1);
      }
      if (Game.recruitSlots == 0) {
         GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0x79, 0, 0, 0x28, 0xD0, 0x0C, 0, 1);
      } else if (Game.recruitCount > 0) {
         GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0x79, 0, 0, 0x2F, 0xD0, 0x0C, 0, 1);
      }
      if (Game.cursor[1] == 0) {
         int heroId;
         int typeBase;
         // Hero ids below 5 use unit types 11 and up, and the rest use 36 and up: id 2 gives 13
         // and id 7 gives 43.
         if (Game.heroSlots[Game.cursor[0]][0] < 5) {
            heroId = Game.heroSlots[Game.cursor[0]][0];
            typeBase = 11;
         } else {
            heroId = Game.heroSlots[Game.cursor[0]][0];
            typeBase = 36;
         }
         // The cost is a third of maximum health: 150 gives 50.
         int cost = (Game.unitTypes[heroId + typeBase][1] + Game.heroStats[Game.heroSlots[Game.cursor[0]][0]][7] * Game.heroes[Game.heroSlots[Game.cursor[0]][0]][3]) / 3;
         if (Game.topSlots[Game.cursor[0]] == 1) {
            // Name and cost show only when the hero's column 0 is -2.
            if (Game.heroes[Game.heroSlots[Game.cursor[0]][0]][0] != -2) {
               GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0x65, 0, 0, 0x62, 0xD0, 0x3E, 0, 1);
            } else {
               GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0x64, 0, 0x37, 0x4E, 0x82, 0x3E, 0, 4);
               GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 5, 0x0B + Game.heroSlots[Game.cursor[0]][0] + Game.playerSide * 0x1E, 0, 0x37, 0x58, 0x82, 0x3E, 0, 4);
               GameScreen.setTextParam(0, cost);
               GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 3, 0, 0x37, 0x6C, 0x5A, 0x48, 0, 4);
            }
         } else {
            GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0x64, 0, 0x37, 0x4E, 0x82, 0x3E, 0, 4);
            GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 5, 0x0B + Game.heroSlots[Game.cursor[0]][0] + Game.playerSide * 0x1E, 0, 0x37, 0x58, 0x82, 0x3E, 0, 4);
            GameScreen.setTextParam(0, cost);
            GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 3, 0, 0x37, 0x6C, 0x5A, 0x48, 0, 4);
         }
      }
   }

   /** Menu view 6: unit slots and the selected upgrade's description, requirements and price. */
   private static void drawSkillView(int px, int py) {
      int uic = Game.playerSide == 0 ? 0x1417C7 : 0xA00408;
      Game.uiSprite.drawFrame(GameScreen.graphics, 0x20, 0, 0xD0, 0, 0, 0);
      int j = px;
      int fx = py;
      GameScreen.graphics.setColor(uic);
      GameScreen.graphics.fillRect(7, 0x24, 0xC3, 0x8C);
      GameScreen.graphics.setClip(0, 0, 0xC8, 0x5F);
      drawItemGrid(7, 0x24);
      GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
      Game.uiSprite.drawFrame(GameScreen.graphics, 0x16, 0x68, 0x72, 0, 0, 0);
      GameScreen.graphics.setColor(uic);
      GameScreen.graphics.fillRect(0x17, 6, 0x5B, 0xE);
      Game.uiSprite.drawFrame(GameScreen.graphics, 0x14, 0x68, 0, 0, 0, 0);
      for (int l = 0; l < 4; l++) {
         int code = l < 2 ? l : 2;
         if (Game.topSlots[l] >= 0 && Game.cursor[1] < 2) {
            Game.uiSprite.drawFrame(GameScreen.graphics, 0, j + 0x29 * code, fx, 0, 0, 0);
            if (Game.cursor[1] == 0 && Game.cursor[0] == l) {
               Game.uiSprite.drawFrame(GameScreen.graphics, 13, j + 0x29 * code, fx, 0, 0, 0);
            }
            GameScreen.graphics.setClip(j + 0x07 + 0x29 * code, fx + 6, 0x19, 0x19);
            Game.unitSprites[Game.unitTypes[Game.slotUnitType(l + 1)][20]].drawAnimFrame(GameScreen.graphics, Game.unitTypes[Game.slotUnitType(l + 1)][21], 3, j - 5 + 0x29 * code, fx, 0, 0, 0);
            GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
            if (Game.highlightSlots != null && Game.highlightIndex < Game.highlightSlots.length && l == Game.highlightSlots[Game.highlightIndex]) {
               Game.effectSprites[4].drawAnimFrame(GameScreen.graphics, 4, Game.animTick % 8, j - 5 + 0x29 * code, fx, 0, 0, 0);
            }
            if (Game.topSlots[l] == 1) {
               GameScreen.graphics.setClip(j + 0x07 + 0x29 * code, fx + 6, 0x19, 0x19);
               Game.iconSprite.drawFrame(GameScreen.graphics, 0x2C, j - 5 + 0x29 * code, fx, 0, 0, 0);
               GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
            }
         }
         if (Game.bottomSlots[l] >= 0) {
            Game.uiSprite.drawFrame(GameScreen.graphics, 0, 0x0A + 0x29 * code, fx + 0x28, 0, 0, 0);
            if (Game.cursor[1] == 1 && Game.cursor[0] == l) {
               Game.uiSprite.drawFrame(GameScreen.graphics, 13, 0x0A + 0x29 * code, fx + 0x28, 0, 0, 0);
            }
            GameScreen.graphics.setClip(0x11 + 0x29 * code, fx + 0x28 + 6, 0x19, 0x19);
            Game.unitSprites[Game.unitTypes[Game.slotUnitType(l + 5)][20]].drawAnimFrame(GameScreen.graphics, Game.unitTypes[Game.slotUnitType(l + 5)][21], 0, 0x0A + 0x29 * code, fx + 0x28, 0, 0, 0);
            if (Game.bottomSlots[l] > 0) {
               Game.iconSprite.drawFrame(GameScreen.graphics, 0x2C, 0x0A + 0x29 * code, fx + 0x28, 0, 0, 0);
            }
            GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
            if (Game.highlightSlots != null && Game.highlightIndex < Game.highlightSlots.length && l + 4 == Game.highlightSlots[Game.highlightIndex]) {
               Game.effectSprites[4].drawAnimFrame(GameScreen.graphics, 4, Game.animTick % 8, 5 + 0x29 * code, fx + 0x0C, 0, 0, 0);
            }
         }
      }
      for (int upgrade = 0; upgrade < 3; upgrade++) {
         if (Game.upgradeSlots[upgrade] >= 0 && Game.cursor[1] == 2) {
            Game.uiSprite.drawFrame(GameScreen.graphics, 0, 0x32 + 0x24 * upgrade, fx, 0, 0, 0);
            if (Game.cursor[1] == 2 && Game.cursor[0] == upgrade) {
               Game.uiSprite.drawFrame(GameScreen.graphics, 13, 0x32 + 0x24 * upgrade, fx, 0, 0, 0);
            }
            Game.upgradeIcons.drawFrame(GameScreen.graphics, Game.unitTypes[Game.buildings[Game.selectedBuilding][3]][0x19 + upgrade], 0x32 + 0x24 * upgrade + 6, fx + 5, 0, 0, 0);
            if (Game.upgradeSlots[upgrade] == 1) {
               GameScreen.graphics.setClip(0x38 + 0x24 * upgrade, fx + 5, 0x18, 0x19);
               Game.iconSprite.drawFrame(GameScreen.graphics, 0x2C, 0x2D + 0x24 * upgrade, fx, 0, 0, 0);
               GameScreen.graphics.setClip(0, 0, 0xD0, 0xD0);
            }
         }
      }
      if (Game.cursor[1] == 2 && Game.cursor[1] == 2) {
         // Upgrade columns 7 and 8 are the required building types and column 9 is the price.
         short price = Game.upgrades[Game.unitTypes[Game.buildings[Game.selectedBuilding][3]][0x19 + Game.cursor[0]]][9];
         int required1 = Game.upgrades[Game.unitTypes[Game.buildings[Game.selectedBuilding][3]][0x19 + Game.cursor[0]]][7];
         int required2 = Game.upgrades[Game.unitTypes[Game.buildings[Game.selectedBuilding][3]][0x19 + Game.cursor[0]]][8];
         // Each upgrade has two texts in a row: 0x80 + 2 * id for the title and 0x81 + 2 * id for
         // the description. Id 5 uses 138 and 139.
         GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0x80 + (Game.unitTypes[Game.buildings[Game.selectedBuilding][3]][0x19 + Game.cursor[0]] << 1), 0, 0x14, 0x4E, 0x82, 0x3E, 0, 4);
         if (Game.upgradeSlots[Game.cursor[0]] == 1) {
            GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0x81 + (Game.unitTypes[Game.buildings[Game.selectedBuilding][3]][0x19 + Game.cursor[0]] << 1), 0, 0x14, 0x62, 0x82, 0x3E, 0, 4);
            boolean hasFirst = false;
            boolean hasSecond = false;
            // Null rows, and rows with column 0 at or below 0, are skipped.
            for (int b = 0; b < Game.buildings.length; b++) {
               if (Game.buildings[b] == null || Game.buildings[b][0] <= 0) {
                  continue;
               }
               if (Game.buildings[b][3] == required1) {
                  hasFirst = true;
               }
               if (Game.buildings[b][3] == required2) {
                  hasSecond = true;
               }
            }
            if (Game.researched[Game.unitTypes[Game.buildings[Game.selectedBuilding][3]][0x19 + Game.cursor[0]]] == 1) {
               GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0xA0, 0, 0, 0x8A, 0xD0, 0x3E, 0, 1);
            } else if (!hasFirst || !hasSecond) {
               GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0x77, 0, 0x14, 0x80, 0x82, 0x3E, 0, 4);
               GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 5, 0 + required1, 0, 0x50, 0x80, 0x50, 0x0C, 0, 4);
               GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 5, 0 + required2, 0, 0x50, 0x8A, 0x50, 0x0C, 0, 4);
               if (Game.gold < price) {
                  GameScreen.setTextParam(0, price);
                  GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 3, 0, 0x14, 0x58, 0x5A, 0x48, 0, 4);
               } else {
                  GameScreen.setTextParam(0, price);
                  GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 3, 0, 0x14, 0x58, 0x5A, 0x48, 0, 4);
               }
            }
         } else {
            GameScreen.setTextParam(0, price);
            GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 3, 0, 0x14, 0x58, 0x5A, 0x48, 0, 4);
            GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0x80 + (Game.unitTypes[Game.buildings[Game.selectedBuilding][3]][0x19 + Game.cursor[0]] << 1), 0, 0x14, 0x4E, 0x82, 0x3E, 0, 4);
            GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0x81 + (Game.unitTypes[Game.buildings[Game.selectedBuilding][3]][0x19 + Game.cursor[0]] << 1), 0, 0x14, 0x62, 0x82, 0x3E, 0, 4);
            GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.iconSprite, 2, 0x7E, 0, 0, 0x8A, 0xD0, 0x3E, 0, 1);
         }
      }
   }

   /**
    * Fills the first of the 20 pickup rows whose column 0 is 0; when all are in use, the pickup is
    * dropped. Values are narrowed to short. Column 5 is the type (3 is gold), 6 the amount, 7 the
    * spread and 8 the id that kind 6 triggers match.
    */
   static void addEffect(int id, int frame, int type, int amount, int spread, int x, int y) {
      int slot;
      for (slot = 0; slot < 20 && Game.pickups[slot][0] != 0; slot++) {
         ;
      }
      if (slot < 20) {
         Game.pickups[slot][0] = 0xB;
         Game.pickups[slot][1] = (short) x;
         Game.pickups[slot][2] = (short) y;
         Game.pickups[slot][3] = 1;
         Game.pickups[slot][4] = (short) frame;
         Game.pickups[slot][5] = (short) type;
         Game.pickups[slot][6] = (short) amount;
         Game.pickups[slot][7] = (short) spread;
         Game.pickups[slot][8] = (short) id;
      }
   }

   /**
    * Puts unit i in the first free alert slot (column 0 == -1). It is skipped when it lies within
    * 5 tiles on both axes of a slot before that one. An index outside units throws before anything
    * is written, and the exception is dropped.
    */
   static void claimTarget(int i) {
      try {
         int j = 0;
         for (j = 0; j < 3; j++) {
            if (Game.alerts[j][0] == -1) {
               boolean tooClose = false;
               for (int other = 0; other < j; other++) {
                  if (Game.units[i] == null) {
                     continue;
                  }
                  if (Math.abs(Game.units[i][1] - Game.alerts[other][1]) < 5 && Math.abs(Game.units[i][2] - Game.alerts[other][2]) < 5) {
                     tooClose = true;
                  }
               }

               if (tooClose || Game.units[i] == null) {
                  continue;
               }
               Game.alerts[j][0] = i;
               Game.alerts[j][1] = Game.units[i][1];
               Game.alerts[j][2] = Game.units[i][2];
               Game.alerts[j][3] = 10;
               return;
            }
         }
      } catch (Exception exception) {
      }
   }

   /**
    * Checks every trigger once per call and runs group events. Triggers that share column 4 form a
    * group and must sit next to each other, because a group ends where the next row's column 4
    * differs. The method reads triggers[0], so the table must not be empty.
    */
   static void updateTriggers() {
      Game.triggerTick++;
      boolean groupMet = true;
      short group = Game.triggers[0][4];
      for (int i = 0; i < Game.triggers.length; i++) {
         // After the first unmet trigger of a group, the rest of that group is not checked this
         // call. Their inversions and side effects, such as count resets and triggerReset, do not
         // run either.
         if (groupMet) {
            checkTrigger(i);
            if (Game.triggers[i][14] == 0) {
               groupMet = false;
            }
         }
         // The last trigger of a group runs its event when all of the group's triggers are met.
         if (i == Game.triggers.length - 1 || Game.triggers[i + 1][4] != group) {
            if (groupMet) {
               // Column 12 is how many met passes are needed and column 13 counts them. With
               // column 12 = 3 the event runs on the third pass and never again, since column 13
               // then goes past 12. With column 12 = 0 the count never moves, so the event runs on
               // every pass the group holds.
               if (Game.triggers[i][0xc] > 0) {
                  Game.triggers[i][0xd]++;
               }
               if (Game.triggers[i][0xc] == Game.triggers[i][0xd]) {
                  // When more than one pass is needed, a non-negative column 11 replaces column 9
                  // as the event to run.
                  if (Game.triggers[i][0xc] > 1 && Game.triggers[i][0xb] >= 0) {
                     Scripts.runEvent(Game.triggers[i][0xb]);
                  } else {
                     Scripts.runEvent(Game.triggers[i][9]);
                  }
               }
            }
            groupMet = true;
            if (i < Game.triggers.length - 1) {
               group = Game.triggers[i + 1][4];
            }
         }
         // Column 14 holds this call's result only. Clearing it here keeps a trigger met now from
         // counting as met on the next call.
         Game.triggers[i][0xe] = 0;
      }

      // A kind 0 trigger raises triggerReset, so the tick count restarts only after all triggers
      // have been checked.
      if (Game.triggerReset == 1) {
         Game.triggerReset = 0;
         Game.triggerTick = 0;
      }
   }

   /**
    * Sets column 14 to 1 when trigger i is met, by the kind in column 3. Kinds that use an area
    * take a tile from columns 1 and 2 and a size from columns 5 and 6. A negative i is ignored.
    */
   private static void checkTrigger(int i) {
      if (i < 0) {
         return;
      }
      boolean met = false;
      switch (Game.triggers[i][3]) {
         case 0:
            // Kind 0 is met when the cursor tile lies in the area. It is met at once when column 7
            // is positive. Otherwise the cursor must have moved and triggerTick must be above 10.
            // Since a met trigger restarts triggerTick at 0, firing again takes at least 11 more
            // calls.
            for (int dx = 0; dx < Game.triggers[i][5]; dx++) {
               for (int dy = 0; dy < Game.triggers[i][6]; dy++) {
                  if (Game.cursorX != Game.triggers[i][1] + dx || Game.cursorY != Game.triggers[i][2] + dy) {
                     continue;
                  }
                  if (Game.triggers[i][7] > 0 || Game.cursorMoved && Game.triggerTick > 10) {
                     Game.triggerReset = 1;
                     met = true;
                  }
               }

            }

            break;

         case 1:
         case 2:
            // Kinds 1 and 2 read column 8 as a count that the trigger does not fill itself. With
            // column 5 = -3, any positive count meets it; otherwise the count must reach column 7.
            // The count is zeroed when met, so each firing needs new input.
            if (Game.triggers[i][5] == -3 && Game.triggers[i][8] > 0 || Game.triggers[i][5] != -3 && Game.triggers[i][7] <= Game.triggers[i][8]) {
               met = true;
               Game.triggers[i][8] = 0;
            }
            break;

         case 3:
            // A negative column 5 names no counter, and the trigger is never met.
            if (Game.triggers[i][5] >= 0 && Game.counters[Game.triggers[i][5]] >= Game.triggers[i][6]) {
               met = true;
            }
            break;

         case 4:
            switch (Game.triggers[i][5]) {
               case 0:
                  if (Game.gold >= Game.triggers[i][7]) {
                     met = true;
                  }
                  break;

               case 1:
                  if (Game.supplyCap - Game.supplyUsed >= Game.triggers[i][7]) {
                     met = true;
                  }
                  break;

               case 2:
                  // With column 8 zero this fires only on the tick equal to column 7. Otherwise it
                  // fires on every multiple of column 7, which must then not be 0.
                  if (Game.triggers[i][8] == 0 && Game.tick == Game.triggers[i][7] || Game.triggers[i][8] != 0 && Game.tick % Game.triggers[i][7] == 0) {
                     met = true;
                  }
                  break;

               case 3:
                  // Whole seconds are compared, so the trigger stays met on every tick within that
                  // second. At 10 ticks per second, timer values 50 to 59 all match column 7 = 5.
                  if (Game.timer / GameScreen.ticksPerSecond == Game.triggers[i][7] && Game.timerActive != 0) {
                     met = true;
                  }
                  break;
            }
            break;

         case 5:
         case 9:
            // Kinds 5 and 9 scan the area for unit cells (13000 and up), which must lie inside
            // grid. Column 7 picks the unit column compared with column 8: 0 is column 14, 1 is
            // column 15, 2 is column 4 (side) and 3 is column 3 (type, where column 8 = -1 matches
            // any type). Kind 5 is met by any match; kind 9 goes on to the position test.
            for (int tx = Game.triggers[i][1]; tx < Game.triggers[i][1] + Game.triggers[i][5]; tx++) {
               for (int ty = Game.triggers[i][2]; ty < Game.triggers[i][2] + Game.triggers[i][6]; ty++) {
                  if (Game.grid[tx][ty] < 13000) {
                     continue;
                  }
                  switch (Game.triggers[i][7]) {
                     case 0:
                        if (Game.units[Game.grid[tx][ty] - 13000][14] != Game.triggers[i][8]) {
                           break;
                        }
                        if (Game.triggers[i][3] == 5) {
                           met = true;
                           break;
                        }
                        // Steps one tile against the facing in column 6, using directionOf's
                        // numbering. Facing 0 (up) gives the tile below; facing 2 (right) gives
                        // the tile to the left. Each case below repeats the same step.
                        int x0 = Game.units[Game.grid[tx][ty] - 13000][1];
                        int y0 = Game.units[Game.grid[tx][ty] - 13000][2];
                        switch (Game.units[Game.grid[tx][ty] - 13000][6]) {
                           case 0:
                           case 1:
                           case 7:
                              y0++;
                              break;

                           case 3:
                           case 4:
                           case 5:
                              y0--;
                              break;
                        }
                        switch (Game.units[Game.grid[tx][ty] - 13000][6]) {
                           case 1:
                           case 2:
                           case 3:
                              x0--;
                              break;

                           case 5:
                           case 6:
                           case 7:
                              x0++;
                              break;
                        }
                        if (Game.triggers[i][1] >= x0 && Game.triggers[i][2] >= y0 && Game.triggers[i][1] + Game.triggers[i][5] <= x0 && Game.triggers[i][2] + Game.triggers[i][6] <= y0 && (Game.units[Game.grid[tx][ty] - 13000][12] == 24 || Game.units[Game.grid[tx][ty] - 13000][13] == 24 || Game.units[Game.grid[tx][ty] - 13000][12] == -24 || Game.units[Game.grid[tx][ty] - 13000][13] == -24)) {
                           met = true;
                        }
                        break;

                     case 1:
                        if (Game.units[Game.grid[tx][ty] - 13000][15] != Game.triggers[i][8]) {
                           break;
                        }
                        if (Game.triggers[i][3] == 5) {
                           met = true;
                           break;
                        }
                        int x1 = Game.units[Game.grid[tx][ty] - 13000][1];
                        int y1 = Game.units[Game.grid[tx][ty] - 13000][2];
                        switch (Game.units[Game.grid[tx][ty] - 13000][6]) {
                           case 0:
                           case 1:
                           case 7:
                              y1++;
                              break;

                           case 3:
                           case 4:
                           case 5:
                              y1--;
                              break;
                        }
                        switch (Game.units[Game.grid[tx][ty] - 13000][6]) {
                           case 1:
                           case 2:
                           case 3:
                              x1--;
                              break;

                           case 5:
                           case 6:
                           case 7:
                              x1++;
                              break;
                        }
                        if (Game.triggers[i][1] >= x1 && Game.triggers[i][2] >= y1 && Game.triggers[i][1] + Game.triggers[i][5] <= x1 && Game.triggers[i][2] + Game.triggers[i][6] <= y1 && (Game.units[Game.grid[tx][ty] - 13000][12] == 24 || Game.units[Game.grid[tx][ty] - 13000][13] == 24 || Game.units[Game.grid[tx][ty] - 13000][12] == -24 || Game.units[Game.grid[tx][ty] - 13000][13] == -24)) {
                           met = true;
                        }
                        break;

                     case 2:
                        if (Game.units[Game.grid[tx][ty] - 13000][4] != Game.triggers[i][8]) {
                           break;
                        }
                        if (Game.triggers[i][3] == 5) {
                           met = true;
                           break;
                        }
                        int x2 = Game.units[Game.grid[tx][ty] - 13000][1];
                        int y2 = Game.units[Game.grid[tx][ty] - 13000][2];
                        switch (Game.units[Game.grid[tx][ty] - 13000][6]) {
                           case 0:
                           case 1:
                           case 7:
                              y2++;
                              break;

                           case 3:
                           case 4:
                           case 5:
                              y2--;
                              break;
                        }
                        switch (Game.units[Game.grid[tx][ty] - 13000][6]) {
                           case 1:
                           case 2:
                           case 3:
                              x2--;
                              break;

                           case 5:
                           case 6:
                           case 7:
                              x2++;
                              break;
                        }
                        if (Game.triggers[i][1] >= x2 && Game.triggers[i][2] >= y2 && Game.triggers[i][1] + Game.triggers[i][5] <= x2 && Game.triggers[i][2] + Game.triggers[i][6] <= y2 && (Game.units[Game.grid[tx][ty] - 13000][12] == 24 || Game.units[Game.grid[tx][ty] - 13000][13] == 24 || Game.units[Game.grid[tx][ty] - 13000][12] == -24 || Game.units[Game.grid[tx][ty] - 13000][13] == -24)) {
                           met = true;
                        }
                        break;

                     case 3:
                        if (Game.units[Game.grid[tx][ty] - 13000][3] != Game.triggers[i][8] && Game.triggers[i][8] != -1) {
                           break;
                        }
                        if (Game.triggers[i][3] == 5) {
                           met = true;
                           break;
                        }
                        int x3 = Game.units[Game.grid[tx][ty] - 13000][1];
                        int y3 = Game.units[Game.grid[tx][ty] - 13000][2];
                        switch (Game.units[Game.grid[tx][ty] - 13000][6]) {
                           case 0:
                           case 1:
                           case 7:
                              y3++;
                              break;

                           case 3:
                           case 4:
                           case 5:
                              y3--;
                              break;
                        }
                        switch (Game.units[Game.grid[tx][ty] - 13000][6]) {
                           case 1:
                           case 2:
                           case 3:
                              x3--;
                              break;

                           case 5:
                           case 6:
                           case 7:
                              x3++;
                              break;
                        }
                        if (Game.triggers[i][1] >= x3 && Game.triggers[i][2] >= y3 && Game.triggers[i][1] + Game.triggers[i][5] <= x3 && Game.triggers[i][2] + Game.triggers[i][6] <= y3 && (Game.units[Game.grid[tx][ty] - 13000][12] == 24 || Game.units[Game.grid[tx][ty] - 13000][13] == 24 || Game.units[Game.grid[tx][ty] - 13000][12] == -24 || Game.units[Game.grid[tx][ty] - 13000][13] == -24)) {
                           met = true;
                        }
                        break;
                  }
               }

            }

            break;

         case 6:
            // Kind 6 is met when column 8 reaches column 6. updateUnit raises column 8 for each
            // pickup with id column 5 that a player unit collects. The count is zeroed when met.
            if (Game.triggers[i][6] <= Game.triggers[i][8]) {
               met = true;
               Game.triggers[i][8] = 0;
            }
            break;

         case 7:
            // Kind 7 fires only on tick 1.
            if (Game.tick == 1) {
               met = true;
            }
            break;

         case 8:
            // Kind 8 names groups in columns 6 to 8, where negative means unused. With column 5 =
            // 0, every named group needs a positive count. Otherwise the trigger is met unless all
            // three columns name groups and all three counts are at or below 0, so any unused
            // column keeps it met.
            if (Game.triggers[i][5] == 0) {
               if ((Game.triggers[i][6] < 0 || Game.groupCounts[Game.triggers[i][6]] > 0) && (Game.triggers[i][7] < 0 || Game.groupCounts[Game.triggers[i][7]] > 0) && (Game.triggers[i][8] < 0 || Game.groupCounts[Game.triggers[i][8]] > 0)) {
                  met = true;
               }
            } else if (!(Game.triggers[i][6] >= 0 && Game.groupCounts[Game.triggers[i][6]] <= 0 && Game.triggers[i][7] >= 0 && Game.groupCounts[Game.triggers[i][7]] <= 0 && Game.triggers[i][8] >= 0 && Game.groupCounts[Game.triggers[i][8]] <= 0)) {
               met = true;
            }
            break;

         case 10:
            // Kind 10: setLevel sets column 8 to 1 when hero column 5 reaches level column 6 (-1
            // means any level). The flag is cleared once read.
            if (Game.triggers[i][8] == 1) {
               met = true;
               Game.triggers[i][8] = 0;
            }
            break;

         case 11:
            // Kind 11 looks only at the tile in columns 1 and 2. A building there (11000 to 11999)
            // must be of type column 5 and have column 8 at zero, except that type 0 accepts any
            // column 8. A unit there must be of type column 5. With column 6 = 1, the object's
            // side must also equal column 7. Cells below 11000 never meet this kind.
            short cell = Game.grid[Game.triggers[i][1]][Game.triggers[i][2]];
            if (cell < 13000) {
               if (cell >= 11000 && cell < 12000 && Game.triggers[i][5] == Game.buildings[cell - 11000][3] && (Game.buildings[cell - 11000][8] == 0 || Game.buildings[cell - 11000][3] == 0) && (Game.triggers[i][6] == 0 || Game.triggers[i][6] == 1 && Game.triggers[i][7] == Game.buildings[cell - 11000][4])) {
                  met = true;
               }
            } else if (Game.triggers[i][5] == Game.units[cell - 13000][3] && (Game.triggers[i][6] == 0 || Game.triggers[i][6] == 1 && Game.triggers[i][7] == Game.units[cell - 13000][4])) {
               met = true;
            }
            break;

         case 12:
            // Kind 12 is met once by any positive column 8, which is then cleared.
            if (Game.triggers[i][8] > 0) {
               met = true;
               Game.triggers[i][8] = 0;
            }
            break;

         case 13:
            // Kind 13 first meets on its count, as kinds 1 and 2 do, but only when the count is
            // above 0.
            if (Game.triggers[i][7] <= Game.triggers[i][8] && Game.triggers[i][8] > 0) {
               Game.triggers[i][8] = 0;
               met = true;
            }
            // Once column 12 sets a limit and column 13 has reached it, the unit scan is skipped.
            if (Game.triggers[i][0xc] != 0 && Game.triggers[i][0xc] <= Game.triggers[i][0xd]) {
               break;
            }
            // With column 6 = 0, any unit of type column 5 whose unitStatus is above 0 meets it.
            // With column 6 = 1, unitStatus must be exactly 1.
            for (int unit = 0; unit < Game.units.length; unit++) {
               if (Game.units[unit] != null) {
                  if (Game.triggers[i][5] == Game.units[unit][3]) {
                     if (Game.triggers[i][6] == 0 && Game.unitStatus(unit) > 0) {
                        met = true;
                     } else if (Game.triggers[i][6] == 1 && Game.unitStatus(unit) == 1) {
                        met = true;
                     }
                  }
               }
            }
            break;

         default:
            break;
      }
      // A positive column 10 inverts the trigger.
      if (Game.triggers[i][0xa] > 0) {
         // Column 14 is only ever set to 1 here; updateTriggers clears it.
         if (!met) {
            Game.triggers[i][0xe] = 1;
         }
      } else if (met) {
         Game.triggers[i][0xe] = 1;
      }
   }

   /**
    * Counts the marked animations of sprite set i, from 0 to 5.
    */
   static int sumCounts(int i) {
      return Game.spriteUsed[i][0] + Game.spriteUsed[i][1] + Game.spriteUsed[i][2] + Game.spriteUsed[i][3] + Game.spriteUsed[i][4];
   }

   /**
    * Rebuilds spriteUsed (20 sets by 5 animations) from scratch. It marks the (column 20, column
    * 21) pair of each live unit's type. For each buildingFlags entry at 0 it also marks the side's
    * unit types. Column 20 must be below 20 and column 21 below 5.
    */
   static void refreshFlags() {
      Game.spriteUsed = new byte[20][5];
      for (int i = 0; i < Game.units.length; i++) {
         if (Game.units[i] != null && Game.units[i][0] > 0) {
            if (Game.units[i][3] >= 0) {
               Game.spriteUsed[Game.unitTypes[Game.units[i][3]][20]][Game.unitTypes[Game.units[i][3]][21]] = 1;
            }
         }
      }

      int first = -1;
      int second = -1;
      for (int flagIndex = 0; flagIndex < Game.buildingFlags.length; flagIndex++) {
         if (Game.buildingFlags[flagIndex] == 0) {
            switch (flagIndex) {
               case 1:
                  first = Game.playerSide != 0 ? 31 : 1;
                  break;

               case 2:
                  if (Game.playerSide == 0) {
                     first = 5;
                     second = 4;
                  } else {
                     first = 35;
                     second = 34;
                  }
                  break;

               case 3:
                  first = Game.playerSide != 0 ? 35 : 5;
                  break;

               case 4:
                  first = Game.playerSide != 0 ? 32 : 2;
                  break;

               case 6:
                  first = Game.playerSide != 0 ? 34 : 4;
                  break;

               case 7:
                  first = Game.playerSide != 0 ? 37 : 7;
                  break;
            }
            if (first >= 0) {
               Game.spriteUsed[Game.unitTypes[first][20]][Game.unitTypes[first][21]] = 1;
            }
            if (second >= 0) {
               Game.spriteUsed[Game.unitTypes[second][20]][Game.unitTypes[second][21]] = 1;
            }
         }
      }

   }

   /**
    * Draws skill effects on unit i at its tile position plus its offset, less 5 px.
    */
   static void drawUnitEffects(int i) {
      boolean found = false;
      if (Game.units[i][0xe] >= 0) {
         for (int j = 0; j < Game.activeEffects.length; j++) {
            if (Game.activeEffects[j][0] >= 0 && Game.activeEffects[j][3] == i && Game.activeEffects[j][2] < 8 && Game.skills[Game.activeEffects[j][0]][10] >= 0) {
               // For a hero, effects it cast whose timer is below 8 draw animation 0x10. Math.abs
               // keeps the frame non-negative for timers that start at -5: -5 % 4 is -1, giving
               // frame 1.
               Game.effectSprites[4].drawAnimFrame(GameScreen.graphics, 0x10, Math.abs(Game.activeEffects[j][2] % 4), Game.units[i][1] * 24 - Game.cameraX + Game.units[i][12] - 5, Game.units[i][2] * 24 - Game.cameraY + Game.units[i][13] + 0 - 5, 0, 0, 0);
            }
         }

      }
      for (int k = 0; k < Game.activeEffects.length; k++) {
         if (Game.activeEffects[k][0] >= 0) {
            if (Game.activeEffects[k][4] == i) {
               found = true;
            }
            if (found) {
               // Effects that target i draw animation skill[11] once their timer is non-negative.
               // The frame wraps on that animation's frame count.
               if (Game.activeEffects[k][2] >= 0 && Game.skills[Game.activeEffects[k][0]][10] >= 0 && Game.activeEffects[k][2] >= 0) {
                  Game.effectSprites[4].drawAnimFrame(GameScreen.graphics, Game.skills[Game.activeEffects[k][0]][11], Game.activeEffects[k][2] % Game.effectSprites[4].frameCounts[Game.skills[Game.activeEffects[k][0]][11]], Game.units[i][1] * 24 - Game.cameraX + Game.units[i][12] - 5, Game.units[i][2] * 24 - Game.cameraY + Game.units[i][13] + 0 - 5, 0, 0, 0);
               }
               found = false;
            }
         }
      }

   }

   /**
    * Lays out a menu bar of up to four visible items, centred on x 0x68. Items with column 4 = 3
    * are hidden and take no space.
    */
   static void layoutMenu() {
      Game.menuWidth = 0;
      Game.menuItemCount = 0;
      Game.menuStartX = 0;
      Game.menuX = 0;
      Game.menuFirst = 0;
      Game.menuDirty = 1;
      int i = 0;
      int top = 150;
      int k = 0;
      for (int item = 0; item < Game.menuItems.length; item++) {
         if (Game.menuItems[item][4] != 3) {
            Game.menuItemCount++;
         }
      }

      if (Game.menuItemCount > 4) {
         for (int item = 0; item < Game.menuItems.length; item++) {
            if (Game.menuItems[item][6] == 1) {
               Game.menuFirst = item;
            }
         }

      }
      int visibleCount = Game.menuItemCount;
      int first = -1;
      int counted = 0;
      // Picks the lowest-index item flagged with column 6 = 1 that has more than four visible
      // items from it to the end.
      for (int item = Game.menuItems.length - 1; item >= 0; item--) {
         if (Game.menuItems[item][4] != 3) {
            counted++;
         }
         if (Game.menuItems[item][6] == 1 && counted > 4) {
            first = item;
         }
      }

      // With no such item, the window starts at the fourth visible item from the end, so the last
      // four show. With fewer than four visible items first stays -1, which is clamped to 0.
      if (first == -1) {
         int shownFromEnd = 0;
         for (int item = Game.menuItems.length - 1; item >= 0; item--) {
            if (Game.menuItems[item][4] != 3) {
               shownFromEnd++;
            }
            if (shownFromEnd == 4) {
               first = item;
               item = -1;
            }
         }

      }
      Game.menuFirst = first;
      if (Game.menuFirst < 0) {
         Game.menuFirst = 0;
      }
      // A scrolled or overfull bar is raised by 15 px.
      if (Game.menuFirst > 0 || visibleCount > 4) {
         top -= 15;
      }
      // The widest run of four visible items sets the menu width.
      for (int start = 0; start < Game.menuItems.length; start++) {
         int shown = 0;
         int runWidth = 30;
         for (int item = start; item < Game.menuItems.length && shown != 4; item++) {
            if (Game.menuItems[item][4] != 3) {
               shown++;
               GameScreen.measureText(Game.fonts, Game.uiSprite, 7, Game.menuItems[item][5], 0, top, 50, 0);
               int width = 24;
               width = GameScreen.textSizes[0];
               // Labels narrower than 24 px take 24; wider ones take their width + 7. A 20 px
               // label takes 24 and a 40 px label takes 47. Each run starts at 30.
               if (width < 24) {
                  width = 24;
               } else {
                  width += 7;
               }
               runWidth += width;
            }
         }

         if (Game.menuWidth < runWidth) {
            Game.menuWidth = runWidth;
         }
      }

      // A width of 200 gives menuX 4. The widths of items before menuFirst then shift it left, so
      // the first shown item starts at the centred spot.
      Game.menuX = 0x68 - Game.menuWidth / 2;
      for (int item = 0; item < Game.menuFirst; item++) {
         if (Game.menuItems[item][4] != 3) {
            GameScreen.measureText(Game.fonts, Game.uiSprite, 7, Game.menuItems[item][5], 0, top, 50, 0);
            int width = 24;
            width = GameScreen.textSizes[0];
            if (width < 24) {
               width = 24;
            } else {
               width += 7;
            }
            Game.menuX -= width;
         }
      }

      Game.menuStartX = Game.menuX;
   }

   /**
    * Moves the cursor to tile (x, y) at screen centre (104, 104). The camera follows only when the
    * tile is at least 10 away by Game.distance. Tiles are 24 px, so tile 20 gives cameraX 480 -
    * 104 = 376.
    */
   static void centerCamera(int x, int y) {
      if (Game.distance(Game.cursorX, Game.cursorY, x, y) >= 10) {
         Game.cameraX = x * 24 - GameScreen.screenWidth / 2;
         Game.cameraY = y * 24 - GameScreen.screenHeight / 2;
         if (Game.cameraX < 0) {
            Game.cameraX = 0;
         }
         if (Game.cameraY < 0) {
            Game.cameraY = 0;
         }
         // The upper clamps run after the lower ones, so a map narrower than 208 px leaves the
         // camera negative. The bottom clamp allows 15 extra px.
         if (Game.cameraX > Game.mapWidth * 24 - 208) {
            Game.cameraX = Game.mapWidth * 24 - 208;
         }
         if (Game.cameraY > Game.mapHeight * 24 - 208 + 15) {
            Game.cameraY = Game.mapHeight * 24 - 208 + 15;
         }
      }
      Game.cursorPixelX = 104;
      Game.cursorPixelY = 104;
      Game.cursorX = x;
      Game.cursorY = y;
      Game.hoverTarget = -1;
   }

   /**
    * With no hero selected, picks the first hero whose unit is on the player's side; that unit
    * must not be null. Otherwise, unless a key is held, steps within the same block of five (3 to
    * 4 to 0, 9 to 5), skipping heroes without a unit or of another side. At least one hero in the
    * block must qualify, or the loop never ends.
    */
   static void selectNextUnit() {
      int total = 0;
      for (int j = 0; j < Game.keyStates.length; j++) {
         total += Game.keyStates[j];
      }

      if (Game.keyHeld != 0 && total != 0 || Game.selectedHero < 0) {
         if (Game.selectedHero < 0) {
            for (int k = 0; k < Game.heroes.length; k++) {
               if (Game.heroes[k][0] >= 0 && Game.units[Game.heroes[k][0]][4] == Game.playerSide) {
                  Game.selectedHero = k;
                  Game.keyHeld = 0;
                  k = Game.heroes.length;
               }
            }
         }
      } else {
         do {
            if (Game.selectedHero % 5 < 4) {
               Game.selectedHero++;
            } else {
               Game.selectedHero -= 4;
            }
            Game.selectedSkill = -1;
         } while (Game.heroes[Game.selectedHero][0] < 0 || Game.heroes[Game.selectedHero][0] >= 0 && Game.units[Game.heroes[Game.selectedHero][0]][4] != Game.playerSide);
      }
      Game.keyHeld = 0;
   }

   /**
    * Sets a hero's level and what depends on it. Column 3 keeps the level as given. The level
    * capped by column 10 (negative for no cap) is used for triggers, skills and experience.
    */
   static void setLevel(int hero, int level) {
      int skillSlot = 0;
      int oldExp = Game.heroes[hero][4];
      Game.heroes[hero][3] = level;
      if (level > Game.heroes[hero][10] && Game.heroes[hero][10] >= 0) {
         level = Game.heroes[hero][10];
      }
      for (int t = 0; t < Game.triggers.length; t++) {
         if (Game.triggers[t][3] == 10 && (Game.triggers[t][12] == 0 || Game.triggers[t][12] > Game.triggers[t][13]) && Game.triggers[t][5] == hero && (Game.triggers[t][6] == -1 || Game.triggers[t][6] == level)) {
            Game.triggers[t][8] = 1;
         }
      }

      // Pairs of (skill, required level) from column 8 on.
      for (int entry = 8; entry < 15; entry++) {
         // entry takes 8, 10, 12 and 14, because it is raised twice per pass, and reads up to
         // column 15. Each pair whose level is reached fills the next slot from column 6 on. Slots
         // after the last filled one keep their old skill.
         if (Game.heroStats[hero][entry + 1] <= level) {
            Game.heroes[hero][6 + skillSlot] = Game.heroStats[hero][entry];
            skillSlot++;
         }
         entry++;
      }

      // Experience is clamped into the level's range. With levelExp {0, 100, 250} and level 1, 40
      // becomes 100 and 300 becomes 250.
      if (oldExp < Game.levelExp[level]) {
         Game.heroes[hero][4] = Game.levelExp[level];
      }
      if (level < Game.levelExp.length - 1 && oldExp >= Game.levelExp[level + 1]) {
         Game.heroes[hero][4] = Game.levelExp[level + 1];
      }
   }

   /**
    * Column 10 must be a valid levelExp index. At or above that level's threshold, the level
    * becomes the cap and exp is clamped to it. Otherwise the level is the one whose range holds
    * exp, and exp below levelExp[0] gives level 0.
    */
   static void setExperience(int hero, int exp) {
      int oldLevel = Game.heroes[hero][3];
      int newLevel = 0;
      if (exp >= Game.levelExp[Game.heroes[hero][10]]) {
         newLevel = Game.heroes[hero][10];
         exp = Game.levelExp[Game.heroes[hero][10]];
      } else {
         for (int lv = 0; lv < Game.levelExp.length - 1; lv++) {
            if (exp >= Game.levelExp[lv] && exp < Game.levelExp[lv + 1]) {
               newLevel = lv;
            }
         }

      }
      Game.heroes[hero][4] = exp;
      if (oldLevel != newLevel) {
         // The popup and sound are skipped during the first 20 ticks, so level changes made during
         // setup are silent.
         if (Game.tick > 20) {
            Game.addPopup(0, 0, hero, 1);
            GameScreen.playSound(9);
         }
         setLevel(hero, newLevel);
         Game.levelChanged = true;
      }
   }

   /**
    * Attaches effect i to its target unit (effect column 4) or refreshes it. A unit has three
    * slots, as pairs at columns 0x19/0x1A, 0x1B/0x1C and 0x1D/0x1E. Each pair holds an effect
    * index (-1 when free) and the value the effect holds. When other effects fill all three slots,
    * nothing changes.
    */
   static void applyEffect(int i) {
      int amount = 0;
      amount = Game.skills[Game.activeEffects[i][0]][7];
      // An effect that already holds a slot only has its value recomputed.
      for (int slot = 0; slot < 3; slot++) {
         if (Game.units[Game.activeEffects[i][4]][0x19 + slot * 2] == i) {
            if (Game.unitTypes[Game.units[Game.activeEffects[i][4]][3]][Game.skills[Game.activeEffects[i][0]][5]] == 0) {
               int base = Game.unitTypes[Game.units[Game.activeEffects[i][4]][3]][Game.skills[Game.activeEffects[i][0]][9]];
               if (Game.skills[Game.activeEffects[i][0]][8] == 1) {
                  Game.units[Game.activeEffects[i][4]][0x1a + slot * 2] = (short) (base * amount / 100);
               } else {
                  Game.units[Game.activeEffects[i][4]][0x1a + slot * 2] = (short) (Game.units[Game.activeEffects[i][4]][0x1a + slot * 2] + (base + amount));
               }
            } else {
               Game.units[Game.activeEffects[i][4]][0x1a + slot * 2] = (short) amount;
            }
            return;
         }
      }

      // A new effect takes the first free slot.
      for (int slot = 0; slot < 3; slot++) {
         if (Game.units[Game.activeEffects[i][4]][0x19 + slot * 2] == -1) {
            Game.units[Game.activeEffects[i][4]][0x19 + slot * 2] = (short) i;
            // Skill column 5 = 0 replaces the stat at unitTypes column skill[9]. getStat then
            // returns the value stored here instead of the type's own.
            if (Game.skills[Game.activeEffects[i][0]][5] == 0) {
               int base = Game.unitTypes[Game.units[Game.activeEffects[i][4]][3]][Game.skills[Game.activeEffects[i][0]][9]];
               if (Game.skills[Game.activeEffects[i][0]][8] == 1) {
                  // Column 8 = 1 adds a percentage: base 40 with amount 25 gives 40 + 25 * 40 /
                  // 100 = 50. Otherwise the amount is added flat, giving 40 + 25 = 65.
                  Game.units[Game.activeEffects[i][4]][0x1a + slot * 2] = (short) (base + amount * base / 100);
               } else {
                  Game.units[Game.activeEffects[i][4]][0x1a + slot * 2] = (short) (base + amount);
               }
               // When stat 23 is brought to 0, the unit's columns 8 and 9 are cleared too.
               if (Game.units[Game.activeEffects[i][4]][0x1a + slot * 2] == 0 && Game.skills[Game.activeEffects[i][0]][9] == 23) {
                  Game.units[Game.activeEffects[i][4]][8] = 0;
                  Game.units[Game.activeEffects[i][4]][9] = 0;
               }
            } else {
               Game.units[Game.activeEffects[i][4]][0x1a + slot * 2] = (short) amount;
               switch (Game.activeEffects[i][0]) {
                  // Skill 18 also clears the unit's columns 0x11, 0x12, 8, 9 and 7.
                  case 18:
                     Game.units[Game.activeEffects[i][4]][0x11] = -1;
                     Game.units[Game.activeEffects[i][4]][0x12] = -1;
                     Game.units[Game.activeEffects[i][4]][8] = 0;
                     Game.units[Game.activeEffects[i][4]][9] = 0;
                     Game.units[Game.activeEffects[i][4]][7] = 0;
                     break;

                  case 12:
                     // Moves half of the target's health to the caster.
                     int half = Game.units[Game.activeEffects[i][4]][5] / 2;
                     // Effect column 3 is the caster. The half is computed before either change,
                     // so a target at 75 loses 37 and the caster gains 37.
                     adjustHealth(Game.activeEffects[i][4], -half);
                     adjustHealth(Game.activeEffects[i][3], half);
                     break;

                  case 13:
                     // Skill 13 starts skill 17 on the same target, with skill 13's column 3 as
                     // the duration.
                     GameScreen.playSound(10);
                     triggerAction(17, Game.skills[13][3], 0, Game.activeEffects[i][4]);
                     break;
               }
            }
            return;
         }
      }

   }

   /**
    * Returns the current value of stat column stat for a unit. The first attached stat effect
    * (skill column 5 = 0) on that column wins; otherwise the unit type's value is used. A null
    * unit gives 0.
    */
   static int getStat(int unit, int stat) {
      if (Game.units[unit] != null) {
         for (int slot = 0; slot < 3; slot++) {
            if (Game.units[unit][0x19 + slot * 2] >= 0 && Game.skills[Game.activeEffects[Game.units[unit][0x19 + slot * 2]][0]][5] == 0 && Game.skills[Game.activeEffects[Game.units[unit][0x19 + slot * 2]][0]][9] == stat) {
               return Game.units[unit][0x1a + slot * 2];
            }
         }

         return Game.unitTypes[Game.units[unit][3]][stat];
      } else {
         return 0;
      }
   }

   /**
    * Ends effect i. For skill kinds 0, 2 and 3 it leaves its slot on the target, and the effect
    * row is always freed by setting column 0 to -1.
    */
   static void removeEffect(int i) {
      switch (Game.skills[Game.activeEffects[i][0]][5]) {
         case 0:
         case 2:
         case 3:
            for (int slot = 0; slot < 3; slot++) {
               if (Game.units[Game.activeEffects[i][4]] == null || Game.units[Game.activeEffects[i][4]][0x19 + slot * 2] != i) {
                  continue;
               }
               Game.units[Game.activeEffects[i][4]][0x19 + slot * 2] = -1;
               switch (Game.activeEffects[i][0]) {
                  case 11:
                     // The unit is replaced by an object on its tile.
                     Game.units[Game.activeEffects[i][4]][0] = 0;
                     // Takes the first free prop row (column 0 == 0) and writes its index + 12000
                     // into the unit's tile. With no free row the unit is still cleared, but no
                     // prop is placed.
                     for (int prop = 0; prop < Game.props.length; prop++) {
                        if (Game.props[prop][0] == 0) {
                           Game.props[prop][0] = 99;
                           Game.props[prop][1] = Game.units[Game.activeEffects[i][4]][1];
                           Game.props[prop][2] = Game.units[Game.activeEffects[i][4]][2];
                           Game.props[prop][10] = Game.units[Game.activeEffects[i][4]][4];
                           Game.props[prop][11] = 10;
                           Game.props[prop][8] = 10;
                           Game.props[prop][3] = 6;
                           Game.props[prop][4] = 0;
                           Game.props[prop][6] = 1;
                           Game.props[prop][7] = 1;
                           Game.props[prop][5] = 1;
                           Game.grid[Game.units[Game.activeEffects[i][4]][1]][Game.units[Game.activeEffects[i][4]][2]] = (short) (prop + 12000);
                           prop = Game.props.length;
                        }
                     }

                     break;
               }
            }

            break;
      }
      Game.activeEffects[i][0] = -1;
   }

   /**
    * Returns the value held by the first slot of the unit that carries an effect of this skill.
    * Returns -1 when there is none, and also in gameMode 10 while a skill is selected. A held
    * value of -1 cannot be told apart from none.
    */
   static int findEffectValue(int unit, int skill) {
      if (Game.gameMode == 10 && Game.selectedSkill == -1 || Game.gameMode != 10) {
         for (int slot = 0; slot < 3; slot++) {
            if (Game.units[unit] != null && Game.units[unit][0x19 + slot * 2] >= 0 && Game.activeEffects[Game.units[unit][0x19 + slot * 2]][0] == skill) {
               return Game.units[unit][0x1a + slot * 2];
            }
         }
      }
      return -1;
   }

   /**
    * Adds v to the health of the unit on tile (x, y); a positive v heals. Tiles without a unit,
    * and units with column 0 = 0, are ignored. Maximum health is type column 1, plus heroStats
    * column 7 times the level for heroes: a base of 120 at 10 per level caps at 150 on level 3. At
    * or below 0 the unit is removed.
    */
   static void damageUnit(int x, int y, int v) {
      if (Game.grid[x][y] < 13000) {
         return;
      }
      if (Game.units[Game.grid[x][y] - 13000][0] == 0) {
         return;
      }
      int bonus = 0;
      if (Game.units[Game.grid[x][y] - 13000][0xe] >= 0) {
         bonus += Game.heroStats[Game.units[Game.grid[x][y] - 13000][14]][7] * Game.heroes[Game.units[Game.grid[x][y] - 13000][14]][3];
      }
      Game.units[Game.grid[x][y] - 13000][5] += v;
      if (Game.units[Game.grid[x][y] - 13000][5] > Game.unitTypes[Game.units[Game.grid[x][y] - 13000][3]][1] + bonus) {
         Game.units[Game.grid[x][y] - 13000][5] = (short) (Game.unitTypes[Game.units[Game.grid[x][y] - 13000][3]][1] + bonus);
      }
      if (Game.units[Game.grid[x][y] - 13000][5] <= 0) {
         Game.removeUnit(Game.grid[x][y] - 13000, -1);
      }
   }

   /** Adds v to a unit's health, capped at its maximum; the unit is removed at zero. */
   private static void adjustHealth(int i, int v) {
      int bonus = 0;
      if (Game.units[i][0xe] >= 0) {
         bonus += Game.heroStats[Game.units[i][14]][7] * Game.heroes[Game.units[i][14]][3];
      }
      Game.units[i][5] += v;
      if (Game.units[i][5] > Game.unitTypes[Game.units[i][3]][1] + bonus) {
         Game.units[i][5] = (short) (Game.unitTypes[Game.units[i][3]][1] + bonus);
      }
      if (Game.units[i][5] <= 0) {
         Game.removeUnit(i, -1);
      }
   }

   /**
    * Skill column 1 gives the target kind. Kinds 0 and 1 act at once on the hero's unit. Kinds 2
    * to 5 only arm selectedSkill, and updateUnit casts it once the hero is within 5 tiles.
    */
   static void useItem(int hero, int skill) {
      switch (Game.skills[skill][1]) {
         case 0:
         case 1:
            GameScreen.playSound(10);
            triggerAction(skill, Game.skills[skill][3], 0, Game.heroes[hero][0]);
            break;

         case 2:
         case 3:
         case 4:
         case 5:
            Game.selectedSkill = skill;
            break;
      }
   }

   /**
    * Starts a skill in the first free activeEffects row (column 0 < 0), by the target kind in
    * skill column 1. The caster must be a hero unit, because its column 14 indexes heroes. A cast
    * sets that hero's column 2 to 0 and column 1 to skill column 12. When no row is free, nothing
    * is cast and the hero's columns stay as they were.
    */
   static void triggerAction(int skill, int duration, int timer, int caster) {
      switch (Game.skills[skill][1]) {
         case 0:
            // Kind 0 targets the caster itself.
            for (int slot = 0; slot < Game.activeEffects.length; slot++) {
               if (Game.activeEffects[slot][0] < 0) {
                  GameScreen.playSound(10);
                  Game.heroes[Game.units[caster][0xe]][2] = 0;
                  Game.heroes[Game.units[caster][0xe]][1] = Game.skills[skill][12];
                  Game.activeEffects[slot][0] = (short) skill;
                  Game.activeEffects[slot][1] = (short) duration;
                  Game.activeEffects[slot][2] = (short) timer;
                  Game.activeEffects[slot][3] = (short) caster;
                  Game.activeEffects[slot][4] = (short) caster;
                  return;
               }
            }

            break;

         case 1:
            // Kind 1 gives one row to the caster and one to each live unit whose column 15 equals
            // the caster's hero id, for as long as free rows last.
            for (int target = 0; target < Game.units.length; target++) {
               if (Game.units[target] != null && Game.units[target][0] > 0 && (Game.units[target][0xf] == Game.units[caster][0xe] || target == caster)) {
                  for (int slot = 0; slot < Game.activeEffects.length; slot++) {
                     if (Game.activeEffects[slot][0] < 0) {
                        GameScreen.playSound(10);
                        Game.heroes[Game.units[caster][0xe]][2] = 0;
                        Game.heroes[Game.units[caster][0xe]][1] = Game.skills[skill][12];
                        Game.activeEffects[slot][0] = (short) skill;
                        Game.activeEffects[slot][1] = (short) duration;
                        Game.activeEffects[slot][2] = (short) timer;
                        Game.activeEffects[slot][3] = (short) caster;
                        Game.activeEffects[slot][4] = (short) target;
                        slot = Game.activeEffects.length;
                        break;
                     }
                  }

               }
            }

            break;

         case 2:
            // Kind 2 needs a unit of the player's side under the cursor.
            if (Game.grid[Game.cursorX][Game.cursorY] > 13000 && Game.units[Game.grid[Game.cursorX][Game.cursorY] - 13000][4] == Game.playerSide) {
               for (int slot = 0; slot < Game.activeEffects.length; slot++) {
                  if (Game.activeEffects[slot][0] < 0) {
                     GameScreen.playSound(10);
                     Game.heroes[Game.units[caster][0xe]][2] = 0;
                     Game.heroes[Game.units[caster][0xe]][1] = Game.skills[skill][12];
                     Game.activeEffects[slot][0] = (short) skill;
                     Game.activeEffects[slot][1] = (short) duration;
                     Game.activeEffects[slot][2] = (short) timer;
                     Game.activeEffects[slot][3] = (short) caster;
                     Game.activeEffects[slot][4] = (short) (Game.grid[Game.cursorX][Game.cursorY] - 13000);
                     break;
                  }
               }

            }
            break;

         case 3:
            // Kind 3 needs a unit under the cursor that is not the player's and whose side is
            // below 3. Skill 11 may not target a hero.
            if (Game.grid[Game.cursorX][Game.cursorY] < 13000 || Game.units[Game.grid[Game.cursorX][Game.cursorY] - 13000][0xe] >= 0 && skill == 11 || Game.units[Game.grid[Game.cursorX][Game.cursorY] - 13000][4] == Game.playerSide || Game.units[Game.grid[Game.cursorX][Game.cursorY] - 13000][4] >= 3) {
               break;
            }
            for (int slot = 0; slot < Game.activeEffects.length; slot++) {
               if (Game.activeEffects[slot][0] < 0) {
                  GameScreen.playSound(10);
                  Game.heroes[Game.units[caster][0xe]][2] = 0;
                  Game.heroes[Game.units[caster][0xe]][1] = Game.skills[skill][12];
                  Game.activeEffects[slot][0] = (short) skill;
                  Game.activeEffects[slot][1] = (short) duration;
                  Game.activeEffects[slot][2] = (short) timer;
                  Game.activeEffects[slot][3] = (short) caster;
                  Game.activeEffects[slot][4] = (short) (Game.grid[Game.cursorX][Game.cursorY] - 13000);
                  break;
               }
            }

            break;

         case 4:
            // Kind 4 targets the cursor tile, kept in columns 4 and 5.
            for (int slot = 0; slot < Game.activeEffects.length; slot++) {
               if (Game.activeEffects[slot][0] < 0) {
                  GameScreen.playSound(10);
                  Game.heroes[Game.units[caster][0xe]][2] = 0;
                  Game.heroes[Game.units[caster][0xe]][1] = Game.skills[skill][12];
                  Game.activeEffects[slot][0] = (short) skill;
                  Game.activeEffects[slot][1] = (short) duration;
                  Game.activeEffects[slot][2] = (short) timer;
                  Game.activeEffects[slot][3] = (short) caster;
                  Game.activeEffects[slot][4] = (short) Game.cursorX;
                  Game.activeEffects[slot][5] = (short) Game.cursorY;
                  break;
               }
            }

            break;

         case 5:
            // Kind 5 needs a building, prop or unit under the cursor. A target of the player's own
            // side, or one with no health, cancels the selection. Column 4 keeps the raw grid code
            // here, not an index.
            if (Game.grid[Game.cursorX][Game.cursorY] < 11000) {
               break;
            }
            if (Scripts.ownerOf(Game.grid[Game.cursorX][Game.cursorY]) == Game.playerSide || Scripts.healthOf(Game.grid[Game.cursorX][Game.cursorY]) <= 0) {
               Game.selectedSkill = -1;
               break;
            }
            for (int slot = 0; slot < Game.activeEffects.length; slot++) {
               if (Game.activeEffects[slot][0] < 0) {
                  if (skill == 3) {
                     // Skill 3 also fires a projectile from the caster at its column 9 target.
                     Game.fireProjectile(Game.units[caster][1], Game.units[caster][2], Game.units[caster][9], caster + 13000, 4);
                  }
                  GameScreen.playSound(10);
                  Game.heroes[Game.units[caster][0xe]][2] = 0;
                  Game.heroes[Game.units[caster][0xe]][1] = Game.skills[skill][12];
                  Game.activeEffects[slot][0] = (short) skill;
                  Game.activeEffects[slot][1] = (short) duration;
                  Game.activeEffects[slot][2] = (short) timer;
                  Game.activeEffects[slot][3] = (short) caster;
                  Game.activeEffects[slot][4] = Game.grid[Game.cursorX][Game.cursorY];
                  break;
               }
            }

            break;
      }
   }

   /**
    * Message rows hold: 0 ticks left (starts at 150), 1 x, 2 y, 3 type, 4 count and 5 value. Only
    * the newest row is checked for a repeat. A new line shifts every row down and drops the
    * oldest.
    */
   static void pushMessage(int type, int value) {
      // A repeated message raises the count of the newest one instead of adding a line.
      if (Game.messages[0][3] == type && Game.messages[0][0] > 0) {
         Game.messages[0][4]++;
         Game.messages[0][0] = 150;
      } else {
         for (int k = Game.messages.length - 1; k > 0; k--) {
            Game.messages[k][0] = Game.messages[k - 1][0];
            Game.messages[k][1] = Game.messages[k - 1][1];
            Game.messages[k][2] = Game.messages[k - 1][2];
            Game.messages[k][4] = Game.messages[k - 1][4];
            Game.messages[k][3] = Game.messages[k - 1][3];
            Game.messages[k][5] = Game.messages[k - 1][5];
         }

         Game.messages[0][0] = 150;
         // -416 starts the line off-screen on the left; drawMessages eases it in.
         Game.messages[0][1] = -416;
         Game.messages[0][2] = 40;
         Game.messages[0][4] = 1;
         Game.messages[0][3] = (short) type;
         Game.messages[0][5] = (short) value;
      }
   }

   /**
    * Draws live messages newest first, each 32 px below the last, and takes one tick off each per
    * call.
    */
   static void drawMessages() {
      int offsetY = 0;
      int previous = -1;
      for (int k = 0; k < Game.messages.length; k++) {
         if (Game.messages[k][0] > 0) {
            int textId = 0;
            // Types 0 to 3 use one text for a count of 1 and the next id for higher counts. Types
            // 4 to 12 replace that choice, and types 10 to 12 add column 5 to their base id.
            if (Game.messages[k][4] == 1) {
               switch (Game.messages[k][3]) {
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
               switch (Game.messages[k][3]) {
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
            switch (Game.messages[k][3]) {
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
                  textId = 34 + Game.messages[k][5];
                  break;

               case 11:
                  textId = 14 + Game.messages[k][5];
                  break;

               case 12:
                  textId = 24 + Game.messages[k][5];
                  break;
            }
            GameScreen.measureText(Game.fonts, Game.uiSprite, 2, textId, 0, 100, 40, 0);
            int width = GameScreen.textWidth;
            int height = GameScreen.textSizes[Game.language];
            // x moves about halfway towards 20 on each call: -416, -198, -89, -35 and on to 20. y
            // moves halfway towards 40 plus 32 per row above it.
            Game.messages[k][1] += 10 - Game.messages[k][1] / 2;
            Game.messages[k][2] += (offsetY + 40 - Game.messages[k][2]) / 2;
            offsetY += 32;
            int x = Game.messages[k][1];
            short y = Game.messages[k][2];
            // inputMode 2 cuts the life to 17, so the slide-out starts at once.
            if (Game.inputMode != 2 || Game.messages[k][0] <= 17) {
               ;
            } else {
               Game.messages[k][0] = 17;
            }
            // Slides the message out during its last 17 ticks.
            if (Game.messages[k][0] < 17) {
               x -= (17 - Game.messages[k][0]) * 10;
            }
            GameScreen.graphics.clipRect(5, 0x10e, 0xf0, 0x1e);
            // The count is filled in only for types below 4 with a count above 1.
            if (Game.messages[k][4] > 1 && Game.messages[k][3] < 4) {
               GameScreen.setTextParam(0, Game.messages[k][4]);
            }
            GameScreen.drawText(GameScreen.graphics, Game.fonts, Game.uiSprite, 2, textId, 0, x + 100, y + 235 + 10 - height / 2, width, 50, 0, 4);
            Game.messages[k][0]--;
            // The icon is drawn only once x has reached 10.
            if (x >= 10) {
               Game.iconSprite.drawFrame(GameScreen.graphics, 0x3d, 103, y + 235, 0, 0, 0);
            }
            if (previous != -1 && Game.messages[k][2] < offsetY + 40 - 32 - 5 && Game.messages[previous][1] < -104) {
               Game.messages[previous][1] = -416;
            }
            previous = k;
            Game.setClipArea(GameScreen.graphics, 0, 0, 0xd0, 0xd0);
         }
      }

   }

   /**
    * Neighbours with fog 1 or 3 add bits: 1 below, 2 above, 4 left, 8 right, so left and below
    * give 5. A tile that is not itself 1 or 3 gives 0, and no fog array gives 15.
    */
   static int wallMask(int x, int y) {
      int mask = 0;
      if (Game.fog != null) {
         if (x > 0 && (Game.fog[x - 1][y] == 1 || Game.fog[x - 1][y] == 3)) {
            mask += 4;
         }
         if (x < Game.mapWidth - 1 && (Game.fog[x + 1][y] == 1 || Game.fog[x + 1][y] == 3)) {
            mask += 8;
         }
         if (y > 0 && (Game.fog[x][y - 1] == 1 || Game.fog[x][y - 1] == 3)) {
            mask += 2;
         }
         if (y < Game.mapHeight - 1 && (Game.fog[x][y + 1] == 1 || Game.fog[x][y + 1] == 3)) {
            mask++;
         }
         if (Game.fog[x][y] == 1 || Game.fog[x][y] == 3) {
            return mask;
         }
         mask = 0;
      } else {
         mask = 15;
      }
      return mask;
   }

   /**
    * Tiles with fog 0 or 2 are left alone. Otherwise neighbours at 1 become 3 and the tile itself
    * becomes 2.
    */
   static void revealTiles(int x, int y) {
      if (Game.fog[x][y] == 0 || Game.fog[x][y] == 2) {
         return;
      }
      for (int tx = x - 1; tx <= x + 1; tx++) {
         for (int ty = y - 1; ty <= y + 1; ty++) {
            if (ty > 0 && tx > 0 && ty < Game.mapHeight && tx < Game.mapWidth && Game.fog[tx][ty] == 1) {
               Game.fog[tx][ty] = 3;
            }
         }

      }

      Game.fog[x][y] = 2;
   }

   /**
    * Jumps the camera and cursor to the first player building of type 16 or 46 that has column 8
    * at zero and is not the one under the cursor. The clamps match centerCamera's, with no
    * distance check. When no building qualifies, nothing changes.
    */
   static void focusNextUnit() {
      for (int i = 0; i < Game.buildings.length; i++) {
         if (Game.buildings[i] != null && Game.buildings[i][0] > 0 && (Game.buildings[i][3] == 16 || Game.buildings[i][3] == 46) && Game.buildings[i][4] == Game.playerSide && i != Game.grid[Game.cursorX][Game.cursorY] - 11000 && Game.buildings[i][8] == 0) {
            short x = Game.buildings[i][1];
            short y = Game.buildings[i][2];
            Game.cameraX = x * 24 - GameScreen.screenWidth / 2;
            Game.cameraY = y * 24 - GameScreen.screenHeight / 2;
            if (Game.cameraX < 0) {
               Game.cameraX = 0;
            }
            if (Game.cameraY < 0) {
               Game.cameraY = 0;
            }
            if (Game.cameraX > Game.mapWidth * 24 - 208) {
               Game.cameraX = Game.mapWidth * 24 - 208;
            }
            if (Game.cameraY > Game.mapHeight * 24 - 208 + 15) {
               Game.cameraY = Game.mapHeight * 24 - 208 + 15;
            }
            Game.cursorPixelX = 104;
            Game.cursorPixelY = 104;
            Game.cursorX = x;
            Game.cursorY = y;
            Game.hoverTarget = -1;
            return;
         }
      }

   }

   /**
    * Returns the 8-way direction with y growing downward: 0 up, then clockwise to 7 (up-left). (1,
    * -1) gives 1 and (0, 0) gives 0.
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
    * Runs the per-tick movement of unit i. Column 7 is the action: 1 while stepping, and 2 returns
    * at once. Column 0x10 holds the ticks left on the current step. Columns 12 and 13 hold the
    * pixel offset from the tile.
    */
   static void updateUnit(int i) {
      Game.stats[2]++;
      if (Game.units[i][0] > 0) {
         if (Game.units[i][7] == 2) {
            return;
         }
         if (Game.units[i][0x10] <= 0) {
            if (Pathing.paths[i] == null) {
               return;
            }
            if (Game.units[i][4] == Game.playerSide) {
               // Casts the armed skill once the hero is within range of its target.
               if (Game.selectedHero >= 0 && Game.heroes[Game.selectedHero][0] == i && Game.selectedSkill >= 0 && Game.skillArmed == 1 && Game.skills[Game.selectedSkill][1] > 1) {
                  int tx = 0;
                  int ty = 0;
                  // Target kinds 2, 3 and 5 aim at the unit's column 9 target, located by its grid
                  // code. Kind 4 aims at the end of the path, whose last two entries are x and y.
                  // A column 9 below 11000 leaves the aim at tile (0, 0).
                  if (Game.skills[Game.selectedSkill][1] == 2 || Game.skills[Game.selectedSkill][1] == 3 || Game.skills[Game.selectedSkill][1] == 5) {
                     if (Game.units[i][9] >= 13000) {
                        tx = Game.units[Game.units[i][9] - 13000][1];
                        ty = Game.units[Game.units[i][9] - 13000][2];
                     } else if (Game.units[i][9] >= 12000) {
                        tx = Game.props[Game.units[i][9] - 12000][1];
                        ty = Game.props[Game.units[i][9] - 12000][2];
                     } else if (Game.units[i][9] >= 11000) {
                        tx = Game.buildings[Game.units[i][9] - 11000][1];
                        ty = Game.buildings[Game.units[i][9] - 11000][2];
                     }
                  } else {
                     tx = Pathing.paths[i][Pathing.paths[i].length - 2];
                     ty = Pathing.paths[i][Pathing.paths[i].length - 1];
                  }
                  // A skill with column 13 = -1 starts at timer 0; any other starts at -5.
                  // drawUnitEffects draws the caster animation while the timer is below 8.
                  if (Game.distance(Game.units[Game.heroes[Game.selectedHero][0]][1], Game.units[Game.heroes[Game.selectedHero][0]][2], tx, ty) <= 5) {
                     if (Game.skills[Game.selectedSkill][0xd] == -1) {
                        GameScreen.playSound(10);
                        triggerAction(Game.selectedSkill, Game.skills[Game.selectedSkill][3], 0, Game.heroes[Game.selectedHero][0]);
                     } else {
                        GameScreen.playSound(10);
                        triggerAction(Game.selectedSkill, Game.skills[Game.selectedSkill][3], -5, Game.heroes[Game.selectedHero][0]);
                     }
                     // After the cast the hero stops where it stands and the armed skill is
                     // cleared.
                     Game.units[i][0x11] = -1;
                     Game.units[i][0x12] = -1;
                     Game.units[i][9] = 0;
                     Game.units[i][7] = 0;
                     Pathing.resetPath(i, Game.units[i][1], Game.units[i][2]);
                     Game.selectedSkill = -1;
                     Game.skillArmed = 0;
                  }
               }
               // Only units of the player's side collect pickups on their tile.
               for (int p = 0; p < 20; p++) {
                  if (Game.pickups[p][0] > 0 && Game.units[i][1] == Game.pickups[p][1] && Game.units[i][2] == Game.pickups[p][2]) {
                     switch (Game.pickups[p][5]) {
                        case 3:
                           // A type 3 pickup gives column 6 gold, give or take column 7. An amount
                           // of 50 with a spread of 10 gives 40 to 59 for a non-negative random
                           // value.
                           int amount = Game.pickups[p][6] - Game.pickups[p][7];
                           if (Game.pickups[p][7] > 0) {
                              amount += GameScreen.random() % (Game.pickups[p][7] * 2);
                           }
                           if (amount != 0) {
                              Game.gold += amount;
                              // Gold caps at 9999, and the popup shows only when the cap is not
                              // reached.
                              if (Game.gold > 9999) {
                                 Game.gold = 9999;
                              } else {
                                 Game.addPopup(Game.units[i][1] * 24 + Game.units[i][12] + 12, Game.units[i][2] * 24 + Game.units[i][13], amount, 0);
                              }
                           }
                           Game.pickups[p][0] = 0;
                           // Feeds kind 6 triggers that wait on this pickup id, stopping at their
                           // needed count in column 6.
                           for (int t = 0; t < Game.triggers.length; t++) {
                              if (Game.triggers[t][3] == 6 && (Game.triggers[t][12] == 0 || Game.triggers[t][12] > Game.triggers[t][13]) && Game.triggers[t][5] == Game.pickups[p][8] && Game.triggers[t][8] < Game.triggers[t][6]) {
                                 Game.triggers[t][8]++;
                              }
                           }

                           break;
                     }
                  }
               }

            }
            if (Pathing.hasArrived((byte) i)) {
               Game.units[i][20] = 0;
               if (Game.units[i][7] == 1) {
                  Game.units[i][7] = 0;
               }
               if (Game.units[i][21] == 3 && Game.units[i][0x11] >= 0 && Game.units[i][0x12] >= 0 && (Game.units[i][0x11] != Pathing.targets[i << 1] || Game.units[i][0x12] != Pathing.targets[(i << 1) + 1])) {
                  Game.units[i][0x15] = 1;
               }
            } else {
               short[] step = Game.pathfinder.nextStep(i, 0);
               if (i >= 0) {
                  // The old cell is cleared before the new one is written. A step that lands on
                  // the same tile therefore still leaves the unit in its cell.
                  Game.grid[Game.units[i][1]][Game.units[i][2]] = 0;
                  Game.units[i][7] = 1;
                  short oldX = Game.units[i][1];
                  short oldY = Game.units[i][2];
                  Game.units[i][1] = step[0];
                  Game.units[i][2] = step[1];
                  Game.grid[Game.units[i][1]][Game.units[i][2]] = (short) (i + 13000);
                  if (step[0] != oldX || step[1] != oldY) {
                     Game.units[i][7] = 1;
                     Game.onUnitMoved(i, oldX, oldY);
                     Game.units[i][20] = 0;
                     // A step lasts speed ticks (stat 2). The offset keeps its sign and is
                     // rescaled: at speed 6 it is 20 px now, then 16, 12, 8, 4 and 0 as column
                     // 0x10 counts down. A speed of 0 or less drops the offset.
                     Game.units[i][0x10] = (short) (getStat(i, 2) - 1);
                     if (getStat(i, 2) > 0) {
                        if (Game.units[i][12] > 0) {
                           Game.units[i][12] = (short) (24 * Game.units[i][0x10] / getStat(i, 2));
                        } else if (Game.units[i][12] < 0) {
                           Game.units[i][12] = (short) -(24 * Game.units[i][0x10] / getStat(i, 2));
                        }
                        if (Game.units[i][13] > 0) {
                           Game.units[i][13] = (short) (24 * Game.units[i][0x10] / getStat(i, 2));
                        } else if (Game.units[i][13] < 0) {
                           Game.units[i][13] = (short) -(24 * Game.units[i][0x10] / getStat(i, 2));
                        }
                     } else {
                        Game.units[i][12] = 0;
                        Game.units[i][13] = 0;
                     }
                  } else {
                     Game.units[i][7] = 0;
                  }
               }
               if (Pathing.isWaiting((byte) i)) {
                  return;
               }
               // Column 20 counts ticks the unit stood still on a path. At 8 it gives up the step
               // and column 21 becomes 1.
               if (Game.units[i][7] == 0 && Pathing.paths[i] != null) {
                  Game.units[i][20]++;
                  Game.units[i][0x10] = 0;
               }
               if (Game.units[i][20] == 8) {
                  Game.units[i][0x10] = 0;
                  Game.units[i][21] = 1;
               }
            }
         } else {
            // Moves the sprite offset towards the tile while the step is in progress.
            Game.units[i][0x10]--;
            // The speed from getStat must not be 0 here, since it divides.
            if (Game.units[i][12] > 0) {
               Game.units[i][12] = (short) (24 * Game.units[i][0x10] / getStat(i, 2));
            } else if (Game.units[i][12] < 0) {
               Game.units[i][12] = (short) -(24 * Game.units[i][0x10] / getStat(i, 2));
            }
            if (Game.units[i][13] > 0) {
               Game.units[i][13] = (short) (24 * Game.units[i][0x10] / getStat(i, 2));
            } else if (Game.units[i][13] < 0) {
               Game.units[i][13] = (short) -(24 * Game.units[i][0x10] / getStat(i, 2));
            }
            return;
         }
      }
   }

   /**
    * Per-turn bookkeeping for unit i. Player units add their type's column 15 to supplyUsed before
    * any other check, so a full pass counts units that return early.
    */
   static void updateUnitTurn(int i) {
      if (Game.units[i][4] == Game.playerSide) {
         Game.supplyUsed += Game.unitTypes[Game.units[i][3]][15];
      }
      if (Game.units[i][19] != 0) {
         return;
      }
      int unused = 0;
      int action;
      // Calls onUnitIdle when a moving unit has no offset left, or when an idle or attacking unit
      // has columns 10 and 11 both at 0.
      if ((action = Game.units[i][7]) == 1 && Game.units[i][12] == 0 && Game.units[i][13] == 0 || action == 0 && Game.units[i][10] == 0 && Game.units[i][11] == 0 || action == 2 && Game.units[i][10] == 0 && Game.units[i][11] == 0) {
         Game.onUnitIdle(i);
      }
      int targetIndex = 0;
      int targetKind = -1;
      // Column 8 is the target's grid code. A value outside the three ranges ends an attack.
      if (Game.units[i][8] >= 13000) {
         targetIndex = Game.units[i][8] - 13000;
         targetKind = 0;
      } else if (Game.units[i][8] >= 11000 && Game.units[i][8] < 12000) {
         targetIndex = Game.units[i][8] - 11000;
         targetKind = 1;
      } else if (Game.units[i][8] >= 12000 && Game.units[i][8] < 13000) {
         targetIndex = Game.units[i][8] - 12000;
         targetKind = 2;
      } else if (Game.units[i][7] == 2) {
         Game.units[i][8] = 0;
         Game.units[i][7] = 0;
      }
      // An attack on a target with no health left ends once column 10 is 0.
      if (action == 2 && targetKind == 0 && Game.units[targetIndex][5] <= 0 && Game.units[i][10] == 0 || action == 2 && targetKind == 1 && Game.buildings[targetIndex][5] <= 0 && Game.units[i][10] == 0 || action == 2 && targetKind == 2 && Game.props[targetIndex][11] <= 0 && Game.units[i][10] == 0) {
         Game.units[i][8] = 0;
         Game.units[i][7] = 0;
      }
      // Enemy heroes with full mana cast a random skill while attacking; below half health they prefer skills 0 and 1.
      if (Game.units[i][4] != Game.playerSide && Game.units[i][4] != 3 && Game.units[i][0xe] >= 0 && Game.aiPaused == 0 && Game.heroes[Game.units[i][14]][2] == Game.heroes[Game.units[i][14]][1] && Game.units[i][7] == 2) {
         // With a non-negative random value this picks slot 0 to 3. Below half of maximum health,
         // the last slot holding a skill id of 1 or less is used instead, and negative ids are
         // then not cast. Skills with column 5 = 3 are never cast this way.
         int roll = GameScreen.random() % 4;
         int skill = Game.heroes[Game.units[i][0xe]][6 + roll];
         if (Game.units[i][5] < (Game.unitTypes[Game.units[i][3]][1] + Game.heroStats[Game.units[i][0xe]][7] * Game.heroes[Game.units[i][0xe]][3]) / 2) {
            for (int s = 0; s < 4; s++) {
               if (Game.heroes[Game.units[i][0xe]][6 + s] <= 1) {
                  skill = Game.heroes[Game.units[i][0xe]][6 + s];
               }
            }

         }
         if (skill >= 0 && Game.skills[skill][5] != 3) {
            triggerAction(skill, Game.skills[skill][3], 0, i);
         }
      }
   }

   /**
    * Per-tick update of building i. Player buildings add their type's column 15 to supplyCap,
    * which is capped at 20. Every 10th tick a damaged building regains 1 health, up to type column
    * 1.
    */
   static void updateEnemy(int i) {
      if (Game.buildings[i][4] == Game.playerSide) {
         Game.supplyCap += Game.unitTypes[Game.buildings[i][3]][15];
         if (Game.supplyCap > 20) {
            Game.supplyCap = 20;
         }
      }
      Game.stats[5]++;
      if (Game.tick % 10 == 0 && Game.buildings[i][5] < Game.unitTypes[Game.buildings[i][3]][1]) {
         Game.buildings[i][5]++;
      }
      switch (Game.buildings[i][3]) {
         case 0:
            // Column 8 is the capture progress from -1000 (side 1) to 1000 (side 0); side 3 is neutral.
            if (Game.buildings[i][8] <= -1000 && Game.buildings[i][4] != 1) {
               Game.spawnEffect(4, 5, Game.buildings[i][1] * 24, Game.buildings[i][2] * 24, 10, 1);
               Game.buildings[i][4] = 1;
               if (Game.playerSide == 1) {
                  pushMessage(3, 0);
               }
            }
            if (Game.buildings[i][8] >= 1000 && Game.buildings[i][4] != 0) {
               Game.spawnEffect(4, 5, Game.buildings[i][1] * 24, Game.buildings[i][2] * 24, 10, 1);
               Game.buildings[i][4] = 0;
               if (Game.playerSide == 0) {
                  pushMessage(3, 0);
               }
            }
            // Progress moves 20 per call, so a capture from 0 takes 50 calls. A neutral building
            // steps towards 0 by 20 and stops on 0.
            if (Game.buildings[i][4] == 3) {
               if (Game.buildings[i][8] > 0) {
                  Game.buildings[i][8] -= 20;
               } else {
                  if (Game.buildings[i][8] >= 0) {
                     return;
                  }
                  Game.buildings[i][8] += 20;
               }
               return;
            }
            // An owner whose progress is still on the wrong side of 0 after its step falls back to
            // neutral side 3. Side 0 at -40 goes to -20 and becomes neutral.
            if (Game.buildings[i][4] == 0) {
               if (Game.buildings[i][8] < 1000) {
                  Game.buildings[i][8] += 20;
               } else {
                  Game.buildings[i][8] = 1000;
               }
               if (Game.buildings[i][8] > 0) {
                  return;
               }
            } else {
               if (Game.buildings[i][4] != 1) {
                  return;
               }
               if (Game.buildings[i][8] > -1000) {
                  Game.buildings[i][8] -= 20;
               } else {
                  Game.buildings[i][8] = -1000;
               }
               if (Game.buildings[i][8] < 0) {
                  return;
               }
            }
            Game.buildings[i][4] = 3;
            return;

         case 21:
         case 22:
         case 51:
         case 52:
            // Types 21, 22, 51 and 52 fire when column 9 reaches 0. They then wait type column 2
            // ticks, even when no target was found. Neutral towers never fire.
            if (Game.buildings[i][4] != 3) {
               if (Game.buildings[i][9] <= 0) {
                  Scripts.findTarget(Game.buildings[i][1], Game.buildings[i][2], Game.unitTypes[Game.buildings[i][3]][19], 1, Game.buildings[i][4], 0, 4);
                  if (Game.targetX >= 0 && Game.targetY >= 0) {
                     int projectileKind = 0;
                     switch (Game.buildings[i][3]) {
                        case 21:
                        case 22:
                           projectileKind = 0;
                           break;

                        case 51:
                        case 52:
                           projectileKind = 9;
                           break;
                     }
                     Game.fireProjectile(Game.buildings[i][1], Game.buildings[i][2], Game.grid[Game.targetX][Game.targetY], i + 11000, projectileKind);
                  }
                  Game.buildings[i][9] = Game.unitTypes[Game.buildings[i][3]][2];
               } else {
                  Game.buildings[i][9]--;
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
