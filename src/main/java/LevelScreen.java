/**
 * Runs the game's front-end screens and level setup on static state shared through GameWorld and
 * GameCanvas. loadStage and loadLevel advance a step counter on every call and do one step's
 * loading, so they are called repeatedly, and some data files stay open from one step to the next.
 * parseMapData and parseRuleTables fill the level tables. buildOccupancy builds a grid of tile
 * values and entity codes: 13000 plus a unit index, 12000 plus a prop index, 11000 plus a building
 * slot. Triggers armed by activateTrigger are counted by tickTriggers and run by runTrigger, often
 * through findTargetTile's ring search, and the other methods draw per-frame screens and world
 * layers.
 */
public final class LevelScreen
{

    /**
     * Runs one boot step per call. bootStep is incremented before the switch, so after
     * updateSplash sets it to 0 the next call performs step 1, and seven calls bring the game to
     * the menu. Every call, including calls past step 7, then repaints the loading screen.
     */
    static void loadStage()
    {
        // The key mask table is recreated on every call, discarding whatever it held before.
        GameWorld.keyMasks=new int[8][3];
        GameWorld.bootStep++;
        switch(GameWorld.bootStep)
        {
        case 1:
        {
            // All ten cheat flags start cleared; drawMenuScreen prints them by index 0 to 9.
            GameWorld.cheatFlags=new boolean[10];
            for(int cheatFlagIndex=0;cheatFlagIndex<GameWorld.cheatFlags.length;cheatFlagIndex++)
            {
                GameWorld.cheatFlags[cheatFlagIndex]=false;
            }
            GameCanvas.loadTextPages();
            // The data file opened here stays open into step 2, which reads entry 3 from it and
            // only then closes it, so steps 1 and 2 must run in this order.
            GameCanvas.openDataFile("/g0");
            // Entry 0 goes into the static character table on Sprite and is read before any font
            // sprite is loaded.
            Sprite.charTable=GameCanvas.readEntry(0);
            GameWorld.fontSprites=new Sprite[5];
            GameWorld.fontSprites[0]=new Sprite();
            GameWorld.fontSprites[0].load(GameCanvas.readEntry(1),0);
            GameWorld.fontSprites[0].init();
            // Font 0 gets two image sets, built with first argument 0 and 1; loadLevel step 2
            // later drops moduleImages[1] when a level starts.
            GameWorld.fontSprites[0].buildModuleImages(0,0,-1,-1);
            GameWorld.fontSprites[0].buildModuleImages(1,0,-1,-1);
            // Once the images are built the raw sprite data is dropped; the same load, build,
            // clear sequence is repeated for the sprites loaded throughout this class.
            GameWorld.fontSprites[0].sourceData=null;
            GameWorld.fontSprites[1]=new Sprite();
            GameWorld.fontSprites[1].load(GameCanvas.readEntry(2),0);
            GameWorld.fontSprites[1].init();
            GameWorld.fontSprites[1].buildModuleImages(0,0,-1,-1);
            GameWorld.fontSprites[1].sourceData=null;
            break;
        }

        case 2:
            GameWorld.fontSprites[3]=new Sprite();
            GameWorld.fontSprites[3].load(GameCanvas.readEntry(3),0);
            GameWorld.fontSprites[3].init();
            GameWorld.fontSprites[3].buildModuleImages(0,0,-1,-1);
            GameWorld.fontSprites[3].sourceData=null;
            // Closes the file that step 1 opened.
            GameCanvas.closeDataFile();
            break;

        case 3:
            // This file stays open until step 4 closes it after reading entries 3 to 5.
            GameCanvas.openDataFile("/dd11");
            GameWorld.menuSprites=new Sprite[7];
            GameWorld.menuSprites[0]=new Sprite();
            GameWorld.menuSprites[0].load(GameCanvas.readEntry(0),0);
            GameWorld.menuSprites[0].buildModuleImages(0,0,-1,-1);
            GameWorld.menuSprites[0].sourceData=null;
            GameWorld.menuSprites[1]=new Sprite();
            GameWorld.menuSprites[1].load(GameCanvas.readEntry(1),0);
            GameWorld.menuSprites[1].buildModuleImages(0,0,-1,-1);
            GameWorld.menuSprites[1].sourceData=null;
            GameWorld.menuSprites[2]=new Sprite();
            GameWorld.menuSprites[2].load(GameCanvas.readEntry(2),0);
            GameWorld.menuSprites[2].buildModuleImages(0,0,-1,-1);
            GameWorld.menuSprites[2].sourceData=null;
            break;

        case 4:
            GameWorld.menuSprites[3]=new Sprite();
            GameWorld.menuSprites[3].load(GameCanvas.readEntry(3),0);
            GameWorld.menuSprites[3].buildModuleImages(0,0,-1,-1);
            GameWorld.menuSprites[3].sourceData=null;
            GameWorld.menuSprites[4]=new Sprite();
            GameWorld.menuSprites[4].load(GameCanvas.readEntry(4),0);
            GameWorld.menuSprites[4].buildModuleImages(0,0,-1,-1);
            GameWorld.menuSprites[4].sourceData=null;
            GameWorld.menuBackdrop=new Sprite();
            GameWorld.menuBackdrop.load(GameCanvas.readEntry(5),0);
            GameWorld.menuBackdrop.buildModuleImages(0,0,-1,-1);
            GameWorld.menuBackdrop.sourceData=null;
            GameCanvas.closeDataFile();
            break;

        case 5:
            GameCanvas.openDataFile("/dd5");
            GameWorld.interfaceSprite=new Sprite();
            GameWorld.interfaceSprite.load(GameCanvas.readEntry(0),0);
            GameWorld.interfaceSprite.buildModuleImages(0,0,-1,-1);
            GameWorld.interfaceSprite.sourceData=null;
            GameWorld.icons=new Sprite();
            GameWorld.icons.load(GameCanvas.readEntry(1),0);
            GameWorld.icons.buildModuleImages(0,0,-1,-1);
            GameWorld.icons.sourceData=null;
            GameCanvas.closeDataFile();
            break;

        case 6:
            GameCanvas.loadSoundFile("dd9");
            break;

        case 7:
            // Step 7 leaves the loading state: the splash logo reference is cleared, so
            // drawCenteredSprite draws nothing afterwards, and gameMode 5 is the value
            // drawMenuScreen treats as the full-screen menu.
            GameCanvas.setState((byte)0,(byte)2);
            GameWorld.splashLogo=null;
            GameCanvas.gameMode=5;
            break;

        // Calls after step 7 load nothing but still repaint the loading screen below.
        default:
            break;
        }
        // The loading screen is redrawn from scratch on each call: black fill, the centred logo if
        // it is still loaded, a fixed text line at y 158 and, at y 168, the progressDots bytes
        // with bootStep passed as the count, so the row changes with each step.
        GameWorld.setClipRect(GameCanvas.screenGraphics,0,0,176,208);
        GameWorld.fillRectangle(GameCanvas.screenGraphics,0,0,0,176,208);
        drawCenteredSprite();
        GameCanvas.drawTextAt(GameCanvas.screenGraphics,GameWorld.fontSprites[0],1,58,88,158,1,true);
        GameCanvas.drawTextBytes(GameCanvas.screenGraphics,GameWorld.fontSprites[0],GameWorld.progressDots,0,GameWorld.bootStep,88,168,1,true);
    }

    /**
     * Draws the title screen once per frame and advances animFrame, which drives the prompt blink.
     */
    static void drawTitle()
    {
        GameWorld.animFrame++;
        GameWorld.menuSprites[1].drawFrame(GameCanvas.screenGraphics,0,88,104,0,0,0);
        GameWorld.menuSprites[2].drawFrame(GameCanvas.screenGraphics,0,88,35,0,0,0);
        // Input is only polled once frameTimer has passed 1; this method does not advance
        // frameTimer itself.
        if(GameWorld.frameTimer>1)
            GameCanvas.handleInput();
        // blinking prompt
        if(GameWorld.animFrame%4<2)
            GameCanvas.drawTextBlock(GameCanvas.screenGraphics,GameWorld.fontSprites,GameWorld.fontSprites[0],1,57,0,0,188,176,100,0,17);
        // The prompt above blinks on a four-frame cycle: animFrame values 0 and 1 modulo 4 draw
        // it, 2 and 3 leave it out. This second text block at y 198 is drawn on every frame.
        GameCanvas.drawTextBlock(GameCanvas.screenGraphics,GameWorld.fontSprites,GameWorld.fontSprites[0],0,0,0,0,198,176,100,0,17);
        GameWorld.setClipRect(GameCanvas.screenGraphics,0,0,176,208);
    }

    /**
     * Draws the pause view each frame: advances animFrame, polls input, draws the offscreen
     * message with font 0 and the map view, then restores the full-screen clip.
     */
    static void drawPause()
    {
        GameWorld.animFrame++;
        GameCanvas.handleInput();
        GameCanvas.drawOffscreenMessage(GameWorld.fontSprites[0]);
        GameCanvas.drawMapView(GameCanvas.screenGraphics,0,0,0,0,true);
        GameWorld.setClipRect(GameCanvas.screenGraphics,0,0,176,208);
    }

    /**
     * Runs the level-end sequence one frame at a time, indexed by levelEndStep, which runTrigger
     * sets to 0 and this method increments at the end of every call. Steps 0 to 3 draw a progress
     * banner while freeing level resources, step 4 decides win or loss, records progress and
     * saves, and later steps show the ending or results screens until input moves on.
     */
    static void updateLevelEnd()
    {
        // frameTimer drives the prompt animations drawn below.
        GameWorld.frameTimer++;
        // When exitRequested is 1 the whole sequence is skipped and the level is torn down at once
        // in the final else branch.
        if(GameWorld.exitRequested!=1)
        {
            if(GameWorld.levelEndStep>=0 && GameWorld.levelEndStep<=3 && GameWorld.endingShown!=1)
            {
                GameCanvas.resetInput(4);
                // The HUD is fully redrawn on the first step, or when the canvas reports it was
                // suspended, because the screen may be stale then; the suspended flag is cleared
                // once handled.
                if(GameCanvas.suspended || GameWorld.levelEndStep<=0)
                {
                    GameWorld.needsRedraw=true;
                    GameWorld.drawHud();
                    GameCanvas.suspended=false;
                }
                GameWorld.render();
                GameWorld.drawDialog(true);
                // The banner is one text line plus 15 pixels tall and vertically centred. Shifting
                // binds more loosely than subtraction, so with a font height of 10 the band is 25
                // high and its top is (208-25)>>1 = 91.
                int bandHeight=GameWorld.fontSprites[0].getHeight(0)+15;
                int bandTop=208-bandHeight>>1;
                GameWorld.fillRectangle(GameCanvas.screenGraphics,0,0,bandTop,176,bandHeight);
                // The outline spans x -1 to 177, so its left and right edges fall just off the
                // 176-pixel screen and only the top and bottom lines show.
                GameWorld.drawRectOutline(GameCanvas.screenGraphics,0xffff00,-1,bandTop,178,bandHeight);
                GameCanvas.drawTextAt(GameCanvas.screenGraphics,GameWorld.fontSprites[0],1,58,88,bandTop+7,1,true);
                // One more dot than the step number is passed, so step 0 shows one and step 3
                // shows four.
                GameCanvas.drawTextBytes(GameCanvas.screenGraphics,GameWorld.fontSprites[0],GameWorld.progressDots,0,GameWorld.levelEndStep+1,88,bandTop+7+10,1,true);
                // free resources step by step
                switch(GameWorld.levelEndStep)
                {
                // Each step releases one level resource in its own frame; step 2 releases nothing.
                case 0:
                    GameWorld.panelIcons=null;
                    break;

                case 1:
                    GameWorld.tileSet=null;
                    break;

                // Step 3 also reloads font sprite 3 if it is missing, since loadLevel step 1 set
                // it to null; the file is opened and closed within this frame.
                case 3:
                    GameWorld.pathFinder=null;
                    if(GameWorld.fontSprites[3]==null)
                    {
                        GameCanvas.openDataFile("/g0");
                        GameWorld.fontSprites[3]=new Sprite();
                        GameWorld.fontSprites[3].load(GameCanvas.readEntry(3),0);
                        GameWorld.fontSprites[3].init();
                        GameWorld.fontSprites[3].buildModuleImages(0,0,-1,-1);
                        GameWorld.fontSprites[3].sourceData=null;
                        GameCanvas.closeDataFile();
                        Sprite.pixelBuffer=null;
                    }
                    break;

                default:
                    break;
                }
            } else
            {
                // Step 4 settles the outcome; it is skipped once the ending screen is active.
                if(GameWorld.levelEndStep==4 && GameWorld.endingShown!=1)
                {
                    if(GameWorld.levelWon==1)
                    {
                        if(GameWorld.endingShown==1)
                        {
                            GameWorld.setClipRect(GameCanvas.screenGraphics,0,0,176,208);
                            GameWorld.drawHud();
                            GameWorld.releasePixelBuffer();
                            GameWorld.drawDialog(true);
                            GameCanvas.playSoundOnce(4);
                            GameCanvas.screenGraphics.setColor(0);
                            GameCanvas.screenGraphics.fillRect(0,59,176,90);
                            GameWorld.icons.drawFrame(GameCanvas.screenGraphics,16,88,59,0,0,0);
                            GameWorld.icons.drawFrame(GameCanvas.screenGraphics,4,88,151,0,0,0);
                            GameCanvas.drawTextBlock(GameCanvas.screenGraphics,GameWorld.fontSprites,GameWorld.icons,2,10,3,0,68,176,40,0,1);
                        } else
                        if(GameWorld.selectedLevel==12)
                        {
                            GameCanvas.playSoundOnce(4);
                            GameWorld.setClipRect(GameCanvas.screenGraphics,0,0,176,208);
                            GameWorld.drawHud();
                            GameWorld.releasePixelBuffer();
                            GameWorld.drawDialog(true);
                            GameCanvas.screenGraphics.setColor(0);
                            GameCanvas.screenGraphics.fillRect(0,61,176,90);
                            GameWorld.icons.drawFrame(GameCanvas.screenGraphics,16,88,59,0,0,0);
                            GameWorld.icons.drawFrame(GameCanvas.screenGraphics,4,88,151,0,0,0);
                            GameCanvas.drawTextBlock(GameCanvas.screenGraphics,GameWorld.fontSprites,GameWorld.icons,2,10,3,0,68,176,40,0,1);
                            GameCanvas.drawTextBlock(GameCanvas.screenGraphics,GameWorld.fontSprites,GameWorld.icons,2,171,0,0,97,176,60,0,1);
                            GameWorld.secondCampaignProgress=3;
                        } else
                        if(GameWorld.selectedLevel==10 && GameWorld.firstCampaignProgress==10)
                        {
                            GameWorld.setClipRect(GameCanvas.screenGraphics,0,0,176,208);
                            GameCanvas.playSoundOnce(4);
                            GameWorld.drawHud();
                            GameWorld.releasePixelBuffer();
                            GameWorld.drawDialog(true);
                            GameCanvas.screenGraphics.setColor(0);
                            GameCanvas.screenGraphics.fillRect(0,61,176,90);
                            GameWorld.icons.drawFrame(GameCanvas.screenGraphics,16,88,59,0,0,0);
                            GameWorld.icons.drawFrame(GameCanvas.screenGraphics,4,88,151,0,0,0);
                            GameCanvas.drawTextBlock(GameCanvas.screenGraphics,GameWorld.fontSprites,GameWorld.icons,2,10,3,0,68,176,40,0,1);
                            GameCanvas.drawTextBlock(GameCanvas.screenGraphics,GameWorld.fontSprites,GameWorld.icons,2,167,0,0,97,176,60,0,1);
                        } else
                        {
                            GameWorld.setClipRect(GameCanvas.screenGraphics,0,0,176,208);
                            GameWorld.drawHud();
                            GameWorld.releasePixelBuffer();
                            GameWorld.drawDialog(true);
                            GameCanvas.defaultState=1;
                            GameCanvas.setState((byte)9,(byte)2);
                            GameCanvas.playSoundOnce(4);
                            // Experience in hero column 4 is stored per level for the player's
                            // five heroes: for playerSide 1, heroes 5 to 9 go into columns 0 to 4
                            // of row selectedLevel-1.
                            for(int heroIndex=GameWorld.playerSide*5;heroIndex<5+GameWorld.playerSide*5;heroIndex++)
                                GameWorld.savedHeroExperience[GameWorld.selectedLevel-1][heroIndex-GameWorld.playerSide*5]=GameWorld.heroes[heroIndex][4];
                            if(GameWorld.selectedLevel<10)
                            {
                                // Progress only advances when the level just won is the newest
                                // unlocked one: winning level 3 with progress 3 moves it to 4,
                                // while replaying level 2 leaves it at 3.
                                if(GameWorld.selectedLevel==GameWorld.firstCampaignProgress)
                                    GameWorld.firstCampaignProgress++;
                            } else
                            {
                                // Second-campaign levels are compared against progress plus 10, so
                                // progress 1 advances to 2 when level 11 is won; the value is
                                // capped at 12.
                                if(GameWorld.selectedLevel==GameWorld.secondCampaignProgress+10)
                                    GameWorld.secondCampaignProgress++;
                                if(GameWorld.secondCampaignProgress>12)
                                    GameWorld.secondCampaignProgress=12;
                            }
                            // Finishing level 10 opens the second campaign by raising its progress
                            // from 0 to 1.
                            if(GameWorld.selectedLevel==10 && GameWorld.secondCampaignProgress==0)
                                GameWorld.secondCampaignProgress=1;
                            // Progress changes are written with the true flag, as in runTrigger's
                            // help-topic unlock; updateSplash calls the same method with false at
                            // startup.
                            GameCanvas.saveOrLoadRecord(true);
                        }
                    } else
                    {
                        // A loss goes to state 10 and plays sound 0 instead of the win sound 4;
                        // nothing is stored or saved.
                        GameWorld.setClipRect(GameCanvas.screenGraphics,0,0,176,208);
                        GameWorld.drawHud();
                        GameWorld.releasePixelBuffer();
                        GameWorld.drawDialog(true);
                        GameCanvas.setState((byte)10,(byte)2);
                        GameCanvas.playSoundOnce(0);
                    }
                }
                // Ending screen: redraws the panel after a suspension, animates the prompt, and
                // when a key in mask 0x4020 is released tears the level down, changes state to 1
                // and leaves with gameMode 9, saving first if a quit was requested.
                if(GameWorld.endingShown==1)
                {
                    if(GameCanvas.suspended)
                    {
                        drawDialog(64,80);
                        GameCanvas.suspended=false;
                    }
                    // The prompt frame is frameTimer modulo the frame count of animation 22, so it
                    // loops continuously.
                    GameWorld.interfaceSprite.drawAnimFrame(GameCanvas.screenGraphics,22,GameWorld.frameTimer%GameWorld.interfaceSprite.frameCounts[22],76,144,0,0,0);
                    if((GameCanvas.releasedKeys&0x4020)!=0)
                    {
                        GameWorld.clearScreen();
                        GameWorld.tearDownLevel(0);
                        GameCanvas.changeState((byte)1);
                        GameCanvas.resetInput(0);
                        if(GameCanvas.quitRequested)
                        {
                            GameCanvas.quitRequested=false;
                            GameCanvas.saveOrLoadRecord(true);
                        }
                        GameCanvas.gameMode=13;
                        GameCanvas.gameMode=9;
                        GameCanvas.inputLocked=false;
                    }
                } else
                if(GameWorld.selectedLevel>=12 && GameWorld.levelWon==1)
                {
                    GameWorld.interfaceSprite.drawAnimFrame(GameCanvas.screenGraphics,22,GameWorld.frameTimer%GameWorld.interfaceSprite.frameCounts[22],76,144,0,0,0);
                    if(GameWorld.secondCampaignProgress==3)
                    {
                        GameWorld.endingShown=1;
                        GameWorld.levelEndStep=-1;
                        GameWorld.secondCampaignProgress--;
                    } else
                    if(GameWorld.secondCampaignProgress==3)
                    {
                    }
                } else
                if(GameWorld.selectedLevel==10 && GameWorld.firstCampaignProgress==10 && GameWorld.levelWon==1)
                {
                    if(GameCanvas.suspended)
                    {
                        drawDialog(64,80);
                        GameCanvas.suspended=false;
                    }
                    GameWorld.interfaceSprite.drawAnimFrame(GameCanvas.screenGraphics,22,GameWorld.frameTimer%GameWorld.interfaceSprite.frameCounts[22],76,144,0,0,0);
                    if((GameCanvas.releasedKeys&0x4020)!=0)
                    {
                        GameWorld.firstCampaignProgress++;
                        GameWorld.levelEndStep=-1;
                    }
                } else
                {
                    // Any other frame after step 4 shows the list menu and polls input.
                    GameCanvas.drawListMenu(GameWorld.fontSprites[0],GameCanvas.screenGraphics);
                    GameCanvas.handleInput();
                }
            }
        } else
        {
            // Early exit: the level is torn down, a win moves selectedLevel on by one, gameMode
            // becomes 1 and the data file is closed.
            GameWorld.tearDownLevel(0);
            if(GameWorld.levelWon==1)
                GameWorld.selectedLevel++;
            GameCanvas.resetInput(0);
            GameCanvas.gameMode=1;
            GameCanvas.closeDataFile();
        }
        // The step advances on every call, including after the -1 resets above.
        GameWorld.levelEndStep++;
    }

    /**
     * Repaints the whole scene and the campaign-finish panel at a given top and height. With
     * panelTop 64 and panelHeight 80 the black fill covers y 61 to 150, the top frame sits at 59
     * and the bottom frame at 151, the same coordinates updateLevelEnd step 4 uses.
     */
    private static void drawDialog(int panelTop,int panelHeight)
    {
        GameCanvas.suspended=false;
        GameWorld.render();
        GameWorld.needsRedraw=true;
        GameWorld.drawHud();
        GameWorld.setClipRect(GameCanvas.screenGraphics,0,0,176,208);
        GameWorld.releasePixelBuffer();
        GameWorld.drawDialog(true);
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.fillRect(0,panelTop-3,176,panelHeight+10);
        GameWorld.icons.drawFrame(GameCanvas.screenGraphics,16,88,panelTop-5,0,0,0);
        GameWorld.icons.drawFrame(GameCanvas.screenGraphics,4,88,panelTop+panelHeight+7,0,0,0);
        GameCanvas.drawTextBlock(GameCanvas.screenGraphics,GameWorld.fontSprites,GameWorld.icons,2,10,3,0,panelTop+4,176,40,0,1);
        // The closing text matches the branch chosen in updateLevelEnd: 167 for the level-10
        // campaign finish, 171 otherwise.
        if(GameWorld.selectedLevel==10 && GameWorld.firstCampaignProgress==10)
        {
            GameCanvas.drawTextBlock(GameCanvas.screenGraphics,GameWorld.fontSprites,GameWorld.icons,2,167,0,0,panelTop+33,176,60,0,1);
            return;
        }
        GameCanvas.drawTextBlock(GameCanvas.screenGraphics,GameWorld.fontSprites,GameWorld.icons,2,171,0,0,panelTop+33,176,60,0,1);
    }

    /**
     * Draws the objectives panel and animates objective changes. Each levelObjectives row is read
     * as: column 4 state (3 hides it; 0, 1 and 2 pick icons 21, 26 and 20), column 5 text id,
     * column 6 animation phase (0 static, 1 icon animation, negative a text reveal) and column 7
     * an icon countdown. runTrigger case 0 sets these when an objective changes.
     */
    static void drawQuestList()
    {
        GameWorld.moveCount=0;
        // The backdrop is drawn once after it has been flagged as pending.
        if(GameWorld.objectiveBackdropPending==1)
        {
            GameWorld.drawDialog(true);
            GameWorld.objectiveBackdropPending=0;
        }
        // Text wraps at 150 pixels, or 135 when a scroll arrow occupies x 156.
        int wrapWidth=150;
        int active=-1;
        // Input is ignored while an entry animates or during the first 4 frames; when skipped,
        // objectiveAnimating is cleared so the row loop below decides afresh whether anything is
        // still animating.
        if(GameWorld.objectiveAnimating==0 && GameWorld.frameTimer>4)
        {
            GameCanvas.handleInput();
        } else
        {
            GameWorld.objectiveAnimating=0;
        }
        // The panel is centred vertically: with objectivePanelHeight 120 its top is (208-120)>>1 =
        // 44.
        int top=208-GameWorld.objectivePanelHeight-0>>1;
        int visibleCount=0;
        // visibleCount is the number of objectives whose state is not 3.
        for(int countedObjective=0;countedObjective<GameWorld.levelObjectives.length;countedObjective++)
            if(GameWorld.levelObjectives[countedObjective][4]!=3)
                visibleCount++;

        int shownCount=0;
        int belowCount=0;
        // shownCount counts visible entries up to and including the fourth visible entry at or
        // after firstShownObjective. With all entries visible and firstShownObjective 2, indices 0
        // and 1 plus 2 to 5 give shownCount 6, and any visible entry past that lies below the
        // window.
        for(int listedObjective=0;listedObjective<GameWorld.levelObjectives.length && belowCount!=4;listedObjective++)
            if(GameWorld.levelObjectives[listedObjective][4]!=3)
            {
                if(listedObjective>=GameWorld.firstShownObjective)
                    belowCount++;
                shownCount++;
            }

        if(GameWorld.firstShownObjective>0 || visibleCount>shownCount)
            wrapWidth-=15;
        // Clears the title tab 22 pixels above the panel and the panel body, then draws the top
        // and bottom frames and the title text inside the tab.
        GameWorld.fillRectangle(GameCanvas.screenGraphics,0,57,top-22,62,13);
        GameWorld.fillRectangle(GameCanvas.screenGraphics,0,0,top,176,GameWorld.objectivePanelHeight+0);
        GameWorld.icons.drawFrame(GameCanvas.screenGraphics,3,88,top,0,0,0);
        GameWorld.icons.drawFrame(GameCanvas.screenGraphics,4,88,top+GameWorld.objectivePanelHeight+0,0,0,0);
        GameCanvas.drawTextBlock(GameCanvas.screenGraphics,GameWorld.fontSprites,GameWorld.icons,1,56,0,57,top-20,61,21,0,1);
        // An up arrow marks entries scrolled off the top; a down arrow, with moreObjectivesBelow
        // set to 1, marks entries beyond the window.
        if(GameWorld.firstShownObjective>0)
            GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics,0,156,top+8,0,0,0);
        int more;
        if(shownCount<visibleCount)
        {
            GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics,2,156,top+GameWorld.objectivePanelHeight-22,0,0,0);
            more=1;
        } else
        {
            more=0;
        }
        GameWorld.moreObjectivesBelow=more;
        // Rows are clipped to the panel interior; clipTop and clipBottom repeat the same bounds
        // for the full-visibility test on static rows.
        GameWorld.setClipRect(GameCanvas.screenGraphics,0,top+5,176,GameWorld.objectivePanelHeight-20);
        int clipTop;
        int clipBottom=(clipTop=top+5)+GameWorld.objectivePanelHeight-20;
        // The list position eases halfway to its target each frame with an arithmetic shift: from
        // 0 toward -40 it moves to -20, -30, -35, -38, -39 and -40.
        GameWorld.objectiveListY+=GameWorld.objectiveListTargetY-GameWorld.objectiveListY>>1;
        // Rows start 10 pixels below the eased list position and step down by each row's height.
        int rowY=GameWorld.objectiveListY+10;
        int drawn=0;
        for(int objectiveIndex=0;objectiveIndex<GameWorld.levelObjectives.length;objectiveIndex++)
        {
            if(GameWorld.levelObjectives[objectiveIndex][4]==3)
                continue;
            drawn++;
            int icon=0;
            // layoutText leaves its results in GameCanvas statics, so the width and height are
            // read right after this call, before any other layout replaces them.
            GameCanvas.layoutText(GameWorld.fontSprites,GameWorld.icons,7,GameWorld.levelObjectives[objectiveIndex][5],0,wrapWidth,50,0);
            int textWidth=GameCanvas.maxSegmentWidth;
            int textHeight=GameCanvas.segmentHeights[0];
            // A row is at least 17 pixels; taller text gets 7 pixels of padding, so text 12 high
            // gives 17 and text 24 high gives 31. computeListOffset uses the same rule.
            int rowHeight=textHeight;
            if(textHeight<17)
                rowHeight=17;
            else
                rowHeight+=7;
            switch(GameWorld.levelObjectives[objectiveIndex][4])
            {
            case 0:
                icon=21;
                break;

            case 1:
                icon=26;
                break;

            case 2:
                icon=20;
                break;

            default:
                break;
            }
            int textY=rowY;
            // When layoutText reports 1 in segmentFirstLines[1], the text is drawn 4 pixels lower.
            if(GameCanvas.segmentFirstLines[1]==1)
                textY+=4;
            // Static rows are drawn only when their text lies wholly inside the clipped area.
            if(GameWorld.levelObjectives[objectiveIndex][6]==0)
            {
                if(textY>clipTop && clipBottom>=textY+textHeight)
                {
                    GameWorld.interfaceSprite.drawAnimFrame(GameCanvas.screenGraphics,icon,GameWorld.interfaceSprite.frameCounts[icon]-1,9,rowY+7,0,0,0);
                    GameCanvas.drawTextBlock(GameCanvas.screenGraphics,GameWorld.fontSprites,GameWorld.icons,7,GameWorld.levelObjectives[objectiveIndex][5],0,20,textY,textWidth,50,0,4);
                }
            } else
            if((active==-1 || active==objectiveIndex) && GameWorld.levelObjectives[objectiveIndex][6]==1)
            {
                // Only one entry in phase 1 animates per frame, tracked by active. If its index
                // exceeds shownCount the window scrolls down by one, a new target position is
                // computed, and the remaining rows are skipped this frame.
                if(objectiveIndex>shownCount)
                {
                    GameWorld.firstShownObjective++;
                    computeListOffset();
                    break;
                }
                // Entries with icon 20 do not draw their text here; the reveal sweep that follows
                // their icon animation draws it.
                if(icon!=20)
                    GameCanvas.drawTextBlock(GameCanvas.screenGraphics,GameWorld.fontSprites,GameWorld.icons,7,GameWorld.levelObjectives[objectiveIndex][5],0,20,textY,textWidth,50,0,4);
                active=objectiveIndex;
                GameWorld.objectiveAnimating=1;
                // Column 7 starts at -1 and is set to the icon's frame count on the first frame;
                // the frame drawn is that count minus column 7. With 5 frames it draws 0 to 4
                // while column 7 falls from 5 to 1, where it stops falling.
                if(GameWorld.levelObjectives[objectiveIndex][7]==-1)
                    GameWorld.levelObjectives[objectiveIndex][7]=(short)GameWorld.interfaceSprite.frameCounts[icon];
                int animIndex;
                // On the last frame the phase ends: icon 20 entries move to -10 to start the text
                // reveal, others become static with phase 0.
                if((animIndex=GameWorld.interfaceSprite.frameCounts[icon]-GameWorld.levelObjectives[objectiveIndex][7])==GameWorld.interfaceSprite.frameCounts[icon]-1)
                {
                    if(icon==20)
                        GameWorld.levelObjectives[objectiveIndex][6]=-10;
                    else
                        GameWorld.levelObjectives[objectiveIndex][6]=0;
                }
                GameWorld.interfaceSprite.drawAnimFrame(GameCanvas.screenGraphics,icon,animIndex,9,rowY+7,0,0,0);
                if(GameWorld.levelObjectives[objectiveIndex][7]>1)
                    GameWorld.levelObjectives[objectiveIndex][7]--;
            }
            // negative state reveals the entry text step by step
            if(GameWorld.levelObjectives[objectiveIndex][6]<0)
            {
                // The revealed width grows by a tenth per frame: phase -10 reveals nothing, -5
                // half of textWidth, and after ten frames the phase reaches 0 and the row becomes
                // static.
                int reveal=(GameWorld.levelObjectives[objectiveIndex][6]+10)*textWidth/10;
                active=objectiveIndex;
                GameWorld.objectiveAnimating=1;
                GameWorld.interfaceSprite.drawAnimFrame(GameCanvas.screenGraphics,icon,GameWorld.interfaceSprite.frameCounts[icon]-1,9,rowY+7,0,0,0);
                // Animation 4 of effect sheet 4 is drawn at the reveal edge, x 15 plus the
                // revealed width, its frame taken from the negated phase modulo its frame count.
                GameWorld.effectSprites[4].drawAnimFrame(GameCanvas.screenGraphics,4,GameWorld.levelObjectives[objectiveIndex][6]*-1%GameWorld.effectSprites[4].frameCounts[4],15+reveal,rowY-5,0,0,0);
                if(reveal>0)
                {
                    // The text is drawn through a clip as wide as the revealed part, then the clip
                    // is set back to the play area.
                    GameWorld.setClipRect(GameCanvas.screenGraphics,20,rowY,reveal,50);
                    GameCanvas.drawTextBlock(GameCanvas.screenGraphics,GameWorld.fontSprites,GameWorld.icons,7,GameWorld.levelObjectives[objectiveIndex][5],0,20,textY,textWidth,50,0,4);
                    GameWorld.setClipRect(GameCanvas.screenGraphics,0,38,176,170);
                }
                GameWorld.levelObjectives[objectiveIndex][6]++;
            }
            rowY+=rowHeight;
        }

        // With no visible objectives, text 166 is shown in place of the list.
        GameWorld.setClipRect(GameCanvas.screenGraphics,0,0,176,208);
        if(drawn==0)
            GameCanvas.drawTextBlock(GameCanvas.screenGraphics,GameWorld.fontSprites,GameWorld.icons,2,166,0,0,98,176,50,0,1);
        // frameTimer only advances while nothing animates; after more than 4 such frames the
        // animated prompt replaces the static frame 88 and the method returns early.
        if(GameWorld.objectiveAnimating==0)
        {
            GameWorld.frameTimer++;
            if(GameWorld.frameTimer>4)
            {
                GameWorld.interfaceSprite.drawAnimFrame(GameCanvas.screenGraphics,22,GameWorld.frameTimer%GameWorld.interfaceSprite.frameCounts[22],76,top+GameWorld.objectivePanelHeight-7,0,0,0);
                return;
            }
        }
        GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics,88,76,top+GameWorld.objectivePanelHeight-7,0,0,0);
    }

    /**
     * Computes the list position that puts entry firstShownObjective at the top: start at the
     * centred panel top, 104 minus half the height, and subtract the row height of each visible
     * entry before it. With height 120 and earlier entries of text height 10 and 24 the target is
     * 44 - 17 - 31 = -4.
     */
    static void computeListOffset()
    {
        int wrapWidth=150;
        if(GameWorld.firstShownObjective>0)
            wrapWidth-=15;
        GameWorld.objectiveListTargetY=104-GameWorld.objectivePanelHeight/2;
        for(int earlierObjective=0;earlierObjective<GameWorld.firstShownObjective;earlierObjective++)
        {
            if(GameWorld.levelObjectives[earlierObjective][4]==3)
                continue;
            // Layout and the 17-pixel minimum follow drawQuestList so the offsets line up with the
            // drawn rows.
            GameCanvas.layoutText(GameWorld.fontSprites,GameWorld.icons,7,GameWorld.levelObjectives[earlierObjective][5],0,wrapWidth,50,0);
            int entryHeight;
            if((entryHeight=GameCanvas.segmentHeights[0])<17)
            {
                entryHeight=17;
            } else
            {
                entryHeight+=7;
            }
            GameWorld.objectiveListTargetY-=entryHeight;
        }

    }

    /**
     * Shows the map with a prompt strip at the bottom until a key in mask 0x4020 is released, then
     * starts play: gameMode 2, playState 0, animation and frame counters reset, a full redraw
     * requested and input cleared.
     */
    static void drawBriefing()
    {
        GameCanvas.drawMapView(GameCanvas.screenGraphics,0,0,0,0,true);
        GameWorld.fillRectangle(GameCanvas.screenGraphics,0,0,186,176,25);
        GameWorld.icons.drawFrame(GameCanvas.screenGraphics,7,88,183,0,0,0);
        GameWorld.interfaceSprite.drawAnimFrame(GameCanvas.screenGraphics,22,GameWorld.frameTimer%GameWorld.interfaceSprite.frameCounts[22],76,171,0,0,0);
        GameCanvas.drawTextBlock(GameCanvas.screenGraphics,GameWorld.fontSprites,null,1,57,0,0,196,176,20,0,1);
        GameWorld.frameTimer++;
        if((GameCanvas.releasedKeys&0x4020)!=0 && GameCanvas.releasedKeys!=0)
        {
            GameCanvas.gameMode=2;
            GameWorld.playState=0;
            GameWorld.animFrame=0;
            GameWorld.frameTimer=0;
            GameWorld.needsRedraw=true;
            GameCanvas.resetInput(0);
        }
    }

    /**
     * Shows a scrolling help page for helpTopic, over the level scene when tileSet is loaded or on
     * a black screen otherwise. helpScroll eases toward helpScrollTarget, which keys and a slow
     * automatic scroll move.
     */
    static void drawScrollPanel()
    {
        // After a suspension frameTimer restarts at 0 so the static parts are repainted.
        if(GameCanvas.suspended)
        {
            GameWorld.frameTimer=0;
            GameCanvas.suspended=false;
        }
        // The panel sits 23 pixels lower when a level is loaded.
        int panelTop=54;
        if(GameWorld.tileSet!=null)
            panelTop+=23;
        // Static parts are drawn on frame 0, and again on frame 1 when fogGrid is null; scrolling
        // restarts at the top each time.
        if(GameWorld.frameTimer==0 || GameWorld.fogGrid==null && GameWorld.frameTimer==1)
        {
            GameWorld.setClipRect(GameCanvas.screenGraphics,0,0,176,208);
            if(GameWorld.tileSet!=null)
            {
                GameCanvas.screenGraphics.setColor(0);
                GameCanvas.screenGraphics.fillRect(0,0,176,208);
                GameWorld.needsRedraw=true;
                GameWorld.drawHud();
                GameWorld.render();
                GameWorld.setClipRect(GameCanvas.screenGraphics,0,0,176,208);
                GameWorld.drawDialog(true);
            } else
            {
                GameCanvas.screenGraphics.setColor(0);
                GameCanvas.screenGraphics.fillRect(0,0,176,208);
            }
            GameWorld.helpScroll=0;
            GameWorld.helpScrollTarget=0;
            GameCanvas.screenGraphics.setColor(0);
            GameCanvas.screenGraphics.fillRect(57,panelTop-27,62,15);
            GameCanvas.drawTextBlock(GameCanvas.screenGraphics,GameWorld.fontSprites,GameWorld.icons,1,64,0,57,panelTop-24,62,15,0,1);
            GameWorld.icons.drawFrame(GameCanvas.screenGraphics,3,88,panelTop-5,0,0,0);
            GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics,136,164,206,0,0,0);
            GameWorld.icons.drawFrame(GameCanvas.screenGraphics,6,88,panelTop+100+7,0,0,0);
        }
        // Scrolling closes a third of the remaining gap per frame with integer division: from 0
        // toward 30 it moves to 10, 16, 20, 23, 25, 26, 27, 28 and then stays while the gap is
        // under 3.
        GameWorld.helpScroll+=(GameWorld.helpScrollTarget-GameWorld.helpScroll)/3;
        GameWorld.fillRectangle(GameCanvas.screenGraphics,0,0,panelTop-1,176,108);
        GameCanvas.drawTextBlock(GameCanvas.screenGraphics,GameWorld.fontSprites,GameWorld.icons,1,65+GameWorld.helpTopic,0,7,panelTop+5,160,15,0,1);
        GameCanvas.screenGraphics.clipRect(0,panelTop+16,176,84);
        // The body text is shifted up by helpScroll inside an 84-pixel clip; segmentHeights[0]
        // read next is the height this draw laid out.
        GameCanvas.drawTextBlock(GameCanvas.screenGraphics,GameWorld.fontSprites,GameWorld.icons,6,GameWorld.helpTopic,0,2,panelTop+16-GameWorld.helpScroll+20,155,600,0,4);
        int bodyHeight=GameCanvas.segmentHeights[0]+10;
        GameWorld.setClipRect(GameCanvas.screenGraphics,0,0,176,208);
        // Releasing a key in mask 0x10000 closes the page: inside a level gameMode 6 with
        // frameTimer -2, otherwise menu mode 5.
        if(GameCanvas.heldKeys!=0 || GameCanvas.releasedKeys!=0)
        {
            if((GameCanvas.releasedKeys&0x10000)!=0)
            {
                if(GameWorld.tileSet!=null)
                {
                    GameWorld.frameTimer=-2;
                    GameCanvas.gameMode=6;
                } else
                {
                    GameCanvas.gameMode=5;
                }
            } else
            if((GameCanvas.pressedKeys&0x404)!=0)
            {
                // Keys in mask 0x404 scroll up 10 pixels while the text is taller than the window
                // and the target is above 0.
                if(bodyHeight+30>100 && GameWorld.helpScrollTarget>0)
                    GameWorld.helpScrollTarget-=10;
            } else
            if((GameCanvas.pressedKeys&0x900)!=0 && GameWorld.helpScroll+bodyHeight+30>100 && GameWorld.helpScrollTarget<bodyHeight)
            {
                // Keys in mask 0x900 scroll down 5 pixels until the target reaches the body
                // height.
                GameWorld.helpScrollTarget+=5;
            }
        }
        // The page also creeps down one pixel every second frame while more text remains.
        if(GameWorld.helpScroll+bodyHeight+30>100 && GameWorld.frameTimer%2==0 && GameWorld.helpScrollTarget<bodyHeight)
            GameWorld.helpScrollTarget++;
        // Arrows appear when more than 30 pixels are scrolled off the top, or when more than 54
        // pixels of body remain below.
        if(GameWorld.helpScroll>30)
            GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics,0,161,panelTop+8,0,0,0);
        if(bodyHeight-GameWorld.helpScroll>54)
            GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics,2,161,panelTop+100-17,0,0,0);
        GameWorld.frameTimer++;
    }

    /**
     * Centres frame 0 of the splash logo when one is loaded; a frame 100 pixels wide lands at x
     * (176-100)>>1 = 38.
     */
    private static void drawCenteredSprite()
    {
        if(GameWorld.splashLogo!=null)
        {
            int spriteWidth=GameWorld.splashLogo.getWidth(0);
            int spriteHeight=GameWorld.splashLogo.getHeight(0);
            GameWorld.splashLogo.drawFrame(GameCanvas.screenGraphics,0,176-spriteWidth>>1,208-spriteHeight>>1,0,0,0);
        }
    }

    /**
     * Loads the logo and a sound file when splashFrame is 0, redraws the logo every call, and once
     * splashFrame passes 10 reads the saved record and resets bootStep so the next loadStage call
     * runs its step 1, with gameMode 0.
     */
    static void updateSplash()
    {
        if(GameWorld.splashFrame==0)
        {
            GameCanvas.openDataFile("/dd12");
            GameWorld.splashLogo=new Sprite();
            GameWorld.splashLogo.load(GameCanvas.readEntry(0),0);
            GameWorld.splashLogo.buildModuleImages(0,0,-1,-1);
            GameWorld.splashLogo.sourceData=null;
            GameCanvas.closeDataFile();
            GameCanvas.loadSoundFile("dd8");
        }
        GameWorld.splashFrame++;
        GameWorld.fillRectangle(GameCanvas.screenGraphics,0,0,0,176,208);
        drawCenteredSprite();
        if(GameWorld.splashFrame>10)
        {
            GameCanvas.saveOrLoadRecord(false);
            GameWorld.bootStep=0;
            GameCanvas.gameMode=0;
        }
    }

    /**
     * In gameMode 5 the screen is cleared and menu ids 1, 2, 5 and 12 use the main-menu layout,
     * others the list layout; gameMode 6 draws the list menu over the existing screen. Once
     * cheatProgress equals the cheat sequence length in mode 6, a text listing of the ten flags
     * replaces it.
     */
    static void drawMenuScreen()
    {
        GameWorld.frameTimer++;
        if(GameCanvas.gameMode==5)
        {
            GameWorld.fillRectangle(GameCanvas.screenGraphics,0,0,0,176,208);
            if(GameCanvas.currentMenuId!=2 && GameCanvas.currentMenuId!=5 && GameCanvas.currentMenuId!=1 && GameCanvas.currentMenuId!=12)
                GameCanvas.drawListMenu(GameWorld.fontSprites[0],GameCanvas.screenGraphics);
            else
                GameCanvas.drawMainMenu(GameWorld.fontSprites[0],GameCanvas.screenGraphics);
        }
        if(GameCanvas.gameMode==6)
            GameCanvas.drawListMenu(GameWorld.fontSprites[0],GameCanvas.screenGraphics);
        GameWorld.setClipRect(GameCanvas.screenGraphics,0,0,176,208);
        // cheat overview once the key sequence has been entered
        if(GameCanvas.gameMode==6 && GameWorld.cheatProgress==GameWorld.cheatSequence.length)
        {
            GameCanvas.screenGraphics.setColor(0);
            GameCanvas.screenGraphics.fillRect(0,0,176,208);
            GameCanvas.screenGraphics.setColor(0xffffff);
            GameCanvas.screenGraphics.drawString((new StringBuffer("0- INSTANT WIN ")).append(GameWorld.cheatFlags[0]).toString(),5,10,0);
            GameCanvas.screenGraphics.drawString((new StringBuffer("1- GOD MODE ")).append(GameWorld.cheatFlags[1]).toString(),5,25,0);
            GameCanvas.screenGraphics.drawString((new StringBuffer("2- SHOWQUESTS ")).append(GameWorld.cheatFlags[2]).toString(),5,40,0);
            GameCanvas.screenGraphics.drawString((new StringBuffer("3- CLEARFOG ")).append(GameWorld.cheatFlags[3]).toString(),5,55,0);
            GameCanvas.screenGraphics.drawString((new StringBuffer("4- MILLIONARY ")).append(GameWorld.cheatFlags[4]).toString(),5,70,0);
            GameCanvas.screenGraphics.drawString((new StringBuffer("5- QUICKCREATION ")).append(GameWorld.cheatFlags[5]).toString(),5,85,0);
            GameCanvas.screenGraphics.drawString((new StringBuffer("6- TECHSUNLOCKED ")).append(GameWorld.cheatFlags[6]).toString(),5,100,0);
            GameCanvas.screenGraphics.drawString((new StringBuffer("7- NOT YET ")).append(GameWorld.cheatFlags[7]).toString(),5,115,0);
            GameCanvas.screenGraphics.drawString((new StringBuffer("8- UNLOCK LEVELS ")).append(GameWorld.cheatFlags[8]).toString(),5,130,0);
            GameCanvas.screenGraphics.drawString((new StringBuffer("9- DEBUG MODE ")).append(GameWorld.cheatFlags[9]).toString(),5,145,0);
        }
    }

    /**
     * Ticks every active skill effect row once. Columns as used here: 0 skill id (negative means
     * free), 1 duration, 2 age, 3 a unit index whose side counts as the caster's, 4 the target as
     * a unit index or entity code depending on the skill. Rows act on ages 0, 10, 20 and so on,
     * and reach removeEffect once age reaches duration: a duration of 25 acts at 0, 10 and 20 and
     * is removed at 25.
     */
    static void updateSkillEffects()
    {
        for(int i=0;i<GameWorld.skillEffects.length;i++)
        {
            if(GameWorld.skillEffects[i][0]>=0)
            {
                if(GameWorld.skillEffects[i][2]%10==0)
                {
                    // A skill with column 2 set to 1 casts skill 18 on the unit in column 3 on its
                    // first tick, passing the skill's column 3 value.
                    if(GameWorld.skills[GameWorld.skillEffects[i][0]][2]==1 && GameWorld.skillEffects[i][2]==0)
                        GameScreenPainter.castSkill(18,GameWorld.skills[GameWorld.skillEffects[i][0]][3],0,GameWorld.skillEffects[i][3]);
                    // Finds the two sides other than the side of the unit in column 3: side 0
                    // gives 1 and 2, side 1 gives 0 and 2, and any other side gives 0 and 1.
                    short side=GameWorld.units[GameWorld.skillEffects[i][3]][4];
                    int otherSideA;
                    int otherSideB;
                    if(side==0)
                    {
                        otherSideA=1;
                        otherSideB=2;
                    } else
                    if(side==1)
                    {
                        otherSideA=0;
                        otherSideB=2;
                    } else
                    {
                        otherSideA=0;
                        otherSideB=1;
                    }
                    // Skill 16 damages both other sides around the unit in column 4 on every tick,
                    // through findTargetTile mode 12 with value 73 and the skill's range in column
                    // 4; on the first tick effectTimer is set to the duration.
                    if(GameWorld.skillEffects[i][0]==16)
                    {
                        findTargetTile(GameWorld.units[GameWorld.skillEffects[i][4]][1],GameWorld.units[GameWorld.skillEffects[i][4]][2],GameWorld.skills[GameWorld.skillEffects[i][0]][4],12,73,0,otherSideA);
                        findTargetTile(GameWorld.units[GameWorld.skillEffects[i][4]][1],GameWorld.units[GameWorld.skillEffects[i][4]][2],GameWorld.skills[GameWorld.skillEffects[i][0]][4],12,73,0,otherSideB);
                        if(GameWorld.skillEffects[i][2]==0)
                            GameWorld.effectTimer=GameWorld.skillEffects[i][1];
                    }
                    // Skill 3 acts only on its first tick, around the entity coded in column 4,
                    // with value 74; it sets effectTimer to 4 and plays effect 14 on that tile.
                    if(GameWorld.skillEffects[i][2]==0 && GameWorld.skillEffects[i][0]==3)
                    {
                        findTargetTile(getEntityTileX(GameWorld.skillEffects[i][4]),getEntityTileY(GameWorld.skillEffects[i][4]),GameWorld.skills[GameWorld.skillEffects[i][0]][4],12,74,0,otherSideA);
                        findTargetTile(getEntityTileX(GameWorld.skillEffects[i][4]),getEntityTileY(GameWorld.skillEffects[i][4]),GameWorld.skills[GameWorld.skillEffects[i][0]][4],12,74,0,otherSideB);
                        GameWorld.effectTimer=4;
                        GameWorld.addEffect(2,14,getEntityTileX(GameWorld.skillEffects[i][4])*24,getEntityTileY(GameWorld.skillEffects[i][4])*24,5,1);
                    }
                    // Skill column 5 picks the behaviour: 0 and 2 call applyEffect once at age 0,
                    // 1 changes health on every tick according to the target kind in skill column
                    // 1.
                    switch(GameWorld.skills[GameWorld.skillEffects[i][0]][5])
                    {
                    case 0:
                    case 2:
                        if(GameWorld.skillEffects[i][2]==0)
                            GameScreenPainter.applyEffect(i);
                        break;

                    case 1:
                        switch(GameWorld.skills[GameWorld.skillEffects[i][0]][1])
                        {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        {
                            short target=GameWorld.skillEffects[i][4];
                            int damageToUnits;
                            // The amount depends on skill column 8: 0 takes column 7 as it is, 1 a
                            // percentage of the target type's maximum health, 2 a percentage of
                            // its current health; 20 percent of 300 gives 60.
                            if(GameWorld.skills[GameWorld.skillEffects[i][0]][8]==0)
                                damageToUnits=GameWorld.skills[GameWorld.skillEffects[i][0]][7];
                            else
                            if(GameWorld.skills[GameWorld.skillEffects[i][0]][8]==1)
                                damageToUnits=GameWorld.skills[GameWorld.skillEffects[i][0]][7]*GameWorld.unitTypes[GameWorld.units[target][3]][1]/100;
                            else
                                damageToUnits=GameWorld.skills[GameWorld.skillEffects[i][0]][7]*GameWorld.units[target][5]/100;
                            // Range 0 changes only the target's own tile, using the computed
                            // amount.
                            if(GameWorld.skills[GameWorld.skillEffects[i][0]][4]==0)
                            {
                                GameScreenPainter.adjustHealthAt(GameWorld.units[target][1],GameWorld.units[target][2],damageToUnits);
                                break;
                            }
                            // For an area only the sign of the computed amount matters: positive
                            // affects the caster's side, otherwise side 4, meaning every side; the
                            // skill's raw column 7 value is passed on.
                            if(damageToUnits>0)
                                findTargetTile(GameWorld.units[target][1],GameWorld.units[target][2],GameWorld.skills[GameWorld.skillEffects[i][0]][4],11,GameWorld.skills[GameWorld.skillEffects[i][0]][7],0,GameWorld.units[GameWorld.skillEffects[i][3]][4]);
                            else
                                findTargetTile(GameWorld.units[target][1],GameWorld.units[target][2],GameWorld.skills[GameWorld.skillEffects[i][0]][4],11,GameWorld.skills[GameWorld.skillEffects[i][0]][7],0,4);
                            break;
                        }

                        // Kind 4 reads columns 4 and 5 of the effect row as tile coordinates and
                        // affects every side.
                        case 4:
                            findTargetTile(GameWorld.skillEffects[i][4],GameWorld.skillEffects[i][5],GameWorld.skills[GameWorld.skillEffects[i][0]][4],11,GameWorld.skills[GameWorld.skillEffects[i][0]][7],0,4);
                            break;

                        default:
                            break;
                        }
                        break;

                    default:
                        break;
                    }
                }
                // Removal happens on the tick whose age reaches the duration; the age still
                // advances afterwards.
                if(GameWorld.skillEffects[i][2]>=GameWorld.skillEffects[i][1])
                    GameScreenPainter.removeEffect(i);
                GameWorld.skillEffects[i][2]++;
            }
        }

    }

    /**
     * Parses a level's records into GameWorld tables in two passes. A record is one byte giving
     * its length in 16-bit words, then that many little-endian words; the low byte of the first
     * word is peeked as the type but is also stored as column 0, so unit rows start with 3, props
     * with 4 and buildings with 5, which later code reads as the live marker. The first pass
     * counts records and finds the widest per type to size the arrays; the second copies the
     * words.
     */
    private static void parseMapData(byte[] data)
    {
        int propCount=0;
        int decorationCount=0;
        int unitIndex=0;
        int roadCount=0;
        int slotIndex=0;
        int markerIndex=0;
        int effectCount=0;
        int triggerCount=0;
        int spawnCount=0;
        int questCount=0;
        int propWidth=1;
        int decorationWidth=1;
        int unitWidth=1;
        int slotWidth=1;
        int type6Width=1;
        int roadWidth=1;
        int markerWidth=7;
        int effectWidth=1;
        int triggerWidth=1;
        int spawnWidth=1;
        int questWidth=1;
        int pos=0;
        int recordCount=0;
        // first pass: count records and their widths per type
        while(pos<data.length)
        {
            // Bytes 3, 4, 0, 10, 0, 20, 0 form one record of length 3 and type 4 holding words 4,
            // 10 and 20; the next record begins 1 + 3*2 = 7 bytes later.
            int length=data[pos++]&0xff;
            switch(data[pos]&0xff)
            {
            case 3:
                if(length>unitWidth)
                    unitWidth=length;
                break;

            case 4:
                propCount++;
                if(length>propWidth)
                    propWidth=length;
                break;

            case 5:
                if(length>slotWidth)
                    slotWidth=length;
                break;

            case 6:
                if(length>type6Width)
                    type6Width=length;
                break;

            case 7:
                roadCount++;
                if(length>roadWidth)
                    roadWidth=length;
                break;

            case 9:
                triggerCount++;
                if(length>triggerWidth)
                    triggerWidth=length;
                break;

            case 10:
                decorationCount++;
                if(length>decorationWidth)
                    decorationWidth=length;
                break;

            case 11:
                if(length>markerWidth)
                    markerWidth=length;
                break;

            case 12:
                effectCount++;
                if(length>effectWidth)
                    effectWidth=length;
                break;

            case 13:
                questCount++;
                if(length>questWidth)
                    questWidth=length;
                break;

            case 15:
                spawnCount++;
                if(length>spawnWidth)
                    spawnWidth=length;
                break;

            default:
                break;
            }
            pos+=length*2;
            recordCount++;
        }

        pos=0;
        // Unit storage is fixed at 100 rows, 7 columns wider than the widest unit record; the -1
        // markers written below into columns 25, 27 and 29 need rows at least 30 wide.
        GameWorld.units=new short[100][unitWidth+7];
        // Ten spare prop rows and a fixed 70 building slots leave room beyond the level's own
        // records; runTrigger action 5 places buildings into free slots later.
        GameWorld.levelProps=new short[propCount+10][propWidth+1];
        GameWorld.triggers=new short[triggerCount][triggerWidth];
        GameWorld.spawns=new short[spawnCount][spawnWidth+1];
        GameWorld.decorations=new short[decorationCount][decorationWidth];
        GameWorld.buildingSlots=new short[70][slotWidth+12];
        GameWorld.roadRecords=new short[roadCount][roadWidth+1];
        // Type 11 records are stored here, up to 20 rows of 9 columns.
        GameWorld.levelPickups=new short[20][9];
        GameWorld.levelConditions=new short[effectCount][effectWidth];
        GameWorld.levelObjectives=new short[questCount][questWidth+2];
        GameWorld.researched=new int[20];
        int effectIndex=0;
        int propIndex=0;
        int decorationIndex=0;
        int triggerIndex=0;
        int spawnIndex=0;
        int roadIndex=0;
        int questIndex=0;
        // Columns 25, 27 and 29 hold skill-effect row indices for a unit; -1 means none, which
        // drawUnit checks.
        for(int clearedUnit=0;clearedUnit<GameWorld.units.length;clearedUnit++)
        {
            GameWorld.units[clearedUnit][25]=-1;
            GameWorld.units[clearedUnit][27]=-1;
            GameWorld.units[clearedUnit][29]=-1;
        }

        // second pass: read the records
        for(int recordNumber=0;recordNumber<recordCount;recordNumber++)
        {
            int length=data[pos++]&0xff;
            switch(data[pos]&0xff)
            {
            case 3:
                for(int n=0;n<length;n++)
                    GameWorld.units[unitIndex][n]=(short)((data[pos++]&0xff)+((data[pos++]&0xff)<<8));

                // Positions arrive in pixels and are kept as tiles: 130 pixels becomes tile 5.
                GameWorld.units[unitIndex][1]/=24;
                GameWorld.units[unitIndex][2]/=24;
                // A health of 0 or less is replaced by the unit type's maximum in type column 1.
                if(GameWorld.units[unitIndex][5]<=0)
                    GameWorld.units[unitIndex][5]=GameWorld.unitTypes[GameWorld.units[unitIndex][3]][1];
                // Column 14 links a unit to a hero row: the hero row records the unit index in
                // column 0 and the unit's side in column 11.
                if(GameWorld.units[unitIndex][14]>=0)
                {
                    GameWorld.heroes[GameWorld.units[unitIndex][14]][0]=unitIndex;
                    GameWorld.heroes[GameWorld.units[unitIndex][14]][11]=GameWorld.units[unitIndex][4];
                }
                unitIndex++;
                break;

            case 4:
                for(int n=0;n<length;n++)
                    GameWorld.levelProps[propIndex][n]=(short)((data[pos++]&0xff)+((data[pos++]&0xff)<<8));

                GameWorld.levelProps[propIndex][1]/=24;
                GameWorld.levelProps[propIndex][2]/=24;
                // A positive column 8 is copied into column 11, which getEntityHealth reads as the
                // prop's health.
                if(GameWorld.levelProps[propIndex][8]>0)
                    GameWorld.levelProps[propIndex][11]=GameWorld.levelProps[propIndex][8];
                // Marks the prop's sheet so loadLevel step 8 loads it.
                GameWorld.propSheetsUsed[GameWorld.levelProps[propIndex][3]]=true;
                propIndex++;
                break;

            case 5:
            {
                for(int n=0;n<length;n++)
                    GameWorld.buildingSlots[slotIndex][n]=(short)((data[pos++]&0xff)+((data[pos++]&0xff)<<8));

                // The three columns after the record are zeroed and columns 11 to 18 set to -1;
                // rows are 12 wider than the widest record so these writes fit.
                GameWorld.buildingSlots[slotIndex][length]=0;
                GameWorld.buildingSlots[slotIndex][length+1]=0;
                GameWorld.buildingSlots[slotIndex][length+2]=0;
                for(int n=0;n<8;n++)
                    GameWorld.buildingSlots[slotIndex][11+n]=-1;

                GameWorld.buildingSlots[slotIndex][1]/=24;
                GameWorld.buildingSlots[slotIndex][2]/=24;
                if(GameWorld.buildingSlots[slotIndex][5]<=0)
                    GameWorld.buildingSlots[slotIndex][5]=GameWorld.unitTypes[GameWorld.buildingSlots[slotIndex][3]][1];
                // Type 0 buildings get column 8 set to 1000 for side 0 and -1000 for side 1;
                // drawWorld turns that value into frame offsets.
                switch(GameWorld.buildingSlots[slotIndex][3])
                {
                case 0:
                    if(GameWorld.buildingSlots[slotIndex][4]==0)
                        GameWorld.buildingSlots[slotIndex][8]=1000;
                    else
                    if(GameWorld.buildingSlots[slotIndex][4]==1)
                        GameWorld.buildingSlots[slotIndex][8]=-1000;
                    break;

                default:
                    break;
                }
                // The building's sheet comes from its type's column 20 and is marked for loading
                // in loadLevel step 14 or 15.
                short sheet=GameWorld.unitTypes[GameWorld.buildingSlots[slotIndex][3]][20];
                GameWorld.buildingSheetsUsed[sheet]=1;
                slotIndex++;
                break;
            }

            case 7:
                for(int n=0;n<length;n++)
                {
                    GameWorld.roadRecords[roadIndex][n]=(short)((data[pos++]&0xff)+((data[pos++]&0xff)<<8));
                    // Coordinate pairs at columns 11/12, 15/16, 19/20, 23/24 and 27/28 holding -2
                    // are replaced by the record's centre tile, computed while columns 1 and 2 are
                    // still in pixels: x 240 with width 4 gives 240/24 + 4/2 = 12.
                    switch(n)
                    {
                    case 11:
                    case 15:
                    case 19:
                    case 23:
                    case 27:
                        if(GameWorld.roadRecords[roadIndex][n]==-2)
                            GameWorld.roadRecords[roadIndex][n]=(short)(GameWorld.roadRecords[roadIndex][1]/24+GameWorld.roadRecords[roadIndex][3]/2);
                        break;

                    case 12:
                    case 16:
                    case 20:
                    case 24:
                    case 28:
                        if(GameWorld.roadRecords[roadIndex][n]==-2)
                            GameWorld.roadRecords[roadIndex][n]=(short)(GameWorld.roadRecords[roadIndex][2]/24+GameWorld.roadRecords[roadIndex][4]/2);
                        break;

                    default:
                        break;
                    }
                }

                GameWorld.roadRecords[roadIndex][1]/=24;
                GameWorld.roadRecords[roadIndex][2]/=24;
                roadIndex++;
                break;

            // The type 8 record carries level settings by word position rather than as a table
            // row.
            case 8:
                for(int n=0;n<length;n++)
                {
                    short value=(short)((data[pos++]&0xff)+((data[pos++]&0xff)<<8));
                    switch(n)
                    {
                    case 4:
                        GameWorld.gold=value;
                        break;

                    case 5:
                        // The camera is stored as its top-left corner, so a centre at x 400 gives
                        // cameraX 312.
                        GameWorld.cameraX=value-88;
                        break;

                    case 6:
                        GameWorld.cameraY=value-104;
                        break;

                    case 7:
                        GameWorld.targetIndex=value;
                        break;

                    case 16:
                        GameWorld.tilePalette=value;
                        break;

                    default:
                        break;
                    }
                    // Words 8 to 15 set stageFlags 0 to 7 to 0 when the word is 0 and to -1
                    // otherwise; a 0 in words 11, 12 or 15 also marks building sheet playerSide+3.
                    if(n>=8 && n<16)
                    {
                        if(value==0)
                        {
                            GameWorld.stageFlags[n-8]=0;
                            if(n==11 || n==12 || n==15)
                                GameWorld.buildingSheetsUsed[GameWorld.playerSide+3]=1;
                        } else
                        {
                            GameWorld.stageFlags[n-8]=-1;
                        }
                    }
                    // Words 17 to 26 give levels for heroes 0 to 9 that already have a linked
                    // unit, so unit records must come before this record. Health grows by the
                    // hero's stat column 7 times the level: stat 12 at level 3 adds 36.
                    if(n>=17 && n<27 && GameWorld.heroes[n-17][0]>=0)
                    {
                        GameWorld.heroes[n-17][10]=GameWorld.levelExperience.length-1;
                        GameScreenPainter.setHeroLevel(n-17,value);
                        GameWorld.units[GameWorld.heroes[n-17][0]][5]+=GameWorld.heroStats[n-17][7]*value;
                    }
                    // Words 27 to 31 fill hero column 10 for the player side's five heroes.
                    if(n>=27 && n<32)
                        GameWorld.heroes[n-27+5*GameWorld.playerSide][10]=value;
                }

                break;

            case 9:
                for(int n=0;n<length;n++)
                    GameWorld.triggers[triggerIndex][n]=(short)((data[pos++]&0xff)+((data[pos++]&0xff)<<8));

                triggerIndex++;
                break;

            case 10:
                for(int n=0;n<length;n++)
                    GameWorld.decorations[decorationIndex][n]=(short)((data[pos++]&0xff)+((data[pos++]&0xff)<<8));

                GameWorld.decorationSheetsUsed[GameWorld.decorations[decorationIndex][4]]=true;
                decorationIndex++;
                break;

            case 11:
                for(int n=0;n<length;n++)
                    GameWorld.levelPickups[markerIndex][n]=(short)((data[pos++]&0xff)+((data[pos++]&0xff)<<8));

                GameWorld.levelPickups[markerIndex][1]/=24;
                GameWorld.levelPickups[markerIndex][2]/=24;
                markerIndex++;
                break;

            case 12:
                for(int n=0;n<length;n++)
                    GameWorld.levelConditions[effectIndex][n]=(short)((data[pos++]&0xff)+((data[pos++]&0xff)<<8));

                GameWorld.levelConditions[effectIndex][1]/=24;
                GameWorld.levelConditions[effectIndex][2]/=24;
                effectIndex++;
                break;

            case 13:
                for(int n=0;n<length;n++)
                    GameWorld.levelObjectives[questIndex][n]=(short)((data[pos++]&0xff)+((data[pos++]&0xff)<<8));

                GameWorld.levelObjectives[questIndex][1]/=24;
                GameWorld.levelObjectives[questIndex][2]/=24;
                questIndex++;
                break;

            case 15:
                for(int n=0;n<length;n++)
                    GameWorld.spawns[spawnIndex][n]=(short)((data[pos++]&0xff)+((data[pos++]&0xff)<<8));

                GameWorld.spawns[spawnIndex][1]/=24;
                GameWorld.spawns[spawnIndex][2]/=24;
                spawnIndex++;
                break;

            case 18:
                for(int n=0;n<length;n++)
                {
                    // Words 3 to 22 fill researched[0] to [19]; every other word is skipped two
                    // bytes at a time.
                    if(n>2 && n<23)
                        GameWorld.researched[n-3]=(short)((data[pos++]&0xff)+((data[pos++]&0xff)<<8));
                    else
                        pos+=2;
                }

                break;

            default:
                break;
            }
        }

    }

    /**
     * Reads the rule records in ruleData, with the same length-prefixed format and two passes as
     * parseMapData, into unitTypes (type 2), skills (14), heroStats (16) and upgradeTypes (17).
     * The first three words of each record are not stored, so a record of length 10 yields 7
     * columns and column 0 of a table row is the record's fourth word.
     */
    private static void parseRuleTables()
    {
        int unitTypeCount=0;
        int skillCount=0;
        int heroStatCount=0;
        int itemTypeCount=0;
        int itemTypeWidth=1;
        int unitTypeWidth=1;
        int skillWidth=1;
        int heroStatWidth=1;
        int recordCount=0;
        int readOffset=0;
        while(readOffset<GameWorld.ruleData.length)
        {
            int length=GameWorld.ruleData[readOffset++]&0xff;
            switch(GameWorld.ruleData[readOffset]&0xff)
            {
            case 2:
                unitTypeCount++;
                if(length>unitTypeWidth)
                    unitTypeWidth=length;
                break;

            case 14:
                skillCount++;
                if(length>skillWidth)
                    skillWidth=length;
                break;

            case 16:
                heroStatCount++;
                if(length>heroStatWidth)
                    heroStatWidth=length;
                break;

            case 17:
                itemTypeCount++;
                if(length>itemTypeWidth)
                    itemTypeWidth=length;
                break;

            default:
                break;
            }
            readOffset+=length*2;
            recordCount++;
        }

        readOffset=0;
        GameWorld.unitTypes=new short[unitTypeCount][unitTypeWidth-3];
        GameWorld.skills=new short[skillCount][skillWidth-3];
        GameWorld.heroStats=new short[heroStatCount][heroStatWidth-3];
        GameWorld.upgradeTypes=new short[itemTypeCount][itemTypeWidth-3];
        int unitTypeIndex=0;
        int skillIndex=0;
        int heroStatIndex=0;
        int itemTypeIndex=0;
        for(int ruleRecordNumber=0;ruleRecordNumber<recordCount;ruleRecordNumber++)
        {
            int length=GameWorld.ruleData[readOffset++]&0xff;
            switch(GameWorld.ruleData[readOffset]&0xff)
            {
            case 2:
                // Skips the three leading words, 6 bytes, that the tables do not keep.
                readOffset+=6;
                for(int n=0;n<length-3;n++)
                    GameWorld.unitTypes[unitTypeIndex][n]=(short)((GameWorld.ruleData[readOffset++]&0xff)+((GameWorld.ruleData[readOffset++]&0xff)<<8));

                unitTypeIndex++;
                break;

            case 14:
                readOffset+=6;
                for(int n=0;n<length-3;n++)
                    GameWorld.skills[skillIndex][n]=(short)((GameWorld.ruleData[readOffset++]&0xff)+((GameWorld.ruleData[readOffset++]&0xff)<<8));

                skillIndex++;
                break;

            case 16:
                readOffset+=6;
                for(int n=0;n<length-3;n++)
                    GameWorld.heroStats[heroStatIndex][n]=(short)((GameWorld.ruleData[readOffset++]&0xff)+((GameWorld.ruleData[readOffset++]&0xff)<<8));

                heroStatIndex++;
                break;

            case 17:
                readOffset+=6;
                for(int n=0;n<length-3;n++)
                    GameWorld.upgradeTypes[itemTypeIndex][n]=(short)((GameWorld.ruleData[readOffset++]&0xff)+((GameWorld.ruleData[readOffset++]&0xff)<<8));

                itemTypeIndex++;
                break;

            default:
                break;
            }
        }

    }

    /**
     * Creates the path finder over the occupancy grid for 100 units and clears the path and
     * columns 17 and 18 of every live unit; buildOccupancy fills the grid first, as loadLevel step
     * 20 does.
     */
    private static void initUnits()
    {
        GameWorld.pathFinder=new PathFinder();
        GameWorld.pathFinder.init(GameWorld.occupancy,100,GameWorld.mapWidth,GameWorld.mapHeight);
        for(int i=0;i<100;i++)
            if(GameWorld.units[i]!=null && GameWorld.units[i][0]>0)
            {
                PathFinder.clearPath(i);
                GameWorld.units[i][17]=-1;
                GameWorld.units[i][18]=-1;
            }

    }

    /**
     * Searches tiles around (x, y) up to range rings away. Modes below 10 stop at the first match
     * and store it in foundTileX and foundTileY, which stay -1 when nothing matches: 0 finds an
     * empty tile, 2 a tile whose occupancy equals val, 1 an entity whose owner differs from val
     * and is below 3. Modes 10 to 13 act on every match: 10 reveals tiles with an odd fog value,
     * 11 adjusts health of units of side, 12 deals damage and 13 applies an attack to units and
     * buildings of side and to any prop. Side 4 means any side.
     */
    static void findTargetTile(int x,int y,int range,int searchMode,int val,int minDistance,int side)
    {
        // profileCounters record the number of searches and the total range requested.
        GameWorld.profileCounters[0]++;
        GameWorld.profileCounters[1]+=range;
        GameWorld.foundTileX=-1;
        GameWorld.foundTileY=-1;
        // The search normally keeps two tiles away from the map edge; a start inside that border
        // band limits it to the band instead. Only the first matching case applies, checked as low
        // x, high x, low y, high y, so x 1 searches columns 0 and 1 only.
        int maxX=GameWorld.mapWidth-2;
        int minX=2;
        int maxY=GameWorld.mapHeight-2;
        int minY=2;
        if(x<2)
        {
            maxX=2;
            minX=0;
        } else
        if(x>=GameWorld.mapWidth-2)
        {
            maxX=GameWorld.mapWidth;
            minX=GameWorld.mapWidth-2;
        } else
        if(y<2)
        {
            maxY=2;
            minY=0;
        } else
        if(y>=GameWorld.mapHeight-2)
        {
            maxY=GameWorld.mapHeight;
            minY=GameWorld.mapHeight-2;
        }
        // Mode 0 always looks for tiles holding 0.
        if(searchMode==0)
            val=0;
        int spread=0;
        // spread widens the outer rings: a cell on ring r is kept only if its offset along the row
        // is within range - r + spread. With range 5 and spread 2, ring 5 keeps offsets -2 to 2
        // and rings 1 to 3 are full; ranges above 9 set spread to range, so every ring is full.
        switch(range)
        {
        case 0:
            spread=0;
            break;

        case 1:
        case 2:
        case 3:
        case 4:
            spread=1;
            break;

        case 5:
        case 6:
            spread=2;
            break;

        case 7:
            spread=3;
            break;

        case 8:
        case 9:
            spread=4;
            break;

        default:
            break;
        }
        if(range>9)
            spread=range;
        // The start tile is tested first, using the entity-code ranges throughout: 13000 and up
        // are units, 11000 to 11999 building slots, 12000 to 12999 props.
        boolean tileMatches=false;
        switch(searchMode)
        {
        case 0:
        case 2:
            tileMatches=GameWorld.occupancy[x][y]==val;
            break;

        case 1:
            tileMatches=GameWorld.occupancy[x][y]>=13000 && GameWorld.units[GameWorld.occupancy[x][y]-13000][4]!=val && GameWorld.units[GameWorld.occupancy[x][y]-13000][4]<3 || GameWorld.occupancy[x][y]>=11000 && GameWorld.occupancy[x][y]<12000 && GameWorld.buildingSlots[GameWorld.occupancy[x][y]-11000][4]!=val && GameWorld.buildingSlots[GameWorld.occupancy[x][y]-11000][4]<3 && GameWorld.buildingSlots[GameWorld.occupancy[x][y]-11000][3]!=0 || GameWorld.occupancy[x][y]>=12000 && GameWorld.occupancy[x][y]<13000 && GameWorld.levelProps[GameWorld.occupancy[x][y]-12000][10]!=val && GameWorld.levelProps[GameWorld.occupancy[x][y]-12000][10]<3;
            break;

        case 10:
            tileMatches=GameWorld.fogGrid[x][y]%2==1;
            break;

        case 11:
            tileMatches=GameWorld.occupancy[x][y]>=13000 && (GameWorld.units[GameWorld.occupancy[x][y]-13000][4]==side || side==4);
            break;

        case 12:
        case 13:
            tileMatches=GameWorld.occupancy[x][y]>=13000 && (GameWorld.units[GameWorld.occupancy[x][y]-13000][4]==side || side==4) || GameWorld.occupancy[x][y]>=11000 && GameWorld.occupancy[x][y]<12000 && (GameWorld.buildingSlots[GameWorld.occupancy[x][y]-11000][4]==side || side==4) || GameWorld.occupancy[x][y]>=12000 && GameWorld.occupancy[x][y]<13000;
            break;

        default:
            break;
        }
        if(tileMatches)
        {
            if(searchMode<10)
            {
                // With a minimum distance the start tile cannot qualify and the rings are searched
                // instead.
                if(minDistance==0)
                {
                    GameWorld.foundTileX=(short)x;
                    GameWorld.foundTileY=(short)y;
                    return;
                }
                tileMatches=false;
            } else
            if(searchMode==10)
                GameScreenPainter.revealTiles(x,y);
            else
            if(searchMode==11)
                GameScreenPainter.adjustHealthAt(x,y,val);
            else
            if(searchMode==12)
                GameWorld.dealDamage(val,GameWorld.occupancy[x][y]);
            else
            if(searchMode==13)
                GameWorld.applyAttack(val,GameWorld.occupancy[x][y]);
        }
        // scan rings of growing distance around the start tile
        if(range>0)
        {
            // Each ring is visited as its top and bottom rows first, then its left and right
            // columns without the corners already checked.
            for(int ring=1;ring<=range;ring++)
            {
                for(int off=-ring;off<=ring;off++)
                {
                    // Cells past the spread limit or outside the allowed columns are skipped.
                    if(off<-range+ring-spread || off>range-ring+spread || x+off<minX || x+off>=maxX)
                        continue;
                    if(y-ring>=minY)
                    {
                        switch(searchMode)
                        {
                        case 0:
                        case 2:
                            tileMatches=y>=ring && GameWorld.occupancy[x+off][y-ring]==val;
                            break;

                        case 1:
                            tileMatches=y>=ring && (GameWorld.occupancy[x+off][y-ring]>=13000 && GameWorld.units[GameWorld.occupancy[x+off][y-ring]-13000][4]!=val && GameWorld.units[GameWorld.occupancy[x+off][y-ring]-13000][4]<3 || GameWorld.occupancy[x+off][y-ring]>=11000 && GameWorld.occupancy[x+off][y-ring]<12000 && GameWorld.buildingSlots[GameWorld.occupancy[x+off][y-ring]-11000][4]!=val && GameWorld.buildingSlots[GameWorld.occupancy[x+off][y-ring]-11000][4]<3 && GameWorld.buildingSlots[GameWorld.occupancy[x+off][y-ring]-11000][3]!=0 || GameWorld.occupancy[x+off][y-ring]>=12000 && GameWorld.occupancy[x+off][y-ring]<13000 && GameWorld.levelProps[GameWorld.occupancy[x+off][y-ring]-12000][10]!=val && GameWorld.levelProps[GameWorld.occupancy[x+off][y-ring]-12000][10]<3);
                            break;

                        case 10:
                            tileMatches=y>=ring && GameWorld.fogGrid[x+off][y-ring]%2==1;
                            break;

                        case 11:
                            tileMatches=GameWorld.occupancy[x+off][y-ring]>=13000 && (GameWorld.units[GameWorld.occupancy[x+off][y-ring]-13000][4]==side || side==4);
                            break;

                        case 12:
                        case 13:
                            tileMatches=GameWorld.occupancy[x+off][y-ring]>=13000 && (GameWorld.units[GameWorld.occupancy[x+off][y-ring]-13000][4]==side || side==4) || GameWorld.occupancy[x+off][y-ring]>=11000 && GameWorld.occupancy[x+off][y-ring]<12000 && (GameWorld.buildingSlots[GameWorld.occupancy[x+off][y-ring]-11000][4]==side || side==4) || GameWorld.occupancy[x+off][y-ring]>=12000 && GameWorld.occupancy[x+off][y-ring]<13000;
                            break;

                        default:
                            break;
                        }
                        if(tileMatches)
                        {
                            if(searchMode<10)
                            {
                                // A hit closer than minDistance by stepDistance is passed over and
                                // the search continues.
                                if(minDistance==0 || GameWorld.stepDistance(x,y,x+off,y-ring)>=minDistance)
                                {
                                    GameWorld.foundTileX=(short)(x+off);
                                    GameWorld.foundTileY=(short)(y-ring);
                                    return;
                                }
                                tileMatches=false;
                            } else
                            if(searchMode==10)
                                GameScreenPainter.revealTiles(x+off,y-ring);
                            else
                            if(searchMode==11)
                                GameScreenPainter.adjustHealthAt(x+off,y-ring,val);
                            else
                            if(searchMode==12)
                                GameWorld.dealDamage(val,GameWorld.occupancy[x+off][y-ring]);
                            else
                            if(searchMode==13)
                                GameWorld.applyAttack(val,GameWorld.occupancy[x+off][y-ring]);
                        }
                    }
                    // The bottom row is tested only while it lies above the lower bound.
                    if(y+ring<maxY)
                    {
                        switch(searchMode)
                        {
                        case 0:
                        case 2:
                            tileMatches=y<maxY-ring && GameWorld.occupancy[x+off][y+ring]==val;
                            break;

                        case 1:
                            tileMatches=y<maxY-ring && (GameWorld.occupancy[x+off][y+ring]>=13000 && GameWorld.units[GameWorld.occupancy[x+off][y+ring]-13000][4]!=val && GameWorld.units[GameWorld.occupancy[x+off][y+ring]-13000][4]<3 || GameWorld.occupancy[x+off][y+ring]>=11000 && GameWorld.occupancy[x+off][y+ring]<12000 && GameWorld.buildingSlots[GameWorld.occupancy[x+off][y+ring]-11000][4]!=val && GameWorld.buildingSlots[GameWorld.occupancy[x+off][y+ring]-11000][4]<3 && GameWorld.buildingSlots[GameWorld.occupancy[x+off][y+ring]-11000][3]!=0 || GameWorld.occupancy[x+off][y+ring]>=12000 && GameWorld.occupancy[x+off][y+ring]<13000 && GameWorld.levelProps[GameWorld.occupancy[x+off][y+ring]-12000][10]!=val && GameWorld.levelProps[GameWorld.occupancy[x+off][y+ring]-12000][10]<3);
                            break;

                        case 10:
                            tileMatches=y<maxY-ring && GameWorld.fogGrid[x+off][y+ring]%2==1;
                            break;

                        case 11:
                            tileMatches=GameWorld.occupancy[x+off][y+ring]>=13000 && (GameWorld.units[GameWorld.occupancy[x+off][y+ring]-13000][4]==side || side==4);
                            break;

                        case 12:
                        case 13:
                            tileMatches=GameWorld.occupancy[x+off][y+ring]>=13000 && (GameWorld.units[GameWorld.occupancy[x+off][y+ring]-13000][4]==side || side==4) || GameWorld.occupancy[x+off][y+ring]>=11000 && GameWorld.occupancy[x+off][y+ring]<12000 && (GameWorld.buildingSlots[GameWorld.occupancy[x+off][y+ring]-11000][4]==side || side==4) || GameWorld.occupancy[x+off][y+ring]>=12000 && GameWorld.occupancy[x+off][y+ring]<13000;
                            break;

                        default:
                            break;
                        }
                        if(tileMatches)
                        {
                            if(searchMode<10)
                            {
                                if(minDistance==0 || GameWorld.stepDistance(x,y,x+off,y+ring)>=minDistance)
                                {
                                    GameWorld.foundTileX=(short)(x+off);
                                    GameWorld.foundTileY=(short)(y+ring);
                                    return;
                                }
                                tileMatches=false;
                            } else
                            if(searchMode==10)
                                GameScreenPainter.revealTiles(x+off,y+ring);
                            else
                            if(searchMode==11)
                                GameScreenPainter.adjustHealthAt(x+off,y+ring,val);
                            else
                            if(searchMode==12)
                                GameWorld.dealDamage(val,GameWorld.occupancy[x+off][y+ring]);
                            else
                            if(searchMode==13)
                                GameWorld.applyAttack(val,GameWorld.occupancy[x+off][y+ring]);
                        }
                    }
                }

                // Side columns run from -ring+1 to ring-1 so the four corners are not visited
                // twice.
                for(int off=-ring+1;off<=ring-1;off++)
                {
                    if(off<-range+ring-spread || off>range-ring+spread || y+off<minY || y+off>=maxY)
                        continue;
                    // The left column is tested only while it lies inside the left bound.
                    if(x-ring>=minX)
                    {
                        switch(searchMode)
                        {
                        case 0:
                        case 2:
                            tileMatches=x>=ring && GameWorld.occupancy[x-ring][y+off]==val;
                            break;

                        case 1:
                            tileMatches=x>=ring && (GameWorld.occupancy[x-ring][y+off]>=13000 && GameWorld.units[GameWorld.occupancy[x-ring][y+off]-13000][4]!=val && GameWorld.units[GameWorld.occupancy[x-ring][y+off]-13000][4]<3 || GameWorld.occupancy[x-ring][y+off]>=11000 && GameWorld.occupancy[x-ring][y+off]<12000 && GameWorld.buildingSlots[GameWorld.occupancy[x-ring][y+off]-11000][4]!=val && GameWorld.buildingSlots[GameWorld.occupancy[x-ring][y+off]-11000][4]<3 && GameWorld.buildingSlots[GameWorld.occupancy[x-ring][y+off]-11000][3]!=0 || GameWorld.occupancy[x-ring][y+off]>=12000 && GameWorld.occupancy[x-ring][y+off]<13000 && GameWorld.levelProps[GameWorld.occupancy[x-ring][y+off]-12000][10]!=val && GameWorld.levelProps[GameWorld.occupancy[x-ring][y+off]-12000][10]<3);
                            break;

                        case 10:
                            tileMatches=x>=ring && GameWorld.fogGrid[x-ring][y+off]%2==1;
                            break;

                        case 11:
                            tileMatches=GameWorld.occupancy[x-ring][y+off]>=13000 && (GameWorld.units[GameWorld.occupancy[x-ring][y+off]-13000][4]==side || side==4);
                            break;

                        case 12:
                        case 13:
                            tileMatches=GameWorld.occupancy[x-ring][y+off]>=13000 && (GameWorld.units[GameWorld.occupancy[x-ring][y+off]-13000][4]==side || side==4) || GameWorld.occupancy[x-ring][y+off]>=11000 && GameWorld.occupancy[x-ring][y+off]<12000 && (GameWorld.buildingSlots[GameWorld.occupancy[x-ring][y+off]-11000][4]==side || side==4) || GameWorld.occupancy[x-ring][y+off]>=12000 && GameWorld.occupancy[x-ring][y+off]<13000;
                            break;

                        default:
                            break;
                        }
                        if(tileMatches)
                        {
                            if(searchMode<10)
                            {
                                if(minDistance==0 || GameWorld.stepDistance(x,y,x-ring,y+off)>=minDistance)
                                {
                                    GameWorld.foundTileX=(short)(x-ring);
                                    GameWorld.foundTileY=(short)(y+off);
                                    return;
                                }
                                tileMatches=false;
                            } else
                            if(searchMode==10)
                                GameScreenPainter.revealTiles(x-ring,y+off);
                            else
                            if(searchMode==11)
                                GameScreenPainter.adjustHealthAt(x-ring,y+off,val);
                            else
                            if(searchMode==12)
                                GameWorld.dealDamage(val,GameWorld.occupancy[x-ring][y+off]);
                            else
                            if(searchMode==13)
                                GameWorld.applyAttack(val,GameWorld.occupancy[x-ring][y+off]);
                        }
                    }
                    // The right column is tested only while it lies inside the right bound.
                    if(x+ring<maxX && y+off>=minY)
                    {
                        switch(searchMode)
                        {
                        case 0:
                        case 2:
                            tileMatches=x<maxX-ring && GameWorld.occupancy[x+ring][y+off]==val;
                            break;

                        case 1:
                            tileMatches=x+ring<maxX && (GameWorld.occupancy[x+ring][y+off]>=13000 && GameWorld.units[GameWorld.occupancy[x+ring][y+off]-13000][4]!=val && GameWorld.units[GameWorld.occupancy[x+ring][y+off]-13000][4]<3 || GameWorld.occupancy[x+ring][y+off]>=11000 && GameWorld.occupancy[x+ring][y+off]<12000 && GameWorld.buildingSlots[GameWorld.occupancy[x+ring][y+off]-11000][4]!=val && GameWorld.buildingSlots[GameWorld.occupancy[x+ring][y+off]-11000][4]<3 && GameWorld.buildingSlots[GameWorld.occupancy[x+ring][y+off]-11000][3]!=0 || GameWorld.occupancy[x+ring][y+off]>=12000 && GameWorld.occupancy[x+ring][y+off]<13000 && GameWorld.levelProps[GameWorld.occupancy[x+ring][y+off]-12000][10]!=val && GameWorld.levelProps[GameWorld.occupancy[x+ring][y+off]-12000][10]<3);
                            break;

                        case 10:
                            tileMatches=x<maxX-ring && GameWorld.fogGrid[x+ring][y+off]%2==1;
                            break;

                        case 11:
                            tileMatches=GameWorld.occupancy[x+ring][y+off]>=13000 && (GameWorld.units[GameWorld.occupancy[x+ring][y+off]-13000][4]==side || side==4);
                            break;

                        case 12:
                        case 13:
                            tileMatches=GameWorld.occupancy[x+ring][y+off]>=13000 && (GameWorld.units[GameWorld.occupancy[x+ring][y+off]-13000][4]==side || side==4) || GameWorld.occupancy[x+ring][y+off]>=11000 && GameWorld.occupancy[x+ring][y+off]<12000 && (GameWorld.buildingSlots[GameWorld.occupancy[x+ring][y+off]-11000][4]==side || side==4) || GameWorld.occupancy[x+ring][y+off]>=12000 && GameWorld.occupancy[x+ring][y+off]<13000;
                            break;

                        default:
                            break;
                        }
                        if(tileMatches)
                        {
                            if(searchMode<10)
                            {
                                if(minDistance==0 || GameWorld.stepDistance(x,y,x+ring,y+off)>=minDistance)
                                {
                                    GameWorld.foundTileX=(short)(x+ring);
                                    GameWorld.foundTileY=(short)(y+off);
                                    return;
                                }
                                tileMatches=false;
                            } else
                            if(searchMode==10)
                                GameScreenPainter.revealTiles(x+ring,y+off);
                            else
                            if(searchMode==11)
                                GameScreenPainter.adjustHealthAt(x+ring,y+off,val);
                            else
                            if(searchMode==12)
                                GameWorld.dealDamage(val,GameWorld.occupancy[x+ring][y+off]);
                            else
                            if(searchMode==13)
                                GameWorld.applyAttack(val,GameWorld.occupancy[x+ring][y+off]);
                        }
                    }
                }

            }

        }
    }

    /**
     * Builds the occupancy grid in layers, each overwriting the one before: the tile's own value,
     * then units, then props, then buildings. Tags of live units are counted into tagCounts along
     * the way.
     */
    private static void buildOccupancy()
    {
        GameWorld.tagCounts=new int[100];
        for(int i=0;i<GameWorld.mapHeight;i++)
        {
            for(int k=0;k<GameWorld.mapWidth;k++)
                if(GameWorld.tileMap[k][i]!=-1)
                {
                    // tileMap holds signed bytes; negative values are shifted by 256 to index
                    // tileOccupancy as unsigned, so -3 reads entry 253. A -1 cell becomes 0.
                    if(GameWorld.tileMap[k][i]>=0)
                        GameWorld.occupancy[k][i]=(short)GameWorld.tileOccupancy[GameWorld.tileMap[k][i]];
                    else
                        GameWorld.occupancy[k][i]=(short)GameWorld.tileOccupancy[GameWorld.tileMap[k][i]+256];
                } else
                {
                    GameWorld.occupancy[k][i]=0;
                }
        }

        for(int j=0;j<GameWorld.units.length;j++)
            if(GameWorld.units[j]!=null && GameWorld.units[j][0]>0)
            {
                // A live unit writes 13000 plus its index on its tile; column 15 is its tag,
                // counted when not negative.
                GameWorld.occupancy[GameWorld.units[j][1]][GameWorld.units[j][2]]=(short)(j+13000);
                if(GameWorld.units[j][15]>=0)
                    GameWorld.tagCounts[GameWorld.units[j][15]]++;
            }

        for(int propIndex=0;propIndex<GameWorld.levelProps.length;propIndex++)
        {
            // A prop fills a rectangle of column 6 by column 7 tiles from its position, with tiles
            // outside the map skipped.
            if(GameWorld.levelProps[propIndex][0]<=0)
                continue;
            for(int k=0;k<GameWorld.levelProps[propIndex][6];k++)
            {
                for(int rowOffset=0;rowOffset<GameWorld.levelProps[propIndex][7];rowOffset++)
                {
                    if(GameWorld.levelProps[propIndex][1]+k>=GameWorld.mapWidth || GameWorld.levelProps[propIndex][1]+k<0 || GameWorld.levelProps[propIndex][2]+rowOffset>=GameWorld.mapHeight || GameWorld.levelProps[propIndex][2]+rowOffset<0)
                        continue;
                    GameWorld.occupancy[GameWorld.levelProps[propIndex][1]+k][GameWorld.levelProps[propIndex][2]+rowOffset]=(short)(propIndex+12000);
                }

            }

        }

        // Only slots whose column 0 is 5 are placed, each covering a 2 by 2 block.
        for(int slotNumber=0;slotNumber<GameWorld.buildingSlots.length;slotNumber++)
            if(GameWorld.buildingSlots[slotNumber]!=null && GameWorld.buildingSlots[slotNumber][0]==5)
            {
                GameWorld.occupancy[GameWorld.buildingSlots[slotNumber][1]][GameWorld.buildingSlots[slotNumber][2]]=(short)(slotNumber+11000);
                GameWorld.occupancy[GameWorld.buildingSlots[slotNumber][1]+1][GameWorld.buildingSlots[slotNumber][2]]=(short)(slotNumber+11000);
                GameWorld.occupancy[GameWorld.buildingSlots[slotNumber][1]][GameWorld.buildingSlots[slotNumber][2]+1]=(short)(slotNumber+11000);
                GameWorld.occupancy[GameWorld.buildingSlots[slotNumber][1]+1][GameWorld.buildingSlots[slotNumber][2]+1]=(short)(slotNumber+11000);
            }

    }

    /**
     * Arms every idle trigger (column 10 at -1) whose event id in column 4 equals eventId by
     * setting its counter to 0. Triggers already counting are not restarted, and eventId -1 arms
     * nothing.
     */
    static void activateTrigger(int eventId)
    {
        if(eventId==-1)
            return;
        for(int k=0;k<GameWorld.triggers.length;k++)
            if(GameWorld.triggers[k][4]==eventId && GameWorld.triggers[k][10]==-1)
                GameWorld.triggers[k][10]=0;

    }

    /**
     * Advances the counter of each armed trigger while playState is 0 and runs it once the counter
     * reaches its delay in column 9, then disarms it. A delay of 3 fires on the fourth tick after
     * arming and a delay of 0 on the first.
     */
    static void tickTriggers()
    {
        for(int i=0;i<GameWorld.triggers.length;i++)
            if(GameWorld.triggers[i][10]>=0)
            {
                if(GameWorld.triggers[i][9]<=GameWorld.triggers[i][10])
                {
                    runTrigger(i);
                    GameWorld.triggers[i][10]=-1;
                } else
                if(GameWorld.playState==0)
                    GameWorld.triggers[i][10]++;
            }

    }

    /**
     * Performs the action of one trigger row: column 3 picks the action, columns 5 to 8 are its
     * parameters, and columns 1 and 2 give a pixel position that becomes tile (tileX, tileY).
     */
    private static void runTrigger(int triggerRow)
    {
        short tileX=(short)(GameWorld.triggers[triggerRow][1]/24);
        short tileY=(short)(GameWorld.triggers[triggerRow][2]/24);
        switch(GameWorld.triggers[triggerRow][3])
        {
        // Action 0 sets the state of the first objective whose column 3 equals parameter 5. Unless
        // the new state is 3, the objective starts its icon animation and the game switches to
        // gameMode 8, the objectives screen, remembering the previous mode unless already in 8.
        case 0:
            for(int k=0;k<GameWorld.levelObjectives.length;k++)
            {
                if(GameWorld.levelObjectives[k][3]==GameWorld.triggers[triggerRow][5])
                {
                    GameWorld.levelObjectives[k][4]=GameWorld.triggers[triggerRow][6];
                    if(GameWorld.triggers[triggerRow][6]!=3)
                    {
                        if(GameWorld.triggers[triggerRow][6]==0 || GameWorld.triggers[triggerRow][6]==2 || GameWorld.triggers[triggerRow][6]==1)
                            GameWorld.levelObjectives[k][6]=1;
                        GameWorld.levelObjectives[k][7]=-1;
                        GameWorld.objectiveAnimating=1;
                        GameWorld.frameTimer=0;
                        GameScreenPainter.layoutQuestList();
                        if(GameCanvas.gameMode!=8)
                            GameWorld.objectivesReturnMode=GameCanvas.gameMode;
                        GameCanvas.gameMode=8;
                        GameWorld.questUpdated=true;
                    }
                    return;
                }
            }
            break;

        // Action 1 ends the level: parameter 5 of 0 means a win (levelWon 1) and any other value a
        // loss; updateLevelEnd takes over from step 0.
        case 1:
            GameWorld.levelEndStep=0;
            GameCanvas.gameMode=4;
            GameWorld.levelWon=GameWorld.triggers[triggerRow][5];
            if(GameWorld.levelWon==0)
                GameWorld.levelWon=1;
            else
                GameWorld.levelWon=0;
            break;

        // Action 2 spawns parameter 5 units of type parameter 7, side parameter 8 and tag
        // parameter 6 on empty tiles within 5 of the trigger tile, stopping at 40 spawned units in
        // total.
        case 2:
            for(int spawnNumber=0;spawnNumber<GameWorld.triggers[triggerRow][5];spawnNumber++)
            {
                int freeSlot=-1;
                // The scan runs downward and keeps overwriting, so it ends on the lowest free
                // slot.
                for(int unitSlot=GameWorld.units.length-1;unitSlot>=0;unitSlot--)
                    if(GameWorld.units[unitSlot]==null || GameWorld.units[unitSlot][0]==0)
                        freeSlot=unitSlot;

                if(freeSlot>=0 && GameWorld.spawnedUnitCount<40)
                {
                    findTargetTile(tileX,tileY,5,0,0,0,4);
                    if(GameWorld.foundTileX>=0 && GameWorld.foundTileX>=0)
                    {
                        GameWorld.units[freeSlot][0]=3;
                        GameWorld.units[freeSlot][1]=GameWorld.foundTileX;
                        GameWorld.units[freeSlot][2]=GameWorld.foundTileY;
                        GameWorld.units[freeSlot][3]=GameWorld.triggers[triggerRow][7];
                        GameWorld.units[freeSlot][4]=GameWorld.triggers[triggerRow][8];
                        // New units start at the full health of their type.
                        GameWorld.units[freeSlot][5]=GameWorld.unitTypes[GameWorld.triggers[triggerRow][7]][1];
                        GameWorld.units[freeSlot][6]=4;
                        GameWorld.units[freeSlot][7]=0;
                        GameWorld.units[freeSlot][8]=0;
                        GameWorld.units[freeSlot][9]=0;
                        GameWorld.units[freeSlot][10]=0;
                        GameWorld.units[freeSlot][11]=0;
                        GameWorld.units[freeSlot][12]=0;
                        GameWorld.units[freeSlot][13]=0;
                        GameWorld.units[freeSlot][14]=-1;
                        GameWorld.units[freeSlot][15]=GameWorld.triggers[triggerRow][6];
                        // The tag count rises with each spawn, as buildOccupancy counts tags of
                        // placed units.
                        GameWorld.tagCounts[GameWorld.units[freeSlot][15]]++;
                        GameWorld.occupancy[GameWorld.foundTileX][GameWorld.foundTileY]=(short)(freeSlot+13000);
                        PathFinder.clearPath(freeSlot);
                        PathFinder.setStart(freeSlot,GameWorld.units[freeSlot][1],GameWorld.units[freeSlot][2]);
                        if(GameWorld.units[freeSlot][4]==GameWorld.playerSide)
                            GameWorld.needsRedraw=true;
                        GameWorld.spawnedUnitCount++;
                    }
                }
            }
            break;

        // Action 3 moves units. Parameter 5 below 100 selects a group: -5 not the player's, -4 all
        // live, -3 side 2, -2 neither the player's nor sides 2 and 3, -1 the player's, any other
        // value a tag; 100 and up selects hero parameter5 - 100. Parameter 7 of 0 makes them walk
        // to the trigger tile or hero parameter 6's position; otherwise they are teleported to the
        // trigger tile.
        case 3:
        {
            short targetX;
            short targetY;
            if(GameWorld.triggers[triggerRow][6]==-1)
            {
                targetX=tileX;
                targetY=tileY;
            } else
            {
                targetX=GameWorld.units[GameWorld.heroes[GameWorld.triggers[triggerRow][6]][0]][1];
                targetY=GameWorld.units[GameWorld.heroes[GameWorld.triggers[triggerRow][6]][0]][2];
            }
            if(GameWorld.triggers[triggerRow][5]<100)
            {
                for(int candidateUnit=0;candidateUnit<GameWorld.units.length-1;candidateUnit++)
                    if(GameWorld.units[candidateUnit]!=null)
                    {
                        boolean matches;
                        switch(GameWorld.triggers[triggerRow][5])
                        {
                        case -5:
                            matches=GameWorld.units[candidateUnit][0]>0 && GameWorld.units[candidateUnit][4]!=GameWorld.playerSide;
                            break;

                        case -4:
                            matches=GameWorld.units[candidateUnit][0]>0;
                            break;

                        case -3:
                            matches=GameWorld.units[candidateUnit][0]>0 && GameWorld.units[candidateUnit][4]==2;
                            break;

                        case -2:
                            matches=GameWorld.units[candidateUnit][0]>0 && GameWorld.units[candidateUnit][4]!=GameWorld.playerSide && GameWorld.units[candidateUnit][4]!=3 && GameWorld.units[candidateUnit][4]!=2;
                            break;

                        case -1:
                            matches=GameWorld.units[candidateUnit][0]>0 && GameWorld.units[candidateUnit][4]==GameWorld.playerSide;
                            break;

                        default:
                            matches=GameWorld.units[candidateUnit][0]>0 && GameWorld.units[candidateUnit][15]==GameWorld.triggers[triggerRow][5];
                            break;
                        }
                        if(!matches)
                            continue;
                        if(GameWorld.triggers[triggerRow][7]==0)
                        {
                            GameWorld.moveUnit(1,candidateUnit,targetX,targetY);
                            continue;
                        }
                        teleportUnit(candidateUnit,tileX,tileY);
                    }

                break;
            }
            if(GameWorld.triggers[triggerRow][7]==0)
            {
                GameWorld.moveUnit(1,GameWorld.heroes[GameWorld.triggers[triggerRow][5]-100][0],targetX,targetY);
                return;
            }
            teleportUnit(GameWorld.heroes[GameWorld.triggers[triggerRow][5]-100][0],tileX,tileY);
            return;
        }

        // Action 4 writes parameter 7 into a rectangle of the occupancy grid, parameter 5 wide and
        // parameter 6 high, cut off at the right and bottom map edges.
        case 4:
            for(int areaX=tileX;areaX<tileX+GameWorld.triggers[triggerRow][5];areaX++)
            {
                for(int areaY=tileY;areaY<tileY+GameWorld.triggers[triggerRow][6];areaY++)
                    if(areaX<GameWorld.mapWidth && areaY<GameWorld.mapHeight)
                        GameWorld.occupancy[areaX][areaY]=GameWorld.triggers[triggerRow][7];

            }
            break;

        // Action 5 places a building of type parameter 5 for side parameter 6 in the lowest free
        // slot among the first 50, with column 8 from parameter 7, and marks its 2 by 2 block.
        case 5:
        {
            int freeSlot=-1;
            for(int k=49;k>=0;k--)
                if(GameWorld.buildingSlots[k][0]==0)
                    freeSlot=k;

            if(freeSlot>=0)
            {
                GameWorld.buildingSlots[freeSlot][0]=5;
                GameWorld.buildingSlots[freeSlot][1]=tileX;
                GameWorld.buildingSlots[freeSlot][2]=tileY;
                GameWorld.buildingSlots[freeSlot][3]=GameWorld.triggers[triggerRow][5];
                GameWorld.buildingSlots[freeSlot][4]=GameWorld.triggers[triggerRow][6];
                GameWorld.buildingSlots[freeSlot][5]=GameWorld.unitTypes[GameWorld.triggers[triggerRow][5]][1];
                GameWorld.buildingSlots[freeSlot][6]=1;
                GameWorld.buildingSlots[freeSlot][8]=GameWorld.triggers[triggerRow][7];
                GameWorld.buildingSlots[freeSlot][9]=0;
                GameWorld.occupancy[GameWorld.buildingSlots[freeSlot][1]][GameWorld.buildingSlots[freeSlot][2]]=(short)(freeSlot+11000);
                GameWorld.occupancy[GameWorld.buildingSlots[freeSlot][1]][GameWorld.buildingSlots[freeSlot][2]+1]=(short)(freeSlot+11000);
                GameWorld.occupancy[GameWorld.buildingSlots[freeSlot][1]+1][GameWorld.buildingSlots[freeSlot][2]]=(short)(freeSlot+11000);
                GameWorld.occupancy[GameWorld.buildingSlots[freeSlot][1]+1][GameWorld.buildingSlots[freeSlot][2]+1]=(short)(freeSlot+11000);
            }
            break;
        }

        // Action 6 sets script variable parameter 6: parameter 5 of 2 toggles it between 0 and 1,
        // any other value is stored as it is.
        case 6:
            if(GameWorld.triggers[triggerRow][5]==2)
            {
                if(GameWorld.scriptVariables[GameWorld.triggers[triggerRow][6]]==0)
                    GameWorld.scriptVariables[GameWorld.triggers[triggerRow][6]]=1;
                else
                    GameWorld.scriptVariables[GameWorld.triggers[triggerRow][6]]=0;
            } else
            {
                GameWorld.scriptVariables[GameWorld.triggers[triggerRow][6]]=GameWorld.triggers[triggerRow][5];
            }
            break;

        // Action 7 with parameter 5 of 1 sets the shown flag, column 6, of decorations in group
        // parameter 6. Otherwise it changes props in group parameter 6: parameter 7 of -1 removes
        // them, restoring tile occupancy, while other values give them width parameter 8 and place
        // them.
        case 7:
            if(GameWorld.triggers[triggerRow][5]==1)
            {
                for(int toggledDecoration=0;toggledDecoration<GameWorld.decorations.length;toggledDecoration++)
                    if(GameWorld.decorations[toggledDecoration][7]==GameWorld.triggers[triggerRow][6])
                        GameWorld.decorations[toggledDecoration][6]=GameWorld.triggers[triggerRow][7];

                break;
            }
            for(int toggledProp=0;toggledProp<GameWorld.levelProps.length;toggledProp++)
            {
                if(GameWorld.levelProps[toggledProp][9]!=GameWorld.triggers[triggerRow][6])
                    continue;
                if(GameWorld.triggers[triggerRow][7]==-1)
                {
                    for(int freedX=GameWorld.levelProps[toggledProp][1];freedX<GameWorld.levelProps[toggledProp][1]+GameWorld.levelProps[toggledProp][6];freedX++)
                    {
                        for(int freedY=GameWorld.levelProps[toggledProp][2];freedY<GameWorld.levelProps[toggledProp][2]+GameWorld.levelProps[toggledProp][7];freedY++)
                        {
                            if(GameWorld.tileMap[freedX][freedY]!=-1)
                            {
                                if(GameWorld.tileMap[freedX][freedY]>=0)
                                    GameWorld.occupancy[freedX][freedY]=(short)GameWorld.tileOccupancy[GameWorld.tileMap[freedX][freedY]];
                                else
                                    GameWorld.occupancy[freedX][freedY]=(short)GameWorld.tileOccupancy[GameWorld.tileMap[freedX][freedY]+256];
                            } else
                            {
                                GameWorld.occupancy[freedX][freedY]=0;
                            }
                            // Each freed tile redraws its 3 by 3 neighbourhood so neighbouring art
                            // is repainted.
                            for(int freedRedrawX=freedX-1;freedRedrawX<=freedX+1;freedRedrawX++)
                            {
                                for(int freedRedrawY=freedY-1;freedRedrawY<=freedY+1;freedRedrawY++)
                                    GameCanvas.redrawTile(GameWorld.tileMap,GameWorld.tileFlips,GameWorld.tileSet,freedRedrawX,freedRedrawY);

                            }

                        }

                    }

                    // Width 0 leaves the prop covering no tiles in the later rectangle loops.
                    GameWorld.levelProps[toggledProp][6]=0;
                } else
                {
                    GameWorld.levelProps[toggledProp][6]=GameWorld.triggers[triggerRow][8];
                    for(int placedX=GameWorld.levelProps[toggledProp][1];placedX<GameWorld.levelProps[toggledProp][1]+GameWorld.levelProps[toggledProp][6];placedX++)
                    {
                        for(int placedY=GameWorld.levelProps[toggledProp][2];placedY<GameWorld.levelProps[toggledProp][2]+GameWorld.levelProps[toggledProp][7];placedY++)
                        {
                            // A unit standing where the prop appears is removed before the prop
                            // claims the tile.
                            if(GameWorld.occupancy[placedX][placedY]>=13000)
                                GameWorld.removeUnit(GameWorld.occupancy[placedX][placedY]-13000,-1);
                            GameWorld.occupancy[placedX][placedY]=(short)(toggledProp+12000);
                            for(int placedRedrawX=placedX-1;placedRedrawX<=placedX+1;placedRedrawX++)
                            {
                                for(int placedRedrawY=placedY-1;placedRedrawY<=placedY+1;placedRedrawY++)
                                    GameCanvas.redrawTile(GameWorld.tileMap,GameWorld.tileFlips,GameWorld.tileSet,placedRedrawX,placedRedrawY);

                            }

                        }

                    }

                }
            }
            break;

        // Action 8 adds a pickup on the trigger tile using parameters 5 to 8.
        case 8:
            GameScreenPainter.addPickup(GameWorld.triggers[triggerRow][5],GameWorld.triggers[triggerRow][6],GameWorld.triggers[triggerRow][7],GameWorld.triggers[triggerRow][8],0,tileX,tileY);
            break;

        // Action 9 removes things: 1 every live unit with tag parameter 6, 2 pickups whose column
        // 8 equals parameter 6, 3 the hero parameter 6, 4 condition row parameter 6.
        case 9:
            switch(GameWorld.triggers[triggerRow][5])
            {
            case 1:
                for(int removedUnit=0;removedUnit<GameWorld.units.length-1;removedUnit++)
                    if(GameWorld.units[removedUnit]!=null && GameWorld.units[removedUnit][0]>0 && GameWorld.units[removedUnit][15]==GameWorld.triggers[triggerRow][6])
                    {
                        GameWorld.occupancy[GameWorld.units[removedUnit][1]][GameWorld.units[removedUnit][2]]=0;
                        GameWorld.units[removedUnit][0]=0;
                        if(GameWorld.units[removedUnit][15]>=0)
                            GameWorld.tagCounts[GameWorld.units[removedUnit][15]]--;
                        // Units targeting the removed one, with column 8 holding its code, drop
                        // the target and reset columns 7 and 9.
                        for(int unitTargetingRemoved=0;unitTargetingRemoved<GameWorld.units.length;unitTargetingRemoved++)
                            if(GameWorld.units[unitTargetingRemoved][8]==removedUnit+13000)
                            {
                                GameWorld.units[unitTargetingRemoved][8]=0;
                                GameWorld.units[unitTargetingRemoved][9]=0;
                                GameWorld.units[unitTargetingRemoved][7]=0;
                            }

                    }

                break;

            case 2:
                for(int removedPickup=0;removedPickup<GameWorld.levelPickups.length;removedPickup++)
                    if(GameWorld.levelPickups[removedPickup][0]>0 && GameWorld.levelPickups[removedPickup][8]==GameWorld.triggers[triggerRow][6])
                        GameWorld.levelPickups[removedPickup][0]=0;

                break;

            case 3:
                GameWorld.releaseHero(GameWorld.triggers[triggerRow][6]);
                break;

            case 4:
                GameWorld.levelConditions[GameWorld.triggers[triggerRow][6]][0]=0;
                break;

            default:
                break;
            }
            break;

        // Action 10 adds parameter 7 to health, capped at the type maximum: 0 for hero parameter
        // 6, 1 for units with that tag, 2 for units of that side, 3 for units of that type, 4 for
        // an area of radius parameter 8 through findTargetTile mode 11.
        case 10:
            switch(GameWorld.triggers[triggerRow][5])
            {
            case 0:
            {
                int k=GameWorld.heroes[GameWorld.triggers[triggerRow][6]][0];
                GameWorld.units[k][5]+=GameWorld.triggers[triggerRow][7];
                if(GameWorld.units[k][5]>GameWorld.unitTypes[GameWorld.units[k][3]][1])
                    GameWorld.units[k][5]=GameWorld.unitTypes[GameWorld.units[k][3]][1];
                break;
            }

            case 1:
                for(int l=0;l<GameWorld.units.length-1;l++)
                {
                    if(GameWorld.units[l]==null || GameWorld.units[l][0]<=0 || GameWorld.units[l][15]!=GameWorld.triggers[triggerRow][6])
                        continue;
                    GameWorld.units[l][5]+=GameWorld.triggers[triggerRow][7];
                    if(GameWorld.units[l][5]>GameWorld.unitTypes[GameWorld.units[l][3]][1])
                        GameWorld.units[l][5]=GameWorld.unitTypes[GameWorld.units[l][3]][1];
                }

                break;

            case 2:
                for(int unitOfSide=0;unitOfSide<GameWorld.units.length-1;unitOfSide++)
                {
                    if(GameWorld.units[unitOfSide]==null || GameWorld.units[unitOfSide][0]<=0 || GameWorld.units[unitOfSide][4]!=GameWorld.triggers[triggerRow][6])
                        continue;
                    GameWorld.units[unitOfSide][5]+=GameWorld.triggers[triggerRow][7];
                    if(GameWorld.units[unitOfSide][5]>GameWorld.unitTypes[GameWorld.units[unitOfSide][3]][1])
                        GameWorld.units[unitOfSide][5]=GameWorld.unitTypes[GameWorld.units[unitOfSide][3]][1];
                }

                break;

            case 3:
                for(int unitOfType=0;unitOfType<GameWorld.units.length-1;unitOfType++)
                {
                    if(GameWorld.units[unitOfType]==null || GameWorld.units[unitOfType][0]<=0 || GameWorld.units[unitOfType][3]!=GameWorld.triggers[triggerRow][6])
                        continue;
                    GameWorld.units[unitOfType][5]+=GameWorld.triggers[triggerRow][7];
                    if(GameWorld.units[unitOfType][5]>GameWorld.unitTypes[GameWorld.units[unitOfType][3]][1])
                        GameWorld.units[unitOfType][5]=GameWorld.unitTypes[GameWorld.units[unitOfType][3]][1];
                }

                break;

            case 4:
                findTargetTile(tileX,tileY,GameWorld.triggers[triggerRow][8],11,GameWorld.triggers[triggerRow][7],0,4);
                break;

            default:
                break;
            }
            break;

        // Action 11 adds parameter 7 gold when parameter 5 is 1, and marks the HUD and gold
        // display for redraw either way.
        case 11:
            if(GameWorld.triggers[triggerRow][5]==1)
                GameWorld.gold+=GameWorld.triggers[triggerRow][7];
            GameWorld.hudDirty=true;
            GameWorld.goldDirty=true;
            break;

        // Action 12 shows a speech bubble with text parameter 7 and duration parameter 8 on hero
        // parameter 6, on units tagged parameter 6, or on the unit on the trigger tile. A duration
        // of -1 makes drawBubbles wait for confirmation and first plays a sound that depends on
        // the player's side.
        case 12:
            if(GameWorld.triggers[triggerRow][8]==-1)
                GameCanvas.playSoundOnce(GameWorld.playerSide==0?14:18);
            switch(GameWorld.triggers[triggerRow][5])
            {
            case 0:
                setUnitBubble(GameWorld.heroes[GameWorld.triggers[triggerRow][6]][0],GameWorld.triggers[triggerRow][7],GameWorld.triggers[triggerRow][8]);
                break;

            case 1:
                for(int speakerUnit=0;speakerUnit<GameWorld.units.length-1;speakerUnit++)
                {
                    if(GameWorld.units[speakerUnit]==null || GameWorld.units[speakerUnit][0]<=0 || GameWorld.units[speakerUnit][15]!=GameWorld.triggers[triggerRow][6])
                        continue;
                    setUnitBubble(speakerUnit,GameWorld.triggers[triggerRow][7],GameWorld.triggers[triggerRow][8]);
                }

                break;

            case 2:
                if(GameWorld.occupancy[tileX][tileY]>=13000)
                    setUnitBubble(GameWorld.occupancy[tileX][tileY]-13000,GameWorld.triggers[triggerRow][7],GameWorld.triggers[triggerRow][8]);
                break;

            default:
                break;
            }
            break;

        // Action 13 reveals fog within parameter 5 of the trigger tile.
        case 13:
            findTargetTile(tileX,tileY,GameWorld.triggers[triggerRow][5],10,0,0,4);
            break;

        // Action 14 moves the cursor to the trigger tile, or with parameter 6 of 1 to the unit
        // linked to hero parameter 7; parameter 5 of 0 also centres the camera on the trigger tile
        // and clamps it to the map.
        case 14:
        {
            short focusX=tileX;
            short focusY=tileY;
            if(GameWorld.triggers[triggerRow][6]==1)
            {
                for(int j=0;j<GameWorld.units.length;j++)
                    if(GameWorld.units[j][14]==GameWorld.triggers[triggerRow][7])
                    {
                        focusX=GameWorld.units[j][1];
                        focusY=GameWorld.units[j][2];
                    }
            }
            if(GameWorld.triggers[triggerRow][5]==0)
            {
                GameWorld.cameraX=tileX*24-GameCanvas.viewWidth/2;
                GameWorld.cameraY=tileY*24-GameCanvas.viewHeight/2;
                if(GameWorld.cameraX<0)
                    GameWorld.cameraX=0;
                if(GameWorld.cameraY<0)
                    GameWorld.cameraY=0;
                // On a map 40 tiles wide the camera x stops at 40*24 - 176 = 784.
                if(GameWorld.cameraX>GameWorld.mapWidth*24-176)
                    GameWorld.cameraX=GameWorld.mapWidth*24-176;
                if(GameWorld.cameraY>GameWorld.mapHeight*24-208+15)
                    GameWorld.cameraY=GameWorld.mapHeight*24-208+15;
            }
            GameWorld.camMarginX=88;
            GameWorld.camMarginY=104;
            GameWorld.cursorTileX=focusX;
            GameWorld.cursorTileY=focusY;
            GameWorld.lastMoveKeys=-1;
            break;
        }

        // Action 15 adds marker parameter 5 with value parameter 6: parameter 7 of -1 gives no
        // position, 0 the trigger's pixel position, 1 a point 20 pixels above hero parameter 8's
        // unit including its pixel offsets in columns 12 and 13.
        case 15:
            if(GameWorld.triggers[triggerRow][7]==-1)
            {
                GameWorld.addMarker(GameWorld.triggers[triggerRow][5],-1,-1,GameWorld.triggers[triggerRow][6]);
            } else
            if(GameWorld.triggers[triggerRow][7]==0)
            {
                GameWorld.addMarker(GameWorld.triggers[triggerRow][5],GameWorld.triggers[triggerRow][1],GameWorld.triggers[triggerRow][2],GameWorld.triggers[triggerRow][6]);
            } else
            if(GameWorld.triggers[triggerRow][7]==1)
            {
                int heroUnit=GameWorld.heroes[GameWorld.triggers[triggerRow][8]][0];
                int markerX=GameWorld.units[heroUnit][1]*24+12+GameWorld.units[heroUnit][12];
                int heroMarkerY=GameWorld.units[heroUnit][2]*24+12+GameWorld.units[heroUnit][13]-20;
                GameWorld.addMarker(GameWorld.triggers[triggerRow][5],markerX,heroMarkerY,GameWorld.triggers[triggerRow][6]);
            }
            break;

        // Action 16 changes tag and side. Parameter 5 of -2 acts on whatever occupies the trigger
        // tile, otherwise on live units tagged parameter 5. A -2 in parameter 6 or 7 leaves tag or
        // side unchanged, and a unit moved to the player's side reveals fog around it.
        case 16:
            if(GameWorld.triggers[triggerRow][5]==-2)
            {
                if(GameWorld.occupancy[tileX][tileY]>=13000)
                {
                    int tileUnit=GameWorld.occupancy[tileX][tileY]-13000;
                    if(GameWorld.triggers[triggerRow][6]!=-2)
                    {
                        GameWorld.units[tileUnit][15]=GameWorld.triggers[triggerRow][6];
                        // Giving a unit the tag held in targetIndex resets actionPhase to 0.
                        if(GameWorld.triggers[triggerRow][6]==GameWorld.targetIndex)
                            GameWorld.actionPhase=0;
                    }
                    if(GameWorld.triggers[triggerRow][7]!=-2)
                    {
                        GameWorld.units[tileUnit][4]=GameWorld.triggers[triggerRow][7];
                        if(GameWorld.units[tileUnit][14]>=0)
                            GameWorld.heroes[GameWorld.units[tileUnit][14]][11]=GameWorld.units[tileUnit][4];
                        if(GameWorld.units[tileUnit][4]==GameWorld.playerSide)
                            findTargetTile(GameWorld.units[tileUnit][1],GameWorld.units[tileUnit][2],GameScreenPainter.getStat(tileUnit,23),10,GameWorld.units[tileUnit][4],0,4);
                    }
                } else
                if(GameWorld.occupancy[tileX][tileY]>=11000 && GameWorld.occupancy[tileX][tileY]<12000)
                {
                    int tileSlot=GameWorld.occupancy[tileX][tileY]-11000;
                    if(GameWorld.triggers[triggerRow][7]!=-2)
                        GameWorld.buildingSlots[tileSlot][4]=GameWorld.triggers[triggerRow][7];
                } else
                if(GameWorld.occupancy[tileX][tileY]>=12000)
                {
                    int tileProp=GameWorld.occupancy[tileX][tileY]-12000;
                    if(GameWorld.triggers[triggerRow][7]!=-2)
                        GameWorld.levelProps[tileProp][10]=GameWorld.triggers[triggerRow][7];
                }
                break;
            }
            for(int changedUnit=0;changedUnit<GameWorld.units.length-1;changedUnit++)
                if(GameWorld.units[changedUnit]!=null && GameWorld.units[changedUnit][0]>0 && GameWorld.units[changedUnit][15]==GameWorld.triggers[triggerRow][5])
                {
                    if(GameWorld.triggers[triggerRow][6]!=-2)
                    {
                        GameWorld.units[changedUnit][15]=GameWorld.triggers[triggerRow][6];
                        if(GameWorld.triggers[triggerRow][6]==GameWorld.targetIndex)
                            GameWorld.actionPhase=0;
                    }
                    if(GameWorld.triggers[triggerRow][7]!=-2)
                    {
                        GameWorld.units[changedUnit][4]=GameWorld.triggers[triggerRow][7];
                        if(GameWorld.units[changedUnit][14]>=0)
                            GameWorld.heroes[GameWorld.units[changedUnit][14]][11]=GameWorld.units[changedUnit][4];
                        if(GameWorld.units[changedUnit][4]==GameWorld.playerSide)
                            findTargetTile(GameWorld.units[changedUnit][1],GameWorld.units[changedUnit][2],GameWorld.unitTypes[GameWorld.units[changedUnit][3]][23],10,GameWorld.units[changedUnit][4],0,4);
                    }
                }

            break;

        // Action 17 sets the health-bar hidden flag; a value of 1 requests a full redraw.
        case 17:
            GameWorld.healthBarsHidden=GameWorld.triggers[triggerRow][5];
            if(GameWorld.triggers[triggerRow][5]==1)
                GameWorld.needsRedraw=true;
            break;

        // Action 18 sets hero parameter 5's experience to parameter 7, or adds parameter 7 when
        // parameter 6 is 1.
        case 18:
        {
            int baseExperience=0;
            if(GameWorld.triggers[triggerRow][6]==1)
                baseExperience=GameWorld.heroes[GameWorld.triggers[triggerRow][5]][4];
            int newExperience=baseExperience+GameWorld.triggers[triggerRow][7];
            GameScreenPainter.setExperience(GameWorld.triggers[triggerRow][5],newExperience);
            break;
        }

        // Action 19 sets the level timer state; when it is 1, parameter 6 seconds are converted to
        // ticks.
        case 19:
            GameWorld.levelTimerActive=GameWorld.triggers[triggerRow][5];
            if(GameWorld.levelTimerActive==1)
                GameWorld.levelTimerTicks=GameWorld.triggers[triggerRow][6]*GameCanvas.ticksPerSecond;
            break;

        // Action 20 plays effect parameters 5 and 6 at the trigger's pixel position with
        // parameters 7 and 8.
        case 20:
            GameWorld.addEffect(GameWorld.triggers[triggerRow][5],GameWorld.triggers[triggerRow][6],GameWorld.triggers[triggerRow][1],GameWorld.triggers[triggerRow][2],GameWorld.triggers[triggerRow][7],GameWorld.triggers[triggerRow][8]);
            break;

        // Action 21 sets the frame and size of props in group parameter 5 and claims the new area
        // in the occupancy grid, redrawing the tiles around it.
        case 21:
            for(int changedProp=0;changedProp<GameWorld.levelProps.length;changedProp++)
                if(GameWorld.levelProps[changedProp][9]==GameWorld.triggers[triggerRow][5])
                {
                    GameWorld.levelProps[changedProp][4]=GameWorld.triggers[triggerRow][6];
                    GameWorld.levelProps[changedProp][6]=GameWorld.triggers[triggerRow][7];
                    GameWorld.levelProps[changedProp][7]=GameWorld.triggers[triggerRow][8];
                    for(int resizedX=GameWorld.levelProps[changedProp][1];resizedX<GameWorld.levelProps[changedProp][1]+GameWorld.levelProps[changedProp][6];resizedX++)
                    {
                        for(int resizedY=GameWorld.levelProps[changedProp][2];resizedY<GameWorld.levelProps[changedProp][2]+GameWorld.levelProps[changedProp][7];resizedY++)
                        {
                            GameWorld.occupancy[resizedX][resizedY]=(short)(changedProp+12000);
                            for(int resizedRedrawX=resizedX-1;resizedRedrawX<=resizedX+1;resizedRedrawX++)
                            {
                                for(int resizedRedrawY=resizedY-1;resizedRedrawY<=resizedY+1;resizedRedrawY++)
                                    GameCanvas.redrawTile(GameWorld.tileMap,GameWorld.tileFlips,GameWorld.tileSet,resizedRedrawX,resizedRedrawY);

                            }

                        }

                    }
                }

            break;

        // Action 22 moves props from group parameter 5 to group parameter 6.
        case 22:
            for(int retaggedProp=0;retaggedProp<GameWorld.levelProps.length;retaggedProp++)
                if(GameWorld.levelProps[retaggedProp][9]==GameWorld.triggers[triggerRow][5])
                    GameWorld.levelProps[retaggedProp][9]=GameWorld.triggers[triggerRow][6];

            break;

        // Action 23 plays sound 10 and casts skill parameter 6 on units tagged parameter 5.
        case 23:
            GameCanvas.playSoundOnce(10);
            for(int skillTarget=0;skillTarget<GameWorld.units.length;skillTarget++)
                if(GameWorld.units[skillTarget]!=null && GameWorld.units[skillTarget][0]>=0 && GameWorld.units[skillTarget][15]==GameWorld.triggers[triggerRow][5])
                    GameScreenPainter.castSkill(18,GameWorld.triggers[triggerRow][6],0,skillTarget);
            break;

        // Action 24 stores parameter 5 in cursorLocked.
        case 24:
            GameWorld.cursorLocked=GameWorld.triggers[triggerRow][5];
            break;

        // Action 25 unlocks help topics up to parameter 5 when parameter 6 is 1 and the topic is
        // beyond the current count, then pushes message 9 and saves.
        case 25:
            if(GameWorld.triggers[triggerRow][6]==1 && GameWorld.triggers[triggerRow][5]+1>GameWorld.unlockedHelpTopics)
            {
                GameScreenPainter.pushMessage(9,0);
                GameWorld.unlockedHelpTopics=GameWorld.triggers[triggerRow][5]+1;
                GameCanvas.saveOrLoadRecord(true);
            }
            break;

        // Action 26 plays sound parameter 5.
        case 26:
            GameCanvas.playSoundOnce(GameWorld.triggers[triggerRow][5]);
            break;

        default:
            break;
        }
    }

    /**
     * Restarts a unit's animation: column 10 is the frame and column 11 the tick count within it.
     */
    static void resetUnitAnimation(int i)
    {
        GameWorld.units[i][10]=0;
        GameWorld.units[i][11]=0;
    }

    /**
     * Advances a unit's animation by one tick. The animation index is ((state<<3) + facing) >> 1
     * plus 13 per type variant, with state in column 7 and facing in column 6: state 2, facing 4,
     * variant 1 gives (16+4)>>1 + 13 = 23. A frame lasts its delay in ticks, a delay of 0 holds
     * it, and the frame wraps at the animation length.
     */
    static void advanceUnitAnimation(int i)
    {
        boolean waitsAttackDelay=false;
        // In state 2 with column 16 above 0, the animation is held at its first frame and tick.
        if(GameWorld.units[i][7]==2 && GameWorld.units[i][16]>0 && GameWorld.units[i][10]==0 && GameWorld.units[i][11]==0)
            waitsAttackDelay=true;
        if(!waitsAttackDelay)
        {
            short type=GameWorld.units[i][3];
            short sheet=GameWorld.unitTypes[type][20];
            short variant=GameWorld.unitTypes[type][21];
            int frameDelay;
            if((frameDelay=GameWorld.unitSheets[sheet].getDelay(((GameWorld.units[i][7]<<3)+GameWorld.units[i][6]>>1)+variant*13,GameWorld.units[i][10]))==0)
                return;
            GameWorld.units[i][11]++;
            if(frameDelay>GameWorld.units[i][11])
                return;
            GameWorld.units[i][11]=0;
            GameWorld.units[i][10]++;
            if(GameWorld.units[i][10]>=GameWorld.unitSheets[sheet].getAnimLength(((GameWorld.units[i][7]<<3)+GameWorld.units[i][6]>>1)+variant*13))
                GameWorld.units[i][10]=0;
        }
    }

    /**
     * Stores the bubble text in column 22 and duration in column 23 for drawBubbles.
     */
    private static void setUnitBubble(int unitIndex,int bubbleText,int duration)
    {
        GameWorld.units[unitIndex][22]=(short)bubbleText;
        GameWorld.units[unitIndex][23]=(short)duration;
    }

    /**
     * Moves a unit to a goal tile. If a hero's unit stands there, that hero is released and the
     * unit takes the exact tile; otherwise it goes to the nearest empty tile within 5, or back
     * onto its old tile when none is found. The path start is reset and every unit targeting it
     * drops that target.
     */
    private static void teleportUnit(int id,int goalX,int goalY)
    {
        GameWorld.occupancy[GameWorld.units[id][1]][GameWorld.units[id][2]]=0;
        if(GameWorld.occupancy[goalX][goalY]>=13000 && GameWorld.units[GameWorld.occupancy[goalX][goalY]-13000][14]>=0)
        {
            GameWorld.releaseHero(GameWorld.units[GameWorld.occupancy[goalX][goalY]-13000][14]);
            GameWorld.units[id][1]=(short)goalX;
            GameWorld.units[id][2]=(short)goalY;
            GameWorld.occupancy[goalX][goalY]=(short)(id+13000);
        } else
        {
            findTargetTile(goalX,goalY,5,0,0,0,4);
            // with no free tile in reach the unit stays where it stood
            if(GameWorld.foundTileX>=0)
            {
                GameWorld.units[id][1]=GameWorld.foundTileX;
                GameWorld.units[id][2]=GameWorld.foundTileY;
            }
            GameWorld.occupancy[GameWorld.units[id][1]][GameWorld.units[id][2]]=(short)(id+13000);
        }
        PathFinder.setStart(id,GameWorld.units[id][1],GameWorld.units[id][2]);
        for(int unitTargetingMoved=0;unitTargetingMoved<GameWorld.units.length;unitTargetingMoved++)
            if(GameWorld.units[unitTargetingMoved][8]==id+13000)
            {
                GameWorld.units[unitTargetingMoved][8]=0;
                GameWorld.units[unitTargetingMoved][9]=0;
                GameWorld.units[unitTargetingMoved][7]=0;
            }

    }

    /**
     * Moves and draws each active projectile, whose column 0 (x in pixels) is non-zero, and
     * resolves arrivals. Types 0, 1, 8 and 9 home on the entity coded in column 2 and call
     * applyAttack with column 3 on arrival. Other types fly to the tile in columns 6 and 7 with
     * column 2 counting steps: 15 for types 2, 3, 6 and 7, which then attack an area, and 6 for
     * the rest, which are removed without effect.
     */
    private static void drawProjectiles()
    {
        int targetIndex=0;
        int targetX=0;
        int targetY=0;
        for(int projectileIndex=0;projectileIndex<GameWorld.projectiles.length;projectileIndex++)
        {
            if(GameWorld.projectiles[projectileIndex][0]==0)
                continue;
            short type=GameWorld.projectiles[projectileIndex][5];
            if(type!=0 && type!=1 && type!=8 && type!=9)
            {
                if(type!=2 && type!=3 && type!=6 && type!=7)
                {
                    targetX=GameWorld.projectiles[projectileIndex][6];
                    targetY=GameWorld.projectiles[projectileIndex][7];
                    if(GameWorld.projectiles[projectileIndex][0]/24==targetX && GameWorld.projectiles[projectileIndex][1]/24==targetY || GameWorld.projectiles[projectileIndex][2]>=6)
                    {
                        GameWorld.projectiles[projectileIndex][0]=0;
                        continue;
                    }
                    // Position is interpolated by step: from x 0 toward tile 3 (72 pixels), step 3
                    // of 6 gives 36. y is lifted 20 pixels, and adding 38 moves world y into the
                    // play area that drawWorld clips from y 38.
                    int px=GameWorld.projectiles[projectileIndex][0]+(targetX*24-GameWorld.projectiles[projectileIndex][0])*GameWorld.projectiles[projectileIndex][2]/6;
                    int py=GameWorld.projectiles[projectileIndex][1]+(targetY*24-GameWorld.projectiles[projectileIndex][1])*GameWorld.projectiles[projectileIndex][2]/6-20;
                    GameWorld.effectSprites[3].drawFrame(GameCanvas.screenGraphics,GameWorld.projectiles[projectileIndex][4]+32,px-GameWorld.cameraX,py-GameWorld.cameraY+38,0,0,0);
                } else
                {
                    targetX=GameWorld.projectiles[projectileIndex][6];
                    targetY=GameWorld.projectiles[projectileIndex][7];
                    if(GameWorld.projectiles[projectileIndex][0]/24==targetX && GameWorld.projectiles[projectileIndex][1]/24==targetY || GameWorld.projectiles[projectileIndex][2]>=15)
                    {
                        GameWorld.projectiles[projectileIndex][0]=0;
                        // An attacking unit's projectile attacks the landing area with mode 13 and
                        // its type's column 24 as range, against side 2 and against the side
                        // opposite the attacker: attacker side 0 hits 1, any other hits 0.
                        if(GameWorld.projectiles[projectileIndex][3]>=13000 && GameWorld.units[GameWorld.projectiles[projectileIndex][3]-13000]!=null)
                        {
                            findTargetTile(targetX,targetY,GameWorld.unitTypes[GameWorld.units[GameWorld.projectiles[projectileIndex][3]-13000][3]][24],13,GameWorld.projectiles[projectileIndex][3],0,2);
                            if(GameWorld.units[GameWorld.projectiles[projectileIndex][3]-13000][4]==0)
                                findTargetTile(targetX,targetY,GameWorld.unitTypes[GameWorld.units[GameWorld.projectiles[projectileIndex][3]-13000][3]][24],13,GameWorld.projectiles[projectileIndex][3],0,1);
                            else
                                findTargetTile(targetX,targetY,GameWorld.unitTypes[GameWorld.units[GameWorld.projectiles[projectileIndex][3]-13000][3]][24],13,GameWorld.projectiles[projectileIndex][3],0,0);
                            switch(type)
                            {
                            case 2:
                            case 6:
                                GameWorld.addEffect(2,15,targetX*24,targetY*24,5,1);
                                break;

                            case 3:
                            case 7:
                                GameWorld.addEffect(2,14,targetX*24,targetY*24,5,1);
                                break;

                            default:
                                break;
                            }
                            continue;
                        }
                        if(GameWorld.projectiles[projectileIndex][3]>=11000 && GameWorld.projectiles[projectileIndex][3]<12000)
                        {
                            findTargetTile(targetX,targetY,GameWorld.unitTypes[GameWorld.buildingSlots[GameWorld.projectiles[projectileIndex][3]-11000][3]][24],13,GameWorld.projectiles[projectileIndex][3],0,2);
                            if(GameWorld.buildingSlots[GameWorld.projectiles[projectileIndex][3]-11000][4]==0)
                                findTargetTile(targetX,targetY,GameWorld.unitTypes[GameWorld.buildingSlots[GameWorld.projectiles[projectileIndex][3]-11000][3]][24],13,GameWorld.projectiles[projectileIndex][3],0,1);
                            else
                                findTargetTile(targetX,targetY,GameWorld.unitTypes[GameWorld.buildingSlots[GameWorld.projectiles[projectileIndex][3]-11000][3]][24],13,GameWorld.projectiles[projectileIndex][3],0,0);
                        }
                        continue;
                    }
                    // Frame choice: type 6 uses base 17, type 7 base 33, type 2 base 16 with frame
                    // 0, type 3 base 0, all with column 4 as frame unless reset.
                    int frameBase=0;
                    short frame=GameWorld.projectiles[projectileIndex][4];
                    if(type==6)
                        frameBase=17;
                    if(type==2)
                    {
                        frameBase=16;
                        frame=0;
                    }
                    if(type==7)
                        frameBase=33;
                    int px=GameWorld.projectiles[projectileIndex][0]+(targetX*24-GameWorld.projectiles[projectileIndex][0])*GameWorld.projectiles[projectileIndex][2]/15;
                    int py=GameWorld.projectiles[projectileIndex][1]+(targetY*24-GameWorld.projectiles[projectileIndex][1])*GameWorld.projectiles[projectileIndex][2]/15-20;
                    GameWorld.effectSprites[3].drawAnimFrame(GameCanvas.screenGraphics,frame+frameBase,GameWorld.projectiles[projectileIndex][2],px-GameWorld.cameraX,py-GameWorld.cameraY+38,0,0,0);
                }
                // Only projectiles still in flight reach this step counter; finished ones
                // continued earlier.
                GameWorld.projectiles[projectileIndex][2]=(short)(GameWorld.projectiles[projectileIndex][2]+1);
            } else
            {
                // homing projectile follows its target entity
                if(GameWorld.projectiles[projectileIndex][2]>=13000)
                {
                    // The target's centre is tile*24+12; a null unit or building row skips the
                    // projectile this frame without removing it.
                    targetIndex=GameWorld.projectiles[projectileIndex][2]-13000;
                    if(GameWorld.units[targetIndex]==null)
                        continue;
                    targetX=GameWorld.units[targetIndex][1]*24+12;
                    targetY=GameWorld.units[targetIndex][2]*24+12;
                } else
                if(GameWorld.projectiles[projectileIndex][2]>=11000 && GameWorld.projectiles[projectileIndex][2]<12000)
                {
                    targetIndex=GameWorld.projectiles[projectileIndex][2]-11000;
                    if(GameWorld.buildingSlots[targetIndex]==null)
                        continue;
                    targetX=GameWorld.buildingSlots[targetIndex][1]*24+12;
                    targetY=GameWorld.buildingSlots[targetIndex][2]*24+12;
                } else
                if(GameWorld.projectiles[projectileIndex][2]>=12000)
                {
                    targetIndex=GameWorld.projectiles[projectileIndex][2]-12000;
                    targetX=GameWorld.levelProps[targetIndex][1]*24+12;
                    targetY=GameWorld.levelProps[targetIndex][2]*24+12;
                }
                // Arrival means sharing the target's 24-pixel tile.
                if(GameWorld.projectiles[projectileIndex][0]/24==targetX/24 && GameWorld.projectiles[projectileIndex][1]/24==targetY/24)
                {
                    GameWorld.applyAttack(GameWorld.projectiles[projectileIndex][3],GameWorld.projectiles[projectileIndex][2]);
                    GameWorld.projectiles[projectileIndex][0]=0;
                    if(GameWorld.projectiles[projectileIndex][2]>=13000 && GameWorld.units[targetIndex]!=null)
                        GameWorld.effectSprites[3].drawFrame(GameCanvas.screenGraphics,GameWorld.projectiles[projectileIndex][4]+16,GameWorld.units[targetIndex][1]*24+GameWorld.units[targetIndex][12]-GameWorld.cameraX,GameWorld.units[targetIndex][2]*24+GameWorld.units[targetIndex][13]-GameWorld.cameraY+38,0,0,0);
                    continue;
                }
                int frame=0;
                switch(type)
                {
                case 0:
                    frame=GameWorld.projectiles[projectileIndex][4];
                    break;

                case 1:
                    frame=GameWorld.projectiles[projectileIndex][4]+85;
                    break;

                case 8:
                    frame=122+GameWorld.animFrame%4;
                    break;

                case 9:
                    frame=126+GameWorld.animFrame%4;
                    break;

                default:
                    break;
                }
                GameWorld.effectSprites[3].drawFrame(GameCanvas.screenGraphics,frame,GameWorld.projectiles[projectileIndex][0]-GameWorld.cameraX,GameWorld.projectiles[projectileIndex][1]-GameWorld.cameraY+38,0,0,0);
                // Each frame halves the gap and then nudges 2 pixels toward the target: x 0 toward
                // 100 moves to 52, then 78, then 91.
                GameWorld.projectiles[projectileIndex][0]+=(targetX-GameWorld.projectiles[projectileIndex][0])/2;
                GameWorld.projectiles[projectileIndex][1]+=(targetY-GameWorld.projectiles[projectileIndex][1])/2;
                if(GameWorld.projectiles[projectileIndex][0]<targetX)
                    GameWorld.projectiles[projectileIndex][0]+=2;
                if(GameWorld.projectiles[projectileIndex][0]>targetX)
                    GameWorld.projectiles[projectileIndex][0]-=2;
                if(GameWorld.projectiles[projectileIndex][1]<targetY)
                    GameWorld.projectiles[projectileIndex][1]+=2;
                if(GameWorld.projectiles[projectileIndex][1]>targetY)
                    GameWorld.projectiles[projectileIndex][1]=(short)(GameWorld.projectiles[projectileIndex][1]-2);
            }
        }
    }

    /**
     * Decodes an entity code into its tile x: 13000 and up a unit, 12000 to 12999 a prop, 11000 to
     * 11999 a building slot. A null unit or slot row and codes below 11000 give -1.
     */
    static int getEntityTileX(int entityCode)
    {
        if(entityCode>=13000)
        {
            if(GameWorld.units[entityCode-13000]==null)
                return -1;
            return GameWorld.units[entityCode-13000][1];
        }
        if(entityCode>=12000)
            return GameWorld.levelProps[entityCode-12000][1];
        if(entityCode>=11000)
        {
            if(GameWorld.buildingSlots[entityCode-11000]==null)
                return -1;
            return GameWorld.buildingSlots[entityCode-11000][1];
        }
        return -1;
    }

    /**
     * Same decoding as getEntityTileX, returning column 2, the tile y.
     */
    static int getEntityTileY(int entityCode)
    {
        if(entityCode>=13000)
        {
            if(GameWorld.units[entityCode-13000]==null)
                return -1;
            return GameWorld.units[entityCode-13000][2];
        }
        if(entityCode>=12000)
            return GameWorld.levelProps[entityCode-12000][2];
        if(entityCode>=11000)
        {
            if(GameWorld.buildingSlots[entityCode-11000]==null)
                return -1;
            return GameWorld.buildingSlots[entityCode-11000][2];
        }
        return -1;
    }

    /**
     * Owner is unit or slot column 4, or prop column 10; codes below 11000 give -1.
     */
    static int getEntityOwner(int entityCode)
    {
        if(entityCode>=13000)
            return GameWorld.units[entityCode-13000][4];
        if(entityCode>=12000)
            return GameWorld.levelProps[entityCode-12000][10];
        if(entityCode>=11000)
            return GameWorld.buildingSlots[entityCode-11000][4];
        return -1;
    }

    /**
     * Health is unit or slot column 5, or prop column 11, which parseMapData fills from column 8.
     */
    static int getEntityHealth(int entityCode)
    {
        if(entityCode>=13000)
            return GameWorld.units[entityCode-13000][5];
        if(entityCode>=12000)
            return GameWorld.levelProps[entityCode-12000][11];
        if(entityCode>=11000)
            return GameWorld.buildingSlots[entityCode-11000][5];
        return -1;
    }

    /**
     * Draws a live unit and its status icon. Column 19 must be 0 for the body, overlay and effects
     * to be drawn; drawWorld reads that column as training time left. The icon comes from the
     * skill of the last non-empty effect slot among columns 25, 27 and 29.
     */
    private static void drawUnit(int unitIndex)
    {
        if(GameWorld.units[unitIndex][0]>0)
        {
            short statusIcon=-1;
            if(GameWorld.units[unitIndex][19]==0)
            {
                GameWorld.renderUnit(GameCanvas.screenGraphics,unitIndex);
                if(GameWorld.healthBarsHidden==0 && GameWorld.playState!=2)
                    GameWorld.drawUnitOverlay(unitIndex);
                GameScreenPainter.drawUnitEffects(unitIndex);
            }
            for(int effectSlot=0;effectSlot<3;effectSlot++)
            {
                if(GameWorld.units[unitIndex][25+effectSlot*2]!=-1)
                    statusIcon=GameWorld.skills[GameWorld.skillEffects[GameWorld.units[unitIndex][25+effectSlot*2]][0]][15];
            }

            if(statusIcon>=0)
                GameWorld.effectSprites[4].drawAnimFrame(GameCanvas.screenGraphics,18+statusIcon,GameWorld.animFrame%GameWorld.effectSprites[4].frameCounts[18+statusIcon],GameWorld.units[unitIndex][1]*24-GameWorld.cameraX+12+GameWorld.units[unitIndex][12],
                        GameWorld.units[unitIndex][2]*24-GameWorld.cameraY-GameWorld.unitTypes[GameWorld.units[unitIndex][3]][4]+GameWorld.units[unitIndex][13]+38,0,0,0);
        }
    }

    /**
     * Draws speech bubbles for units on tiles from cacheTileX-1 to cacheTileX+8 and cacheTileY-1
     * to cacheTileY+8. Column 23 above 0 is a timed bubble; -1 is a bubble that pauses play until
     * a key in mask 0x4020 is released on its last page.
     */
    static void drawBubbles()
    {
        for(int x=GameWorld.cacheTileX-1;x<=GameWorld.cacheTileX+7+1;x++)
        {
            for(int y=GameWorld.cacheTileY-1;y<=GameWorld.cacheTileY+7+1;y++)
            {
                if(GameWorld.occupancy[x][y]<13000)
                    continue;
                int bubbleUnit=GameWorld.occupancy[x][y]-13000;
                if(GameWorld.units[bubbleUnit][23]>0 || GameWorld.units[bubbleUnit][23]==-1)
                {
                    // A pending confirmation closes a waiting bubble without drawing it.
                    if(GameWorld.confirmPending && GameWorld.units[bubbleUnit][23]==-1)
                    {
                        GameWorld.confirmPending=false;
                        GameWorld.units[bubbleUnit][23]=0;
                    } else
                    {
                        int font=7;
                        int bubbleText;
                        // negative text ids use the alternative font
                        if((bubbleText=GameWorld.units[bubbleUnit][22])<0)
                        {
                            font=2;
                            bubbleText*=-1;
                        }
                        boolean lastPage=false;
                        // Text wraps at 120 pixels and bubblePage selects the page; the bubble is
                        // 6 wider and 10 taller than the laid-out text.
                        GameCanvas.layoutText(GameWorld.fontSprites,GameWorld.icons,font,bubbleText,1,120,40,GameWorld.bubblePage);
                        int bubbleWidth=GameCanvas.maxSegmentWidth+6;
                        int bubbleHeight=GameCanvas.segmentHeights[0]+10;
                        // The bubble is centred over the 24-pixel unit: a bubble 60 wide starts 18
                        // pixels left of the unit's left edge.
                        int bubbleX=GameWorld.units[bubbleUnit][1]*24-GameWorld.cameraX+GameWorld.units[bubbleUnit][12]-(bubbleWidth-24)/2-0;
                        int bubbleY=GameWorld.units[bubbleUnit][2]*24-GameWorld.cameraY+GameWorld.units[bubbleUnit][13]-bubbleHeight-GameWorld.unitTypes[GameWorld.units[bubbleUnit][3]][4]- -20;
                        int tailOffset=0;
                        // Past the left edge tailOffset keeps the overflow so the tail is shifted
                        // accordingly; for width 60, x -10 moves to 5 and x -30 to -5.
                        if(bubbleX<0)
                        {
                            tailOffset=bubbleX;
                            bubbleX=5-bubbleX>bubbleWidth/2-5?bubbleWidth/2-5+bubbleX:5;
                        }
                        boolean clampedRight=false;
                        // Past the right edge the overflow is added to tailOffset, the bubble is
                        // pulled back inside, and it then moves 8 more pixels left.
                        if(bubbleX+bubbleWidth>176)
                        {
                            clampedRight=true;
                            tailOffset+=bubbleX+bubbleWidth-176;
                            int base;
                            int shift;
                            if(bubbleX-(176-bubbleWidth-5)>bubbleWidth/2-15)
                            {
                                base=bubbleWidth/2+15+bubbleX;
                                shift=bubbleWidth;
                            } else
                            {
                                base=176-bubbleWidth;
                                shift=5;
                            }
                            if((bubbleX=base-shift)<0)
                                bubbleX=0;
                        }
                        if(clampedRight)
                            bubbleX-=8;
                        // Bubbles of units without a hero link sit 15 pixels lower.
                        if(GameWorld.units[bubbleUnit][14]<0)
                            bubbleY+=15;
                        // The clip is narrowed to the bubble while its box is drawn, then reset to
                        // the play area for the text and tail.
                        GameCanvas.screenGraphics.clipRect(bubbleX,bubbleY,bubbleWidth+2,bubbleHeight+1);
                        GameCanvas.screenGraphics.setColor(0xffffff);
                        GameCanvas.screenGraphics.fillRoundRect(bubbleX,bubbleY,bubbleWidth+1,bubbleHeight,10,10);
                        GameCanvas.screenGraphics.setColor(0);
                        GameCanvas.screenGraphics.drawRoundRect(bubbleX,bubbleY,bubbleWidth+1,bubbleHeight,10,10);
                        GameWorld.setClipRect(GameCanvas.screenGraphics,0,38,176,170);
                        if(bubbleText>-1)
                            lastPage=GameCanvas.drawTextBlock(GameCanvas.screenGraphics,GameWorld.fontSprites,GameWorld.icons,font,bubbleText,1,bubbleX+3,bubbleY+5,bubbleWidth+1,bubbleHeight,GameWorld.bubblePage,4);
                        GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics,52,bubbleX+bubbleWidth/2+tailOffset+5,bubbleY+bubbleHeight,0,0,1);
                        // bubble waiting for confirmation
                        if(GameWorld.units[bubbleUnit][23]==-1)
                        {
                            // A waiting bubble holds playState at 2 and idleTimer at 0; on the
                            // last page the key restores play and clears the bubble, on earlier
                            // pages it advances bubblePage.
                            GameWorld.playState=2;
                            GameWorld.idleTimer=0;
                            if((GameCanvas.heldKeys!=0 || GameCanvas.releasedKeys!=0) && (GameCanvas.releasedKeys&0x4020)!=0)
                            {
                                if(lastPage)
                                {
                                    GameWorld.playState=0;
                                    GameWorld.units[bubbleUnit][23]=0;
                                    GameWorld.bubblePage=0;
                                    GameWorld.pendingAction=-1;
                                } else
                                {
                                    GameWorld.bubblePage++;
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * True only when the tile is free of fog and lies within columns cacheTileX-1 to cacheTileX+8
     * and rows cacheTileY-1 to cacheTileY+9.
     */
    static boolean isInView(int gridX,int gridY)
    {
        boolean inView=false;
        if(GameWorld.fogGrid[gridX][gridY]==0)
        {
            for(int i=GameWorld.cacheTileY-1;i<=GameWorld.cacheTileY+8+1;i++)
            {
                for(int j=GameWorld.cacheTileX-1;j<=GameWorld.cacheTileX+7+1;j++)
                {
                    if(gridY==i && gridX==j)
                        inView=true;
                }

            }

        }
        return inView;
    }

    /**
     * Draws the world layers into the play area below y 38, back to front: effects with column 6
     * of 0, projectiles, pickups, the draw list of buildings, units and props, decorations, then
     * effects with column 6 of 1. Each drawn effect row counts its life down in column 4 and its
     * frame up in column 5.
     */
    static void drawWorld()
    {
        GameWorld.setClipRect(GameCanvas.screenGraphics,0,38,176,170);
        for(int underEffect=0;underEffect<GameWorld.animEffects.length;underEffect++)
        {
            if(GameWorld.animEffects[underEffect][4]>0 && GameWorld.animEffects[underEffect][6]==0)
            {
                int underX=GameWorld.animEffects[underEffect][0]-GameWorld.cameraX;
                int underY=GameWorld.animEffects[underEffect][1]-GameWorld.cameraY+38;
                int underSheet=GameWorld.animEffects[underEffect][2];
                short underAnim=GameWorld.animEffects[underEffect][3];
                byte underFrames;
                // Sheet codes pick the sprite set: below 100 effect sheets, 100 to 199 prop
                // sheets, 200 to 299 decoration sheets, so 105 means prop sheet 5.
                if(underSheet<100)
                {
                    underFrames=GameWorld.effectSprites[underSheet].frameCounts[underAnim];
                    GameWorld.effectSprites[underSheet].drawAnimFrame(GameCanvas.screenGraphics,underAnim,GameWorld.animEffects[underEffect][5]%underFrames,underX,underY,0,0,0);
                } else
                if(underSheet<200)
                {
                    underSheet-=100;
                    underFrames=GameWorld.propSheets[underSheet].frameCounts[underAnim];
                    GameWorld.propSheets[underSheet].drawAnimFrame(GameCanvas.screenGraphics,underAnim,GameWorld.animEffects[underEffect][5]%underFrames,underX,underY,0,0,0);
                } else
                if(underSheet<300)
                {
                    underSheet-=200;
                    underFrames=GameWorld.decorationSheets[underSheet].frameCounts[underAnim];
                    GameWorld.decorationSheets[underSheet].drawAnimFrame(GameCanvas.screenGraphics,underAnim,GameWorld.animEffects[underEffect][5]%underFrames,underX,underY,0,0,0);
                }
                GameWorld.animEffects[underEffect][4]--;
                GameWorld.animEffects[underEffect][5]++;
            }
        }

        drawProjectiles();
        for(int pickupRow=0;pickupRow<GameWorld.levelPickups.length;pickupRow++)
        {
            short pickupAnim=GameWorld.levelPickups[pickupRow][5];
            // Pickups use the last view position and are drawn when inside the view with a
            // 24-pixel margin on the left and top, active, and unfogged.
            int pickupX=GameWorld.levelPickups[pickupRow][1]*24-GameCanvas.lastViewX;
            int pickupY=GameWorld.levelPickups[pickupRow][2]*24-GameCanvas.lastViewY+38;
            int width=GameCanvas.viewWidth;
            int height=GameCanvas.viewHeight+38;
            boolean visible=-24<=pickupX && -24<=pickupY && width>pickupX && height>pickupY;
            if(visible && GameWorld.levelPickups[pickupRow][0]>0 && GameWorld.fogGrid[GameWorld.levelPickups[pickupRow][1]][GameWorld.levelPickups[pickupRow][2]]==0)
                GameWorld.effectSprites[4].drawAnimFrame(GameCanvas.screenGraphics,pickupAnim,GameWorld.animFrame%8,pickupX,pickupY,0,0,0);
        }

        for(int drawListIndex=0;drawListIndex<GameWorld.drawListCount;drawListIndex++)
        {
            short tileX=GameWorld.drawList[drawListIndex][1];
            short tileY=GameWorld.drawList[drawListIndex][2];
            // Kind 5 entries are buildings; the clip is limited to 48 by 53 pixels starting one
            // tile above, or two tiles above for the listed types.
            if(GameWorld.drawList[drawListIndex][0]==5)
            {
                if(GameWorld.drawList[drawListIndex][8]<=0)
                {
                    if(GameWorld.drawList[drawListIndex][3]!=16 && GameWorld.drawList[drawListIndex][3]!=46 && GameWorld.drawList[drawListIndex][3]!=52 && GameWorld.drawList[drawListIndex][3]!=51 && GameWorld.drawList[drawListIndex][3]!=22 && GameWorld.drawList[drawListIndex][3]!=21 && GameWorld.drawList[drawListIndex][3]!=53)
                        GameCanvas.screenGraphics.clipRect(tileX*24-GameWorld.cameraX-0,(tileY-1)*24-GameWorld.cameraY-0,48,53);
                    else
                        GameCanvas.screenGraphics.clipRect(tileX*24-GameWorld.cameraX-0,(tileY-2)*24-GameWorld.cameraY-0,48,53);
                } else
                if(GameWorld.drawList[drawListIndex][8]==1)
                {
                    // A building with column 8 equal to 1 first repaints tiles from one column
                    // left to two right and from one row above to one below.
                    for(int columnOffset=-1;columnOffset<3;columnOffset++)
                    {
                        GameCanvas.redrawTile(GameWorld.tileMap,GameWorld.tileFlips,GameWorld.tileSet,GameWorld.drawList[drawListIndex][1]+columnOffset,GameWorld.drawList[drawListIndex][2]-1);
                        GameCanvas.redrawTile(GameWorld.tileMap,GameWorld.tileFlips,GameWorld.tileSet,GameWorld.drawList[drawListIndex][1]+columnOffset,GameWorld.drawList[drawListIndex][2]);
                        GameCanvas.redrawTile(GameWorld.tileMap,GameWorld.tileFlips,GameWorld.tileSet,GameWorld.drawList[drawListIndex][1]+columnOffset,GameWorld.drawList[drawListIndex][2]+1);
                    }
                }
                if(GameWorld.drawList[drawListIndex][1]==tileX && GameWorld.drawList[drawListIndex][2]==tileY)
                {
                    switch(GameWorld.drawList[drawListIndex][3])
                    {
                    // Type 0 is skipped when all four of its tiles are fogged. Its three frames
                    // are offset by column 8, which parseMapData sets to 1000 or -1000: 1000 gives
                    // offsets 30, 0 and 60, and -1000 gives 30, 60 and 0.
                    case 0:
                    {
                        if(GameWorld.fogGrid[tileX][tileY]!=0 && GameWorld.fogGrid[tileX+1][tileY]!=0 && GameWorld.fogGrid[tileX][tileY+1]!=0 && GameWorld.fogGrid[tileX+1][tileY+1]!=0)
                            break;
                        GameWorld.setClipRect(GameCanvas.screenGraphics,0,38,176,170);
                        int px=GameWorld.drawList[drawListIndex][1]*24+26-GameWorld.cameraX;
                        int py=GameWorld.drawList[drawListIndex][2]*24-0-GameWorld.cameraY+38;
                        int offsetA=Math.abs(GameWorld.drawList[drawListIndex][8])*30/1000;
                        int offsetB=(1000-GameWorld.drawList[drawListIndex][8])*30/1000;
                        int offsetC=(1000+GameWorld.drawList[drawListIndex][8])*30/1000;
                        GameCanvas.screenGraphics.clipRect(px-13,py-20,26,49);
                        GameWorld.buildingSheets[GameWorld.unitTypes[0][20]].drawFrame(GameCanvas.screenGraphics,2,px,py+offsetA,0,0,0);
                        GameWorld.buildingSheets[GameWorld.unitTypes[0][20]].drawFrame(GameCanvas.screenGraphics,3,px,py+offsetB,0,0,0);
                        GameWorld.buildingSheets[GameWorld.unitTypes[0][20]].drawFrame(GameCanvas.screenGraphics,1,px,py+offsetC,0,0,0);
                        GameWorld.setClipRect(GameCanvas.screenGraphics,0,38,176,170);
                        break;
                    }

                    default:
                        // Other buildings are drawn when both tiles of their top row are unfogged.
                        if(GameWorld.fogGrid[tileX][tileY]==0 && GameWorld.fogGrid[tileX+1][tileY]==0)
                        {
                            int buildingX=GameWorld.drawList[drawListIndex][1]*24-GameWorld.cameraX;
                            int buildingY=GameWorld.drawList[drawListIndex][2]*24-GameWorld.cameraY+38;
                            if(GameWorld.drawList[drawListIndex][8]>0)
                            {
                                // under construction
                                GameWorld.buildingSheets[GameWorld.unitTypes[GameWorld.drawList[drawListIndex][3]][20]].drawAnimFrame(GameCanvas.screenGraphics,GameWorld.unitTypes[GameWorld.drawList[drawListIndex][3]][21],0,GameWorld.drawList[drawListIndex][1]*24-GameWorld.cameraX,GameWorld.drawList[drawListIndex][2]*24-GameWorld.cameraY+38,0,0,0);
                                GameWorld.setClipRect(GameCanvas.screenGraphics,0,38,176,170);
                                int progress;
                                // While building, column 8 holds the remaining amount; above 90
                                // percent of type health the cost text is drawn, lower as the
                                // value rises.
                                if((progress=GameWorld.drawList[drawListIndex][8]*100/GameWorld.unitTypes[GameWorld.drawList[drawListIndex][3]][1])>90)
                                {
                                    String costText=(new StringBuffer("- ")).append(GameWorld.unitTypes[GameWorld.drawList[drawListIndex][3]][16]).toString();
                                    GameWorld.fontSprites[0].drawText(GameCanvas.screenGraphics,costText,buildingX,buildingY-85+progress,4);
                                }
                                GameWorld.interfaceSprite.drawAnimFrame(GameCanvas.screenGraphics,28,GameWorld.animFrame%2,buildingX+18,buildingY+18,0,0,0);
                            } else
                            {
                                // Damage overlays follow remaining health: with maximum 400 the
                                // thresholds are 300, 200 and 100, so health 250 shows frame 9,
                                // 150 frame 10 and 80 frame 11.
                                int healthThreeQuarters=3*(GameWorld.unitTypes[GameWorld.drawList[drawListIndex][3]][1]/4);
                                int healthHalf=GameWorld.unitTypes[GameWorld.drawList[drawListIndex][3]][1]/2;
                                int healthQuarter=GameWorld.unitTypes[GameWorld.drawList[drawListIndex][3]][1]/4;
                                GameWorld.buildingSheets[GameWorld.unitTypes[GameWorld.drawList[drawListIndex][3]][20]].drawAnimFrame(GameCanvas.screenGraphics,GameWorld.unitTypes[GameWorld.drawList[drawListIndex][3]][21],0,buildingX,buildingY,0,0,0);
                                GameWorld.setClipRect(GameCanvas.screenGraphics,0,38,176,170);
                                // damage overlay by remaining health
                                int damageFrame=-1;
                                if(GameWorld.drawList[drawListIndex][5]<=healthThreeQuarters && GameWorld.drawList[drawListIndex][5]>healthHalf && GameWorld.drawList[drawListIndex][8]<=0)
                                    damageFrame=9;
                                if(GameWorld.drawList[drawListIndex][5]<=healthHalf && GameWorld.drawList[drawListIndex][5]>healthQuarter && GameWorld.drawList[drawListIndex][8]<=0)
                                    damageFrame=10;
                                if(GameWorld.drawList[drawListIndex][5]<=healthQuarter && GameWorld.drawList[drawListIndex][8]<=0)
                                    damageFrame=11;
                                if(damageFrame!=-1)
                                    GameWorld.effectSprites[2].drawAnimFrame(GameCanvas.screenGraphics,damageFrame,GameWorld.animFrame%GameWorld.effectSprites[2].frameCounts[damageFrame],buildingX,buildingY,0,0,0);
                            }
                            int riseOffset;
                            short income;
                            // The player's finished buildings whose type column 17 is non-zero
                            // show that income rising during the first 40 frames of every 80.
                            if(GameWorld.playerSide==GameWorld.drawList[drawListIndex][4] && (riseOffset=GameWorld.animFrame%80)<40 && GameWorld.drawList[drawListIndex][8]==0 && (income=GameWorld.unitTypes[GameWorld.drawList[drawListIndex][3]][17])!=0)
                                GameWorld.fontSprites[0].drawText(GameCanvas.screenGraphics,(new StringBuffer("+")).append(income).toString(),buildingX+5,buildingY+40-riseOffset,4);
                            int shift=0;
                            // Bars move 3 pixels right when column 11 is -1.
                            if(GameWorld.drawList[drawListIndex][11]==-1)
                                shift=3;
                            // Bars appear for the building under the cursor, found by comparing
                            // occupancy codes.
                            if(GameWorld.occupancy[GameWorld.cursorTileX][GameWorld.cursorTileY]==GameWorld.occupancy[tileX][tileY])
                            {
                                short health=GameWorld.drawList[drawListIndex][5];
                                short maxHealth;
                                if((maxHealth=GameWorld.unitTypes[GameWorld.drawList[drawListIndex][3]][1])==0)
                                    maxHealth=1;
                                // The health bar is 25 pixels at full health: 150 of 300 gives 12.
                                int healthBarWidth=health*25/maxHealth;
                                if(GameWorld.drawList[drawListIndex][8]>0)
                                {
                                    int constructionBarWidth=(100-GameWorld.drawList[drawListIndex][8])*25/100;
                                    GameWorld.fillRectangle(GameCanvas.screenGraphics,0,buildingX+8+shift,buildingY+1,27,4);
                                    GameWorld.fillRectangle(GameCanvas.screenGraphics,0x9a0f,buildingX+8+1+shift,buildingY+1+1,constructionBarWidth,2);
                                    GameWorld.fillRectangle(GameCanvas.screenGraphics,0xff00,buildingX+8+1+shift,buildingY+1+1,healthBarWidth,2);
                                } else
                                {
                                    int barOffsetY=0;
                                    if(GameWorld.drawList[drawListIndex][3]==69)
                                        barOffsetY=-32;
                                    else
                                    if(GameWorld.drawList[drawListIndex][3]==68)
                                        barOffsetY=-15;
                                    GameWorld.fillRectangle(GameCanvas.screenGraphics,0,buildingX+8+shift,buildingY+1+barOffsetY,27,4);
                                    GameWorld.fillRectangle(GameCanvas.screenGraphics,0xff00,buildingX+8+1+shift,buildingY+1+1+barOffsetY,healthBarWidth,2);
                                }
                                short queueLength;
                                short traineeUnit;
                                // training progress of the building's current unit
                                if((GameWorld.drawList[drawListIndex][3]==19 || GameWorld.drawList[drawListIndex][3]==18 || GameWorld.drawList[drawListIndex][3]==16 || GameWorld.drawList[drawListIndex][3]==23 || GameWorld.drawList[drawListIndex][3]==24) && (queueLength=GameWorld.drawList[drawListIndex][10])>0 && (traineeUnit=GameWorld.drawList[drawListIndex][11])>=0)
                                {
                                    // For training buildings with a queue, the bar fills as the
                                    // trainee's column 19 counts down from its type's column 22,
                                    // or from a third of health for hero units: 20 left of 50
                                    // gives width 25 - 10 = 15.
                                    short traineeType=GameWorld.units[traineeUnit][3];
                                    short trainingLeft=GameWorld.units[traineeUnit][19];
                                    int total=GameWorld.unitTypes[traineeType][22];
                                    if(GameWorld.units[traineeUnit][14]>=0)
                                        total=GameWorld.units[traineeUnit][5]/3;
                                    if(trainingLeft>0 && trainingLeft<total)
                                    {
                                        int trainingBarWidth=25-trainingLeft*25/total;
                                        GameWorld.fillRectangle(GameCanvas.screenGraphics,0,buildingX+8,buildingY+10,27,4);
                                        GameWorld.fillRectangle(GameCanvas.screenGraphics,0x62ff75,buildingX+8+1,buildingY+10+1,trainingBarWidth,2);
                                        GameWorld.fontSprites[0].drawText(GameCanvas.screenGraphics,(new StringBuffer("")).append(queueLength).toString(),buildingX+4+2+25,buildingY+10-2,1);
                                        int costY;
                                        // The trainee's cost text rises as training proceeds,
                                        // except in type 16 buildings.
                                        if((costY=buildingY+20-(total-trainingLeft))>buildingY && GameWorld.drawList[drawListIndex][3]!=16)
                                        {
                                            String costText=(new StringBuffer("- ")).append(GameWorld.unitTypes[traineeType][16]).toString();
                                            GameWorld.fontSprites[0].drawText(GameCanvas.screenGraphics,costText,buildingX,costY,4);
                                        }
                                    }
                                }
                                // Leaving the switch here skips the construction bar below for the
                                // building under the cursor, which already drew its bars.
                                break;
                            }
                            // Buildings under construction show a 25-pixel bar of type health
                            // minus the remaining amount.
                            if(GameWorld.drawList[drawListIndex][8]>0)
                            {
                                short typeHealth;
                                int remaining;
                                int buildBarWidth=(remaining=(typeHealth=GameWorld.unitTypes[GameWorld.drawList[drawListIndex][3]][1])-GameWorld.drawList[drawListIndex][8])*25/typeHealth;
                                GameWorld.fillRectangle(GameCanvas.screenGraphics,0,buildingX+8+shift,buildingY+1,27,4);
                                GameWorld.fillRectangle(GameCanvas.screenGraphics,0x9a0f,buildingX+8+1+shift,buildingY+1+1,buildBarWidth,2);
                            }
                        }
                        break;
                    }
                }
                GameWorld.setClipRect(GameCanvas.screenGraphics,0,38,176,170);
            } else
            if(GameWorld.drawList[drawListIndex][0]==3)
            {
                int drawnUnit;
                // A unit is drawn when its tile, or the tile above, left or right, is unfogged.
                if((drawnUnit=GameWorld.occupancy[tileX][tileY]-13000)>=0)
                {
                    if(GameWorld.fogGrid[tileX][tileY]==0)
                        drawUnit(drawnUnit);
                    else if(tileY>0 && GameWorld.fogGrid[tileX][tileY-1]==0)
                        drawUnit(drawnUnit);
                    else if(tileX>0 && GameWorld.fogGrid[tileX-1][tileY]==0)
                        drawUnit(drawnUnit);
                    else if(tileX<GameWorld.mapWidth-1 && GameWorld.fogGrid[tileX+1][tileY]==0)
                        drawUnit(drawnUnit);
                }
            } else
            if(GameWorld.drawList[drawListIndex][0]==4 && GameWorld.drawList[drawListIndex][5]==1 && GameWorld.fogGrid[tileX][tileY]==0 && GameWorld.occupancy[tileX][tileY]>=12000 && GameWorld.occupancy[tileX][tileY]<13000)
            {
                // Props are drawn for kind 4 entries with column 5 of 1 while the tile still holds
                // a prop code and is unfogged.
                byte propFrames=GameWorld.propSheets[GameWorld.drawList[drawListIndex][3]].frameCounts[GameWorld.drawList[drawListIndex][4]];
                GameWorld.propSheets[GameWorld.drawList[drawListIndex][3]].drawAnimFrame(GameCanvas.screenGraphics,GameWorld.drawList[drawListIndex][4],GameWorld.animFrame%propFrames,GameWorld.drawList[drawListIndex][1]*24-GameWorld.cameraX-6,GameWorld.drawList[drawListIndex][2]*24-GameWorld.cameraY+38,0,0,0);
            }
        }

        for(int decorationRow=0;decorationRow<GameWorld.decorations.length;decorationRow++)
        {
            short decorationSheet=GameWorld.decorations[decorationRow][4];
            short decorationKind=GameWorld.decorations[decorationRow][3];
            short decorationAnim=GameWorld.decorations[decorationRow][5];
            // Decoration positions are stored in pixels and offset by the last view position.
            int drawX=GameWorld.decorations[decorationRow][1]-GameCanvas.lastViewX;
            int decorationY=GameWorld.decorations[decorationRow][2]-GameCanvas.lastViewY;
            int decorationTileX=GameWorld.decorations[decorationRow][1]/24;
            int decorationTileY=GameWorld.decorations[decorationRow][2]/24;
            // Its area in tiles divides each side by 24 and adds one: a 50 by 30 frame covers 3 by
            // 2 tiles.
            int widthInTiles=GameWorld.decorationSheets[decorationSheet].getWidth(decorationAnim)/24+1;
            int areaTiles=widthInTiles*(GameWorld.decorationSheets[decorationSheet].getHeight(decorationAnim)/24+1);
            boolean enoughUncovered=false;
            int uncoveredTiles=0;
            // drawn only when enough of its area is uncovered
            for(int areaTile=0;areaTile<areaTiles;areaTile++)
            {
                int areaColumn=areaTile%widthInTiles;
                int areaRow=areaTile/widthInTiles;
                if(GameWorld.fogGrid[decorationTileX+areaColumn][decorationTileY+areaRow]==0)
                    uncoveredTiles++;
            }

            // More than a third of the area must be unfogged: an area of 6 tiles needs 3.
            if(uncoveredTiles>areaTiles/3)
                enoughUncovered=true;
            boolean decorationShown=GameWorld.decorations[decorationRow][6]==1;
            if(enoughUncovered && decorationShown)
            {
                if(decorationKind==0)
                    GameWorld.decorationSheets[decorationSheet].drawAnimFrame(GameCanvas.screenGraphics,decorationAnim,0,drawX,decorationY,0,0,0);
                if(decorationKind==1)
                {
                    byte decorationFrames=GameWorld.decorationSheets[decorationSheet].frameCounts[decorationAnim];
                    GameWorld.decorationSheets[decorationSheet].drawAnimFrame(GameCanvas.screenGraphics,decorationAnim,GameWorld.animFrame%decorationFrames,drawX,decorationY+38,0,0,0);
                }
            }
        }

        for(int overEffect=0;overEffect<GameWorld.animEffects.length;overEffect++)
        {
            if(GameWorld.animEffects[overEffect][4]<=0 || GameWorld.animEffects[overEffect][6]!=1)
                continue;
            int drawX=GameWorld.animEffects[overEffect][0]-GameWorld.cameraX;
            int drawY=GameWorld.animEffects[overEffect][1]-GameWorld.cameraY+38;
            int overSheet=GameWorld.animEffects[overEffect][2];
            short overAnim=GameWorld.animEffects[overEffect][3];
            byte overFrames;
            if(overSheet<100)
            {
                overFrames=GameWorld.effectSprites[overSheet].frameCounts[overAnim];
                GameWorld.effectSprites[overSheet].drawAnimFrame(GameCanvas.screenGraphics,overAnim,GameWorld.animEffects[overEffect][5]%overFrames,drawX,drawY,0,0,0);
            } else
            if(overSheet<200)
            {
                overSheet-=100;
                overFrames=GameWorld.propSheets[overSheet].frameCounts[overAnim];
                GameWorld.propSheets[overSheet].drawAnimFrame(GameCanvas.screenGraphics,overAnim,GameWorld.animEffects[overEffect][5]%overFrames,drawX,drawY,0,0,0);
            } else
            if(overSheet<300)
            {
                overSheet-=200;
                overFrames=GameWorld.decorationSheets[overSheet].frameCounts[overAnim];
                GameWorld.decorationSheets[overSheet].drawAnimFrame(GameCanvas.screenGraphics,overAnim,GameWorld.animEffects[overEffect][5]%overFrames,drawX,drawY,0,0,0);
            }
            GameWorld.animEffects[overEffect][4]--;
            GameWorld.animEffects[overEffect][5]++;
        }

    }

    /**
     * Loads level id in numbered steps, one per call, by incrementing loadStep and redrawing the
     * load bar; steps 5, 12 and 16 do nothing but redraw. Several steps open a data file that a
     * later step reads and closes, so the steps must run in order. Step 20 builds the grids,
     * reveals the start area, places the cursor and sets gameMode 10.
     */
    static void loadLevel(byte id)
    {
        GameWorld.exitRequested=0;
        GameWorld.loadStep++;
        GameWorld.lastLevelLoaded=id;
        switch(GameWorld.loadStep)
        {
        case 1:
        {
            // Input and any buffered keys are cleared before loading.
            GameCanvas.resetInput(0);
            Thread.yield();
            if(GameCanvas.keyBuffer!=null)
            {
                for(int i=0;i<GameCanvas.keyBuffer.length;i++)
                    GameCanvas.keyBuffer[i]=0;
            }
            // Per-level bookkeeping is reset; prop sheet 6 is marked for loading in every level.
            GameCanvas.lastViewX=-1;
            GameWorld.buildingSheetsUsed=new int[20];
            GameWorld.activeUnit=-1;
            GameWorld.lastUnit=-1;
            GameWorld.lastScan=-1;
            PathFinder.pathPoints=null;
            GameWorld.selectedTarget=-1;
            GameWorld.fullRedraw=true;
            GameWorld.propSheetsUsed=new boolean[20];
            GameWorld.propSheetsUsed[6]=true;
            GameWorld.decorationSheetsUsed=new boolean[20];
            GameWorld.floatingMarkers=new int[10][5];
            for(int i=0;i<GameWorld.lastCounts.length;i++)
                GameWorld.lastCounts[i]=0;
            GameWorld.menuSprites[0]=null;
            GameWorld.menuSprites[1]=null;
            GameWorld.menuSprites[2]=null;
            // Menu sprite 3 is drawn once into the offscreen buffer as the loading backdrop and
            // then released.
            if(GameWorld.menuSprites[3]==null)
            {
                GameCanvas.openDataFile("/dd11");
                GameWorld.menuSprites[3]=new Sprite();
                GameWorld.menuSprites[3].load(GameCanvas.readEntry(3),0);
                GameWorld.menuSprites[3].buildModuleImages(0,0,-1,-1);
                GameWorld.menuSprites[3].sourceData=null;
                GameCanvas.closeDataFile();
            }
            GameWorld.fillRectangle(GameCanvas.screenGraphics,0,0,0,176,208);
            GameWorld.fillRectangle(GameCanvas.offscreenGraphics,0,0,0,176,208);
            GameWorld.menuSprites[3].drawFrame(GameCanvas.offscreenGraphics,0,88,104,0,0,0);
            GameWorld.menuSprites[3]=null;
            if(GameCanvas.textPages[4]==null)
            {
                GameCanvas.openDataFile("/t0");
                GameCanvas.setTextPage(4,GameCanvas.readEntry(4),GameCanvas.readEntry(5));
                GameCanvas.closeDataFile();
            }
            // The offscreen buffer receives the level title from page 1 entry 82 + id and the
            // briefing from page 4 for selectedLevel.
            GameCanvas.drawTextBlock(GameCanvas.offscreenGraphics,GameWorld.fontSprites,null,1,83+id-1,3,0,5,176,40,0,1);
            GameCanvas.drawTextBlock(GameCanvas.offscreenGraphics,GameWorld.fontSprites,null,4,0+GameWorld.selectedLevel-1,0,12,40,150,190,0,1);
            // Font sprite 3 is released here; updateLevelEnd step 3 reloads it.
            GameWorld.fontSprites[3]=null;
            // Levels up to 10 loop music 2, later levels music 3.
            GameCanvas.playSoundLooped(id<=10?2:3,50);
            break;
        }

        case 2:
        {
            // Font 0's second image set is dropped while a level is loaded.
            if(GameWorld.fontSprites[0].moduleImages.length>1)
                GameWorld.fontSprites[0].moduleImages[1]=null;
            GameCanvas.clearTextPage(4);
            GameCanvas.clearTextPage(3);
            if(GameWorld.fontSprites[0]==null)
            {
                GameCanvas.openDataFile("/g0");
                GameWorld.fontSprites[0]=new Sprite();
                GameWorld.fontSprites[0].load(GameCanvas.readEntry(1),0);
                GameWorld.fontSprites[0].init();
                GameWorld.fontSprites[0].buildModuleImages(0,0,-1,-1);
                GameWorld.fontSprites[0].sourceData=null;
                GameCanvas.closeDataFile();
            }
            GameCanvas.openDataFile("/t0");
            // Each level has two text entries for page 7: level 3 reads entries 18 and 19.
            GameCanvas.setTextPage(7,GameCanvas.readEntry(14+(id-1<<1)),GameCanvas.readEntry(15+(id-1<<1)));
            GameCanvas.closeDataFile();
            GameWorld.unitSheets=new Sprite[20];
            GameWorld.propSheets=new Sprite[20];
            GameWorld.decorationSheets=new Sprite[20];
            GameWorld.buildingSheets=new Sprite[20];
            GameWorld.effectSprites=new Sprite[20];
            // Levels 1 to 10 are played as side 0, later levels as side 1.
            GameWorld.playerSide=id<=10?0:1;
            // The file opened here stays open through step 3, which reads the rule data and closes
            // it.
            GameCanvas.openDataFile("/g1");
            int tileSheetIndex=0;
            int tileDataIndex=0;
            // Levels 8 and 10 to 12 use the second tile sheet and occupancy table, entries 2 and
            // 3.
            switch(id)
            {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
                tileSheetIndex=0;
                tileDataIndex=1;
                break;

            case 8:
            case 10:
            case 11:
            case 12:
                tileSheetIndex=2;
                tileDataIndex=3;
                break;

            default:
                break;
            }
            GameWorld.tileSet=new Sprite();
            Sprite.paletteBuildMode=2;
            GameWorld.tileSet.load(GameCanvas.readEntry(tileSheetIndex),0);
            GameWorld.tileOccupancy=GameCanvas.readEntry(tileDataIndex);
            break;
        }

        case 3:
            GameCanvas.sleepMs(100);
            // Hero rows start with columns 1 and 2 at 1, column 5 at 0 and the rest at -1, so
            // column 0 of -1 means no unit is linked until parseMapData links one.
            GameWorld.heroes=new int[10][12];
            for(int heroRow=0;heroRow<GameWorld.heroes.length;heroRow++)
            {
                for(int heroColumn=0;heroColumn<GameWorld.heroes[0].length;heroColumn++)
                {
                    switch(heroColumn)
                    {
                    case 1:
                    case 2:
                        GameWorld.heroes[heroRow][heroColumn]=1;
                        break;

                    case 5:
                        GameWorld.heroes[heroRow][heroColumn]=0;
                        break;

                    default:
                        GameWorld.heroes[heroRow][heroColumn]=-1;
                        break;
                    }
                }

            }
            GameCanvas.sleepMs(100);
            // parseRuleTables runs before the map is parsed in step 4, where units and buildings
            // look up unitTypes.
            GameWorld.ruleData=GameCanvas.readEntry(4);
            parseRuleTables();
            GameCanvas.sleepMs(100);
            GameCanvas.closeDataFile();
            break;

        case 4:
        {
            String levelName="";
            int sizeEntry=0;
            int flipEntry=0;
            int dataIndex=0;
            switch(id)
            {
            case 1:
                levelName="l1";
                break;

            case 2:
                levelName="l2";
                GameWorld.tutorialSlots=new int[3];
                GameWorld.tutorialSlots[0]=0;
                GameWorld.tutorialSlots[1]=0;
                GameWorld.tutorialSlots[2]=1;
                break;

            case 3:
                levelName="l3";
                break;

            case 4:
                levelName="l4";
                break;

            case 5:
                levelName="l5";
                break;

            case 6:
                levelName="l6";
                break;

            case 7:
                levelName="l7";
                break;

            case 8:
                levelName="l8";
                break;

            case 9:
                levelName="l9";
                break;

            case 10:
                levelName="l10";
                break;

            case 11:
                levelName="l11";
                break;

            case 12:
                levelName="l12";
                break;

            default:
                break;
            }
            // Each level from 1 to 12 reads its map from entry 0, size from 1, flips from 2 and
            // records from 3.
            if(id>=1 && id<=12)
            {
                sizeEntry=1;
                flipEntry=2;
                dataIndex=3;
            }
            GameCanvas.openDataFile((new StringBuffer("/")).append(levelName).toString());
            if(GameWorld.tileFlips!=null)
                GameWorld.tileFlips=null;
            // The map is decoded and parsed from the same open file, which is closed right after.
            GameWorld.tileMap=GameCanvas.decodeMap(GameCanvas.readEntry(0),GameCanvas.readEntry(sizeEntry),GameCanvas.readEntry(flipEntry));
            parseMapData(GameCanvas.readEntry(dataIndex));
            GameCanvas.closeDataFile();
            GameCanvas.sleepMs(100);
            break;
        }

        // The file opened here stays open for step 7, which reads the cursor sprite and closes it.
        case 6:
            GameCanvas.openDataFile("/dd5");
            GameWorld.interfaceSprite=new Sprite();
            GameWorld.interfaceSprite.load(GameCanvas.readEntry(0),0);
            GameWorld.interfaceSprite.buildModuleImages(0,0,-1,-1);
            GameWorld.interfaceSprite.sourceData=null;
            GameScreenPainter.refreshFlags();
            GameWorld.icons=new Sprite();
            GameWorld.panelIcons=new Sprite();
            GameWorld.icons.load(GameCanvas.readEntry(1),0);
            GameWorld.panelIcons.load(GameCanvas.readEntry(3),0);
            GameWorld.initHud();
            GameWorld.icons.buildModuleImages(0,0,-1,-1);
            GameWorld.icons.sourceData=null;
            GameWorld.panelIcons.sourceData=null;
            break;

        case 7:
            GameWorld.cursorSprite=new Sprite();
            if(GameWorld.playerSide==1)
            {
                // Side 1 uses cursor entry 6; side 0 uses entry 7 with an extra image set built
                // for each linked hero.
                GameWorld.cursorSprite.load(GameCanvas.readEntry(6),0);
                GameWorld.cursorSprite.buildModuleImages(0,0,-1,-1);
            } else
            {
                GameWorld.cursorSprite.load(GameCanvas.readEntry(7),0);
                GameWorld.cursorSprite.buildModuleImages(0,5,-1,-1);
                for(int i=0;i<5;i++)
                {
                    if(GameWorld.heroes[i+GameWorld.playerSide*5][0]!=-1)
                        GameWorld.cursorSprite.buildModuleImages(0,i,i,-1);
                }
            }
            GameWorld.cursorSprite.sourceData=null;
            GameCanvas.closeDataFile();
            break;

        case 8:
            GameCanvas.openDataFile("/dd6");
            // Only prop sheets marked while parsing are loaded, each from the entry with its own
            // index.
            for(int index=0;index<20;index++)
                if(GameWorld.propSheetsUsed[index])
                {
                    GameWorld.propSheets[index]=new Sprite();
                    GameWorld.propSheets[index].load(GameCanvas.readEntry(index),0);
                    GameWorld.propSheets[index].buildModuleImages(0,0,-1,-1);
                    GameWorld.propSheets[index].sourceData=null;
                }
            GameCanvas.sleepMs(100);
            GameCanvas.closeDataFile();
            GameWorld.tileSet.setPalette(GameWorld.tilePalette);
            GameWorld.resetState();
            GameWorld.tileSet.sourceData=null;
            break;

        case 9:
            GameCanvas.openDataFile("/dd1");
            // This file stays open until step 13 closes it. Each unit sheet loads only when
            // sumCounts reports units for it; sheet 0 also loads when stage flag 0 or 2 is 0.
            if(GameScreenPainter.sumCounts(0)>0 || GameWorld.stageFlags[2]==0 || GameWorld.stageFlags[0]==0)
            {
                GameWorld.unitSheets[0]=new Sprite();
                GameWorld.unitSheets[0].load(GameCanvas.readEntry(0),0);
                GameWorld.buildUnitSheet(0);
                GameWorld.unitSheets[0].sourceData=null;
            }
            // The rule data is released once step 3 has parsed it.
            GameWorld.ruleData=null;
            GameCanvas.sleepMs(100);
            break;

        case 10:
            if(GameScreenPainter.sumCounts(1)>0)
            {
                GameWorld.unitSheets[1]=new Sprite();
                GameWorld.unitSheets[1].load(GameCanvas.readEntry(1),0);
                GameWorld.buildUnitSheet(1);
                GameWorld.unitSheets[1].sourceData=null;
            }
            GameCanvas.sleepMs(100);
            break;

        case 11:
            if(GameScreenPainter.sumCounts(2)>0)
            {
                GameWorld.unitSheets[2]=new Sprite();
                GameWorld.unitSheets[2].load(GameCanvas.readEntry(2),0);
                GameWorld.unitSheets[2].buildModuleImages(0,0,-1,-1);
                GameWorld.unitSheets[2].sourceData=null;
            }
            GameCanvas.sleepMs(100);
            break;

        case 13:
            if(GameScreenPainter.sumCounts(4)>0)
            {
                GameWorld.unitSheets[4]=new Sprite();
                GameWorld.unitSheets[4].load(GameCanvas.readEntry(4),0);
                GameWorld.unitSheets[4].buildModuleImages(0,0,-1,-1);
                GameWorld.unitSheets[4].sourceData=null;
            }
            if(GameScreenPainter.sumCounts(5)>0)
            {
                GameWorld.unitSheets[5]=new Sprite();
                GameWorld.unitSheets[5].load(GameCanvas.readEntry(5),0);
                GameWorld.unitSheets[5].buildModuleImages(0,0,-1,-1);
                GameWorld.unitSheets[5].sourceData=null;
            }
            // Sheet 6 is not loaded for level 8.
            if(GameScreenPainter.sumCounts(6)>0 && id!=8)
            {
                GameWorld.unitSheets[6]=new Sprite();
                GameWorld.unitSheets[6].load(GameCanvas.readEntry(6),0);
                GameWorld.unitSheets[6].buildModuleImages(0,0,-1,-1);
                GameWorld.unitSheets[6].sourceData=null;
            }
            GameCanvas.closeDataFile();
            // This second file maps entries 0, 1, 2, 5, 6 and 8 to unit sheets 7, 8, 9, 12, 13 and
            // 15.
            GameCanvas.openDataFile("/dd2");
            if(GameScreenPainter.sumCounts(7)>0)
            {
                GameWorld.unitSheets[7]=new Sprite();
                GameWorld.unitSheets[7].load(GameCanvas.readEntry(0),0);
                GameWorld.unitSheets[7].buildModuleImages(0,0,-1,-1);
                GameWorld.unitSheets[7].sourceData=null;
            }
            if(GameScreenPainter.sumCounts(8)>0)
            {
                GameWorld.unitSheets[8]=new Sprite();
                GameWorld.unitSheets[8].load(GameCanvas.readEntry(1),0);
                GameWorld.unitSheets[8].buildModuleImages(0,0,-1,-1);
                GameWorld.unitSheets[8].sourceData=null;
            }
            GameCanvas.sleepMs(100);
            if(GameScreenPainter.sumCounts(9)>0)
            {
                GameWorld.unitSheets[9]=new Sprite();
                GameWorld.unitSheets[9].load(GameCanvas.readEntry(2),0);
                GameWorld.unitSheets[9].buildModuleImages(0,0,-1,-1);
                if(GameWorld.playerSide==1)
                {
                    GameWorld.unitSheets[9].buildModuleImages(1,0,-1,-1);
                    GameWorld.unitSheets[9].setPalette(1);
                }
                GameWorld.unitSheets[9].sourceData=null;
            }
            GameCanvas.sleepMs(100);
            GameCanvas.sleepMs(100);
            GameCanvas.sleepMs(100);
            if(GameScreenPainter.sumCounts(12)>0)
            {
                GameWorld.unitSheets[12]=new Sprite();
                GameWorld.unitSheets[12].load(GameCanvas.readEntry(5),0);
                GameWorld.unitSheets[12].buildModuleImages(0,0,-1,-1);
                GameWorld.unitSheets[12].sourceData=null;
            }
            GameCanvas.sleepMs(100);
            if(GameScreenPainter.sumCounts(13)>0)
            {
                GameWorld.unitSheets[13]=new Sprite();
                GameWorld.unitSheets[13].load(GameCanvas.readEntry(6),0);
                GameWorld.unitSheets[13].buildModuleImages(0,0,-1,-1);
                GameWorld.unitSheets[13].sourceData=null;
            }
            GameCanvas.sleepMs(100);
            GameCanvas.sleepMs(100);
            if(GameScreenPainter.sumCounts(15)>0)
            {
                GameWorld.unitSheets[15]=new Sprite();
                GameWorld.unitSheets[15].load(GameCanvas.readEntry(8),0);
                GameWorld.unitSheets[15].buildModuleImages(0,0,-1,-1);
                GameWorld.unitSheets[15].sourceData=null;
            }
            GameCanvas.sleepMs(100);
            GameCanvas.sleepMs(100);
            GameCanvas.closeDataFile();
            break;

        case 14:
            // Building sheet 0 and the player side's own sheet, 1 or 2, are loaded in every level,
            // plus any of the first four marked while parsing.
            GameWorld.buildingSheetsUsed[0]=1;
            if(GameWorld.playerSide==0)
                GameWorld.buildingSheetsUsed[1]=1;
            else
            if(GameWorld.playerSide==1)
                GameWorld.buildingSheetsUsed[2]=1;
            GameCanvas.openDataFile("/dd3");
            for(int index=0;index<4;index++)
            {
                if(GameWorld.buildingSheetsUsed[index]==1)
                {
                    GameWorld.buildingSheets[index]=new Sprite();
                    GameWorld.buildingSheets[index].load(GameCanvas.readEntry(index),0);
                    GameWorld.buildingSheets[index].buildModuleImages(0,0,-1,-1);
                    GameWorld.buildingSheets[index].sourceData=null;
                    GameCanvas.sleepMs(100);
                }
            }
            GameCanvas.closeDataFile();
            GameCanvas.sleepMs(100);
            GameCanvas.closeDataFile();
            break;

        case 15:
            GameCanvas.openDataFile("/dd4");
            // Sheets 17 to 19 come from entries 0 to 2 of this file when marked.
            for(int buildingSheetNumber=17;buildingSheetNumber<20;buildingSheetNumber++)
            {
                if(GameWorld.buildingSheetsUsed[buildingSheetNumber]==1)
                {
                    GameWorld.buildingSheets[buildingSheetNumber]=new Sprite();
                    GameWorld.buildingSheets[buildingSheetNumber].load(GameCanvas.readEntry(buildingSheetNumber-17),0);
                    GameWorld.buildingSheets[buildingSheetNumber].buildModuleImages(0,0,-1,-1);
                    GameWorld.buildingSheets[buildingSheetNumber].sourceData=null;
                    GameCanvas.sleepMs(100);
                }
            }
            GameCanvas.closeDataFile();
            GameCanvas.sleepMs(100);
            break;

        case 17:
            GameCanvas.openDataFile("/dd7");
            // Decoration sheets 9 and 10 are loaded in every level.
            GameWorld.decorationSheetsUsed[9]=true;
            GameWorld.decorationSheetsUsed[10]=true;
            for(int decorationSheetNumber=0;decorationSheetNumber<GameWorld.decorationSheets.length;decorationSheetNumber++)
                if(GameWorld.decorationSheetsUsed[decorationSheetNumber])
                {
                    GameWorld.decorationSheets[decorationSheetNumber]=new Sprite();
                    GameWorld.decorationSheets[decorationSheetNumber].load(GameCanvas.readEntry(decorationSheetNumber),0);
                    GameWorld.decorationSheets[decorationSheetNumber].buildModuleImages(0,0,-1,-1);
                    GameWorld.decorationSheets[decorationSheetNumber].sourceData=null;
                    GameCanvas.sleepMs(100);
                }
            GameCanvas.closeDataFile();
            break;

        case 18:
            GameCanvas.sleepMs(100);
            GameCanvas.openDataFile("/dd10");
            // All five effect sheets are loaded.
            for(int effectSheetNumber=0;effectSheetNumber<5;effectSheetNumber++)
            {
                GameWorld.effectSprites[effectSheetNumber]=new Sprite();
                GameWorld.effectSprites[effectSheetNumber].load(GameCanvas.readEntry(effectSheetNumber),0);
                GameWorld.effectSprites[effectSheetNumber].buildModuleImages(0,0,-1,-1);
                GameWorld.effectSprites[effectSheetNumber].sourceData=null;
            }
            GameCanvas.sleepMs(100);
            GameCanvas.closeDataFile();
            break;

        case 19:
            GameWorld.messageLines=new short[2][6];
            GameWorld.tileSetA=new short[5][4];
            // Hint boxes exist only for levels 1 and 2, which addTutorialHints fills.
            if(id<=2)
                GameWorld.hintBoxes=new short[25][7];
            GameWorld.projectiles=new short[10][8];
            GameWorld.animEffects=new short[10][7];
            GameWorld.alertSlots=new int[3][4];
            // The first three columns of each alert slot start at -1.
            for(int alertRow=0;alertRow<3;alertRow++)
            {
                for(int alertColumn=0;alertColumn<3;alertColumn++)
                    GameWorld.alertSlots[alertRow][alertColumn]=-1;
            }
            // Every skill effect column starts at -1, so column 0 below 0 marks a free row for
            // updateSkillEffects.
            GameWorld.skillEffects=new short[20][6];
            for(int skillEffectRow=0;skillEffectRow<GameWorld.skillEffects.length;skillEffectRow++)
            {
                for(int skillEffectColumn=0;skillEffectColumn<GameWorld.skillEffects[skillEffectRow].length;skillEffectColumn++)
                    GameWorld.skillEffects[skillEffectRow][skillEffectColumn]=-1;
            }
            GameCanvas.closeDataFile();
            GameCanvas.sleepMs(100);
            break;

        case 20:
        {
            Sprite.pixelBuffer=null;
            GameCanvas.resetInput(0);
            // Map size comes from the decoded tile map, indexed [x][y].
            GameWorld.mapWidth=GameWorld.tileMap.length;
            GameWorld.mapHeight=GameWorld.tileMap[0].length;
            GameWorld.scrollX=0;
            GameWorld.scrollY=0;
            int longerSide=GameWorld.mapWidth;
            if(GameWorld.mapHeight>longerSide)
                longerSide=GameWorld.mapHeight;
            // colOffset is 1 for maps up to 40 tiles on their longer side, 2 otherwise.
            GameWorld.colOffset=longerSide<=40?1:2;
            GameWorld.occupancy=new short[GameWorld.mapWidth][GameWorld.mapHeight];
            GameWorld.fogGrid=new byte[GameWorld.mapWidth][GameWorld.mapHeight];
            // everything starts hidden by fog
            for(int x=0;x<GameWorld.mapWidth;x++)
            {
                for(int y=0;y<GameWorld.mapHeight;y++)
                    GameWorld.fogGrid[x][y]=3;
            }
            // Occupancy is built before initUnits, which creates the path finder over it.
            buildOccupancy();
            initUnits();
            PathFinder.setGridSize((short)GameWorld.mapWidth,(short)GameWorld.mapHeight);
            // Player units reveal fog within 3 tiles; the starting fog value 3 is odd, so mode 10
            // treats every tile as hidden.
            for(int ownUnit=0;ownUnit<100;ownUnit++)
                if(GameWorld.units[ownUnit]!=null && GameWorld.units[ownUnit][0]>0 && GameWorld.units[ownUnit][4]==GameWorld.playerSide)
                    findTargetTile(GameWorld.units[ownUnit][1],GameWorld.units[ownUnit][2],3,10,GameWorld.units[ownUnit][4],0,4);

            // Player buildings uncover a 4 by 4 area, one tile around their 2 by 2 block, setting
            // fog to 2 within the map.
            for(int ownSlot=0;ownSlot<70;ownSlot++)
            {
                if(GameWorld.buildingSlots[ownSlot]==null || GameWorld.buildingSlots[ownSlot][0]<=0 || GameWorld.buildingSlots[ownSlot][4]!=GameWorld.playerSide)
                    continue;
                for(int fogX=GameWorld.buildingSlots[ownSlot][1]-1;fogX<=GameWorld.buildingSlots[ownSlot][1]+2;fogX++)
                {
                    for(int fogY=GameWorld.buildingSlots[ownSlot][2]-1;fogY<=GameWorld.buildingSlots[ownSlot][2]+2;fogY++)
                    {
                        if(fogX>=0 && fogX<GameWorld.mapWidth && fogY>=0 && fogY<GameWorld.mapHeight)
                            GameWorld.fogGrid[fogX][fogY]=2;
                    }

                }
            }
            GameWorld.scriptVariables=new short[20];
            for(int variableIndex=0;variableIndex<GameWorld.scriptVariables.length;variableIndex++)
                GameWorld.scriptVariables[variableIndex]=0;
            Sprite.pixelBuffer=null;
            GameCanvas.sleepMs(100);
            for(int i=0;i<100;i++)
                if(GameWorld.units[i]!=null && GameWorld.units[i][0]>0)
                {
                    PathFinder.setStart(i,GameWorld.units[i][1],GameWorld.units[i][2]);
                    GameWorld.units[i][16]=0;
                }
            // actionPhase resets to 0 when the player has a hero unit on the map.
            for(int i=0;i<GameWorld.units.length;i++)
                if(GameWorld.units[i]!=null && GameWorld.units[i][14]>-1 && GameWorld.units[i][4]==GameWorld.playerSide)
                {
                    GameWorld.actionPhase=0;
                    break;
                }
            GameWorld.playState=1;
            // The cursor starts on the hero named by targetIndex, or near the centre of the camera
            // view otherwise.
            if(GameWorld.targetIndex>=0)
            {
                GameWorld.cursorTileX=GameWorld.units[GameWorld.heroes[GameWorld.targetIndex][0]][1];
                GameWorld.cursorTileY=GameWorld.units[GameWorld.heroes[GameWorld.targetIndex][0]][2];
            } else
            {
                GameWorld.cursorTileX=(GameWorld.cameraX+88)/24+1;
                GameWorld.cursorTileY=(GameWorld.cameraY+104)/24-1;
            }
            GameWorld.animFrame=0;
            GameCanvas.gameMode=10;
            GameWorld.dialogY=191;
            // For levels 2 to 10 the player's heroes get back the experience saved when the
            // previous level was won, if it exceeds what they have.
            if(GameWorld.selectedLevel>1 && GameWorld.selectedLevel<11)
            {
                for(int sideHero=GameWorld.playerSide*5;sideHero<5+GameWorld.playerSide*5;sideHero++)
                {
                    if(GameWorld.savedHeroExperience[GameWorld.selectedLevel-2][sideHero-GameWorld.playerSide*5]>GameWorld.heroes[sideHero][4])
                        GameScreenPainter.setExperience(sideHero,GameWorld.savedHeroExperience[GameWorld.selectedLevel-2][sideHero-GameWorld.playerSide*5]);
                }
            }
            addTutorialHints(id);
            GameWorld.transitionFlag=false;
            break;
        }

        default:
            break;
        }
        drawLoadBar();
    }

    /**
     * Adds tutorial hint boxes for levels 1 and 2; other levels get none.
     */
    private static void addTutorialHints(int id)
    {
        switch(id)
        {
        case 1:
            GameWorld.addHint(20,40,95,40,7,15,0);
            GameWorld.addHint(45,38,87,41,7,17,0);
            return;

        case 2:
            GameWorld.addHint(64,64,100,40,7,22,1);
            GameWorld.addHint(102,60,75,41,7,23,0);
            GameWorld.addHint(135,40,83,33,7,24,1);
            GameWorld.addHint(45,103,81,40,7,25,0);
            GameWorld.addHint(155,178,85,50,7,26,2);
            GameWorld.addHint(56,53,95,40,7,17,0);
            GameWorld.addHint(100,80,75,45,7,18,0);
            GameWorld.addHint(130,38,83,33,7,19,1);
            GameWorld.addHint(88,126,70,53,7,20,0);
            GameWorld.addHint(10,178,85,45,7,21,2);
            GameWorld.addHint(135,38,95,40,7,36,1);
            GameWorld.addHint(135,38,95,40,7,37,1);
            GameWorld.addHint(135,38,95,40,7,38,1);
            GameWorld.addHint(21,38,95,40,7,27,0);
            GameWorld.addHint(38,88,104,35,7,28,0);
            GameWorld.addHint(38,88,93,43,7,29,0);
            GameWorld.addHint(97,100,104,30,7,31,2);
            GameWorld.addHint(21,125,104,30,7,32,0);
            GameWorld.addHint(83,125,83,33,7,33,0);
            GameWorld.addHint(143,125,106,33,7,34,1);
            GameWorld.addHint(78,85,106,43,7,35,0);
            break;

        default:
            break;
        }
    }

    /**
     * Repaints the map view and a load bar whose width is 8 * (loadStep + 4): 40 pixels at step 1,
     * filling the 174-pixel clip by step 18.
     */
    private static void drawLoadBar()
    {
        GameWorld.fillRectangle(GameCanvas.screenGraphics,0,0,0,176,208);
        GameCanvas.drawMapView(GameCanvas.screenGraphics,0,0,0,0,true);
        int width=8*(GameWorld.loadStep+4);
        GameWorld.drawRectOutline(GameCanvas.screenGraphics,14540253,0,197,175,10);
        GameWorld.setClipRect(GameCanvas.screenGraphics,0,197,174,10);
        GameWorld.fillRectangle(GameCanvas.screenGraphics,56576,2,199,width,7);
    }

    /**
     * Draws the backdrop from menu sprite 3 centred at (88, 104) with a text line over it.
     */
    static void drawLoadingScreen()
    {
        GameWorld.fillRectangle(GameCanvas.screenGraphics,0,0,0,176,208);
        GameWorld.menuSprites[3].drawFrame(GameCanvas.screenGraphics,0,88,104,0,0,0);
        GameCanvas.drawTextAt(GameCanvas.screenGraphics,GameWorld.fontSprites[0],1,58,88,104,1,true);
    }
}
