/*
 * Runs the game's menu front end as a state machine keyed by currentState. setup fetches the
 * GameScreen, picks the menu music, builds the text and list arrays through loadTexts, loadData
 * and loadSlots, then enters a first state through changeState. Each frame, onKey receives the
 * elapsed time and uses it to advance image preloading, timers and sprite animation. paint then
 * draws the panel for currentState, or a progress bar while loading or quitting. Input goes
 * through onPointer to one handler per state; most move the shared cursor through onSelect and
 * change state through setState/changeState. setup must run first, because every other method
 * reads the game field it assigns.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Implements the GameLoop hooks setup, tick, cleanup, onKey, paint and onPointer. The inherited
 * frameCount doubles as loading progress: drawing and most input wait for it to reach 100. The
 * inherited state, if set, picks the first state.
 */
public final class MainMenuScreen extends GameLoop {

   // States on entry to which the score text is refreshed
   private static final byte[] cashRefreshStates =
         new byte[] {18, 11, 19, 21, 13};

   /**
    * Assigned only in setup. Every method dereferences it, so none of them may run before setup.
    */
   private GameScreen game;
   /**
    * Set only on entering state 33. From then on onKey does nothing but stop sounds or show
    * quitPage, and paint shows only the progress bar at 0.
    */
   private boolean quitting = false;
   /**
    * -1 makes the quitting onKey call stopSounds. Any other value is passed to showScreen; onKey
    * sets it to 1 when a track or event has been chosen (state 32).
    */
   private int quitPage = -1;
   /**
    * Stays -1 until the first changeState. Because changeState assigns it last, a state's setup
    * code can still compare the old value.
    */
   private byte currentState = -1;
   /**
    * One cursor is shared by every list. Depending on the state it indexes a language, menu entry,
    * car, stat, upgrade step, cup, event or page row. onSelect keeps it in range, and each state's
    * entry code in changeState resets or restores it.
    */
   private byte cursor = 0;
   /**
    * In state 4 this switches drawOptions to a confirmation frame and sends input to handleSelect
    * instead of handleMenuKey. startEquip sets it, and stopEquip or entering state 4 clears it.
    */
   private boolean equip;
   /**
    * Milliseconds left in the timed states 2, 3 and 34. onKey lowers it by each frame's delta.
    */
   private int timer;
   private short[] languageItems;
   private short[] itemList;
   private short[] subItems;
   private short[] items;
   private short[] optionMenu;
   /**
    * Three on/off labels for sound, vibration and effects. They follow the order of the first
    * three optionMenu entries, and drawSkillList pairs them by row index.
    */
   private short[] rankItems;
   private short[] play;
   private short[] subHeads;
   private short[][] subValues;
   private byte selectedCup;
   private short[] subItems2;
   private short[] fillItems;
   private short[] emptyItems;
   private short[] sub;
   /**
    * Which of the four upgrade stats states 13 and 14 show. It is taken from the cursor only when
    * state 13 is entered from 12.
    */
   private byte statIndex;
   private short[] pageItems;
   private short[] stageTypes;
   /**
    * Per stat, the upgrade step names still open to shownCar, built by loadSlots. Index 0 is the
    * next step above the current level.
    */
   private short[][] viewItems;
   private short[] stageIcons;
   private int[][] upgradeLevels;
   /**
    * Car whose image is loaded and drawn, or -1 before any setFocus. setFocus releases the old
    * image before loading a new one, so at most one car image is held through this field.
    */
   private short shownCar = -1;
   private short shownCarSprite = -1;
   /**
    * Milliseconds until scanTick's next preload pass. Integer.MAX_VALUE marks preloading as
    * finished.
    */
   private int completeDelay;
   /**
    * Next entry of GameScreen.flagTable to examine. Each entry occupies two longs: an image id and
    * its flags.
    */
   private int scanIndex;
   /**
    * Player id of the menu track chosen in setup. lastMusic remembers which id updateMusic last
    * handled, so stopMusic knows what to stop.
    */
   private int music = -1;
   private int lastMusic = -1;
   private byte[][] headerTexts;
   private byte[][] recordText;
   private byte[][][][] costTexts;
   private byte[][] sideTexts;
   private byte[][] checkpointHeader;
   private byte[][][] checkpointLabels;
   private byte[][][] checkpointTimes;
   /**
    * Zero-based page of the record grid in state 26, moved by handleDpad within 0 to pageCount -
    * 1.
    */
   private int page;
   private int pageCount;
   private int rowsPerPage;
   private byte[][] pageText;
   private byte[][][] recordValues;
   /**
    * Parallel to the shown label list. A true entry draws its row with sprite 250 instead of 249.
    */
   private boolean[] improvedFlags;
   private byte[][] tickText;
   private byte[][] statValues;
   private byte[][][] textItems;
   private byte[][] equippedText;
   /**
    * Row labels of the record grid outside challenge mode. careerResultLabels adds three rows in
    * front for challenge mode.
    */
   private static final short[] recordLabels =
         new short[] {
               90, 91, 92
         };
   private static final short[] careerResultLabels =
         new short[] {
               102, 104, 105, 90,
               91, 92
         };
   private static final short[] raceStatLabels =
         new short[] {187, 188, 189};
   private static final short[] scoreStatLabels =
         {190, 92};
   private static final short[] carStatLabels =
         {191, 192};
   
   /**
    * Scans from the end and returns at the first equal element. An empty array gives false.
    */
   private final static boolean contains(int value, byte[] array) {
       for (int i = array.length - 1; i >= 0; i--) {
         if (value == array[i]) {
            return true;
         }
      }
      return false;
   }

   /* Builds the localized text lines used by the menu panels. */
   private void loadTexts() {

      // This one array object is put into recordText, checkpointHeader and pageText, so writing
      // into it would change all three.
      byte[] raw = game.getString( 99)
            .getBytes();
      
      // Index 2 holds the score digits. changeState overwrites it when entering states in
      // cashRefreshStates and state 19.
      headerTexts = new byte[][] {
            game.getString(114).getBytes(),
            GameScreen.footer,
            GameScreen.digitsOf(game.score)
      };
      
      int plays;
      // With no plays yet, the win/play pair is replaced by two fixed letters, so the record line
      // never shows zeros.
      if ((plays = game.playCount) == 0) {
         recordText = new byte[][] {
               GameScreen.encodeText("N"),
               raw,
               GameScreen.encodeText("A")
         };
      } else {
         recordText = new byte[][] {
               GameScreen.digitsOf(game.winCount),
               raw,
               GameScreen.digitsOf(game.playCount)
         };
      }
      
      // Index 1 is overwritten with a price or sell value whenever the shop or sell list moves its
      // focus.
      sideTexts = new byte[][] {GameScreen.footer, GameScreen.EMPTY};
      
      // Indices 1 and 3 start empty and are filled with the current checkpoint number and the
      // checkpoint count on entering state 25.
      checkpointHeader = new byte[][]{
            game.getString(100).getBytes(),
            GameScreen.EMPTY,
            raw,
            GameScreen.EMPTY
         };
      
      byte[][] timeText = {GameScreen.footer,
            GameScreen.digitsOf(game.timeAccum)};
      byte[][] bonusText = {GameScreen.footer,
            GameScreen.digitsOf(game.bonus)};
      byte[][] totalText = {GameScreen.footer,
            GameScreen.digitsOf(game.timeAccum + game.bonus)};
      
      // Indices 0 and 2 are filled with the page number and page count by initPages and
      // handleDpad. Each loadTexts call replaces this array and the others above, so later fills
      // revert to EMPTY until they are made again.
      pageText = new byte[][]{
            GameScreen.EMPTY,
            raw, 
            GameScreen.EMPTY
         };
   }

   public final void setup() {
      game = GameScreen.getInstance();
      // clearedLevel picks the track directly: 0 gives 3, 1 gives 4, 2 gives 5. A higher level
      // takes a random element of the same table.
      short[] tracks = new short[] {3, 4, 5};
      if (game.clearedLevel < tracks.length) {
         music = tracks[game.clearedLevel];
      } else {
         music = tracks[game.randomInt(0, tracks.length - 1)];
      }
      languageItems = new short[] {4, 5, 6, 7, 8};
      // Must be set before initPages divides by it.
      rowsPerPage = 3;
      loadTexts();
      // At this point shownCar is still -1, so loadSlots leaves its four per-stat arrays null
      // until a car is focused.
      loadData();
      loadSlots();
      // Before the game is ready, image 259 is loaded here. changeState releases it when state 4
      // is entered from state 2.
      if (!game.ready) {
         clearSelection();
      }
      // A state preset on the inherited field wins. Otherwise a ready game opens the checkpoint
      // list (25), a game with no language chosen opens the language list (0), and anything else
      // opens the sound prompt (1).
      if (state != -1) {
         changeState(state);
      } else if (game.ready) {
         if (game.challengeMode) {
            changeState((byte) 25);
         } else {
            changeState((byte) 25);
         }
      } else if (game.language < 0) {
         changeState((byte) 0);
      } else {
         changeState((byte) 1);
      }
      game.saveProgress();
   }

   private void clearSelection() {
      game.spriteSheet.loadImage(game.resources, 259);
   }

   /**
    * Reloads only when the focus really changes. If all eight load attempts fail (about 160 ms of
    * 20 ms sleeps), shownCar and its sprite id are still switched to the new car.
    */
   private void setFocus(short focus) {
      if (focus != shownCar) {
         if (shownCar != -1) {
            game.spriteSheet.releaseImage(game.resources,
                  PieceTable.imageIds[shownCar]);
         }
         int attempt = 0;
         while (attempt < 8 &&
               !game.spriteSheet.loadImage(
                     game.resources, PieceTable.imageIds[focus])) {
            attempt++;
            GameScreen.sleepMs(20);
         }
         shownCarSprite = PieceTable.spriteIds[focus];
         shownCar = focus;
      }
   }

   /**
    * Builds every list whose contents depend on game progress. It runs once from setup; later
    * purchases rebuild only the command and sub-tab lists.
    */
   private void loadData() {
      buildCommands();
      items = new short[game.getCarCount()];
      for (int z = 0; z < items.length; z++) {
         items[z] = game.getCarName(z);
      }
      // Only open tracks are listed. handleUpgrade maps the cursor back through getOpenTrackAt, so
      // both sides must see the same open-track order.
      subItems = new short[game.countOpenTracks()];
      for (int z = 0; z < subItems.length; z++) {
         byte b = game.getOpenTrackAt(z);
         subItems[z] = game.getTrackNameAt(b);
      }
      optionMenu = new short[] {
            (short) 76, (short) 77, (short) 78, (short) 185, (short) 3
      };
      updateFlags();
      // These four ids are also the cases handleTabs switches on, so changing one here needs the
      // same change there.
      play = new short[4];
      play[0] = 119;
      play[1] = 120;
      play[2] = 121;
      play[3] = 129;
      // Only cups up to one past the last cleared level are listed, capped at cupCount. For
      // example, clearedLevel 2 with 5 cups gives 3.
      int levels =
            (game.clearedLevel + 1 > game.cupCount) ?
                  game.cupCount : game.clearedLevel + 1;
      subHeads = new short[levels];
      subValues = new short[levels][];
      for (byte z = 0; z < levels; z++) {
         subHeads[z] = game.getCupName( z);
         byte slots = game.getEventCount( z);
         subValues[z] = new short[slots];
         for (byte k = 0; k < slots; k++) {
            subValues[z][k] = game.getEventName( z, k);
         }
      }
      sub = new short[] {23, 22};
      // buildSubTabs depends on equippedCount and getCarCount, so it is called again after each
      // purchase or sale.
      buildSubTabs();
   }

   /**
    * Rebuilds the per-stat lists of upgrade steps that are still available for the focused piece,
    * starting at its current upgrade level. With no focus (shownCar -1) the four entries stay
    * null, so nothing may index them until a piece is focused.
    */
   private void loadSlots() {
      GameScreen game = this.game;
      short focus = shownCar;
      pageItems = game.upgradeNames;
      stageTypes = game.upgradeDescriptions;
      stageIcons = game.upgradeIcons;
      viewItems = new short[4][];
      costTexts = new byte[4][][][];
      upgradeLevels = new int[4][];
      if (focus > -1) {
         for (int z = 0; z < 4; z++) {
            // The current upgrade level of this stat is the first source index. For example, with
            // 5 levels and current level 2, the rows are levels 2, 3 and 4, and each array gets
            // length 3.
            int offset = game.getUpgrade(focus, z);
            short[] steps = game.upgradeLevelNames[z];
            int[] costs = game.upgradeCosts[z];
            int[] levels = game.upgradeValues[z];
            // computeSlotOffset undoes this shift using upgradeLevelNames[z].length. The two agree
            // only while that table and upgradeValues[z] have equal lengths.
            viewItems[z] = new short[levels.length - offset];
            costTexts[z] = new byte[levels.length - offset][][];
            upgradeLevels[z] = new int[levels.length - offset];
            int b = 0;
            // offset is reused as the source index and b as the destination index. Each row's cost
            // text pairs footer with the digits of that step's cost.
            for (; offset < levels.length; offset++) {
               viewItems[z][b] = steps[offset];
               costTexts[z][b] = new byte[2][];
               costTexts[z][b][0] = GameScreen.footer;
               costTexts[z][b][1] = GameScreen.digitsOf(costs[offset]);
               upgradeLevels[z][b] = levels[offset];
               b++;
            }
         }
      }
   }

   /**
    * Builds the main menu ids in display order: 31, 32 only after gameOver, 33, 34, 1 only when
    * unlocked, 36, 37. With both flags set there are 7 entries; with neither there are 5.
    */
   private void buildCommands() {
      boolean unlocked =
         GameScreen.unlocked;
         
      int count = 5 + (unlocked ? 1 : 0) + (3 * 0);

      if (game.gameOver) {
         count++;
      }
      itemList = new short[count];
      int index = 0;
      itemList[index++] = 31;
      if (game.gameOver) {
         itemList[index++] = 32;
      }
      itemList[index++] = 33;
      itemList[index++] = 34;
      if (unlocked) {
         itemList[index++] = 1;
      }
      itemList[index++] = 36;
      // The last entry is written without incrementing index, so count must match the number of
      // writes exactly or the array would be short or have a zero at the end.
      itemList[index] = 37;
   }

   /**
    * Tab 138 is always first. 140 is added while some car is still unowned, and 137 while more
    * than one is owned. For example, 1 owned of 4 gives {138, 140}, 2 of 4 gives {138, 140, 137},
    * and 4 of 4 gives {138, 137}.
    */
   private void buildSubTabs() {
      int index = 0;
      if (game.equippedCount > 1 &&
            game.equippedCount < game.getCarCount()) {
         subItems2 = new short[3];
      } else {
         subItems2 = new short[2];
      }
      subItems2[index++] = 138;
      if (game.equippedCount < game.getCarCount()) {
         subItems2[index++] = 140;
      }
      if (game.equippedCount > 1) {
         subItems2[index] = 137;
      }
      // fillItems lists pieces through getSlotOrder, emptyItems through getSlotAt. Their sizes add
      // up to getCarCount().
      fillItems = new short[game.getCarCount() - game.equippedCount];
      for (byte z = 0; z < fillItems.length; z++) {
         fillItems[z] = game.getCarName(game.getSlotOrder(z));
      }
      emptyItems = new short[game.equippedCount];
      for (byte z = 0; z < emptyItems.length; z++) {
         emptyItems[z] = game.getCarName(game.getSlotAt(z));
      }
   }

   /**
    * The array is allocated once and then rewritten in place. Label 79 stands for a set flag and
    * 80 for a cleared one.
    */
   private void updateFlags() {
      if (rankItems == null) {
         rankItems = new short[3];
      }
      rankItems[0] = game.soundEnabled ? (short) 79 : (short) 80;
      rankItems[1] = game.vibrationEnabled ? (short) 79 : (short) 80;
      rankItems[2] = game.effectsEnabled ? (short) 79 : (short) 80;
   }

   public final void tick() {
   }

   /**
    * Releases what this screen holds: the focused car image and the music player, then asks for a
    * collection. The preload constant equals the 0x2000000000000000 bit that scanTick tests in
    * flagTable.
    */
   public final void cleanup() {
      game.preloadAssets(2305843009213693952L);
      if (shownCar != -1) {
         game.spriteSheet.releaseImage(game.resources, PieceTable.imageIds
               [shownCar]);
      }
      game.soundPlayer.unloadPlayer(music);
      game.requestGc(false);
   }

   /** {@inheritDoc} */
   public final void onKey(int delta) {
      // Once quitting, no state logic runs. quitPage -1 only stops sounds; otherwise the chosen
      // screen is shown on every call.
      if (quitting) {
         if (quitPage == -1) {
            game.stopSounds();
            return;
         }
         game.showScreen(quitPage);
         return;
      }
      if (frameCount < 100) {
         scanTick(delta);
      }
      // Music is left alone in the quit state 33 and on the sound prompt 1, where the player has
      // not yet chosen sound on or off.
      if (currentState != 33 && currentState != 1) {
         updateMusic();
      }
      game.updateMarquees(delta);
      switch (currentState) {
         // The state 2 splash lasts 3000 ms and then moves on to state 3.
         case 2:
            if (timer > 0) {
               timer -= delta;
               if (timer <= 0) {
                  setState((byte) 3);
               }
            }
            break;
         case 3:
            // State 3 holds until preloading finishes (frameCount 100). While game.volume is below
            // 3 it raises the volume by one and shows state 34 before the menu; otherwise it goes
            // straight to state 4.
            if (timer > 0 && frameCount >= 100) {
               timer -= delta;
               if (timer <= 0) {
                  byte volume;
                  if ((volume = game.volume) < 3) {
                     game.setVolume(volume + 1);
                     setState((byte) 34);
                     break;
                  }
                  setState((byte) 4);
               }
            }
            break;
         case 4:
         case 6:
         case 7:
         case 11:
         case 15:
         case 16:
            game.spriteSheet.resetSlots(delta);
            break;
         case 5:
         case 14:
         case 17:
         case 18:
         case 20:
         case 22:
         case 23:
         case 24:
            advanceAnim(delta);
            break;
         case 12:
         case 13:
            // index is the upgradeCosts column of the highlighted step. The second soft-key
            // argument is 6 only when a step exists and the score covers it, the same test
            // handleSkill applies before opening state 14.
            if (currentState == 13) {
               int index = computeSlotOffset();
               if (viewItems[statIndex].length != 0 &&
                     game.score >= game.upgradeCosts[statIndex][index]) {
                  game.setCursor(3, 6);
               } else {
                  game.setCursor(3, 0);
               }
            }
            game.spriteSheet.resetSlots(delta);
            break;
         case 19:
         case 21:
            // Inside this case currentState is always 19 or 21, so only the score against the
            // focused car's price decides the cursor.
            if (currentState != 21 && currentState != 19 ||
                  game.score >= game.getCarPrice(shownCar)) {
               game.setCursor(3, 6);
            } else {
               game.setCursor(3, 0);
            }
            advanceAnim(delta);
            break;
         // The state 34 message stays for the 5000 ms set on entry, then the main menu opens.
         case 34:
            timer -= delta;
            if (timer <= 0) {
               setState((byte) 4);
            }
            break;
         default:
            break;
      }
      // State 32 is entered after a track or event is picked. Here it becomes the quit state 33
      // with quitPage 1, so the next onKey shows screen 1.
      if (currentState == 32) {
         quitPage = 1;
         setState((byte) 33);
      }
   }

   private void scanTick(int delta) {
      // Runs one preload pass at most every 64 ms. While sound is on but the menu track is not
      // playing, the pass only starts the music and waits, so loading does not go ahead of it.
      if (completeDelay <= 0 && frameCount < 100) {
         if (game.soundPlayer.enabled &&
               !game.soundPlayer.isPlaying(music)) {
            updateMusic();
            GameScreen.sleepMs(25);
            completeDelay = 64;
            return;
         }
         int count = 0;
         // One pass loads at most one image. Entries without the flag bit are stepped over without
         // loading, so a pass can cover several entries.
         while (count < 1 && scanIndex < game.entryCount) {
            int i = scanIndex << 1;
            int id = (int) GameScreen.flagTable[i + 0];
            long flags = GameScreen.flagTable[i + 1];
            boolean fail = false;
            if ((flags & 0x2000000000000000L) != 0L) {
               if (game.spriteSheet.loadImage(game.resources, id)) {
                  fail = false;
                  count++;
               } else {
                  fail = true;
               }
            }
            // A failed load leaves scanIndex unchanged and ends this pass, so the same entry is
            // retried on a later call instead of being skipped.
            if (!fail) {
               scanIndex++;
            } else {
               break;
            }
            // Progress runs from 15 to 100 over the entries. For example, with 40 entries, after
            // loading entry 9 (scanIndex 10, count 1) frameCount is 15 + 85 * 11 / 40 = 38.
            frameCount = 15 + 85 * (count + scanIndex) / game.entryCount;
         }
         if (frameCount < 100) {
            completeDelay = 64;
            return;
         }
         // Once frameCount reaches 100, the next call only subtracts delta from this huge value,
         // which keeps the first branch from running again.
         completeDelay = Integer.MAX_VALUE;
         return;
      }
      completeDelay -= delta;
   }

   /**
    * Maps the cursor in the shortened step list back to a column of the full upgrade tables. For
    * example, with 5 level names, 3 listed steps and cursor 1, the result is 3.
    */
   private int computeSlotOffset() {
      int offset = cursor + game.upgradeLevelNames[statIndex].length
            - viewItems[statIndex].length;
      return offset;
   }

   private void advanceAnim(int delta) {
      game.spriteSheet.resetSlots(delta);
   }

   /** {@inheritDoc} */
   public final void paint(Graphics graphics) {
      // State 2 draws even while loading, so its splash shows during preloading. Every other state
      // waits for frameCount 100 and is hidden while quitting.
      if (frameCount >= 100 && !quitting || currentState == 2) {
         switch (currentState) {
            case 0:
            case 8:
               drawItemList(graphics);
               return;
            case 1:
               drawConfirm(graphics);
               return;
            case 2:
               drawMessage(graphics);
               return;
            case 3:
               drawResult(graphics);
               return;
            case 4:
               drawOptions(graphics);
               return;
            case 5:
               drawPortrait(graphics);
               return;
            case 6:
               drawEquipList(graphics);
               return;
            case 7:
               drawSkillList(graphics);
               return;
            case 9:
               drawTip(graphics);
               return;
            case 10:
               drawNote(graphics);
               return;
            case 11:
               drawEquip(graphics);
               return;
            case 12:
            case 13:
            case 14:
               drawDetail(graphics);
               return;
            case 15:
               drawSkillTree(graphics);
               return;
            case 16:
               drawLevels(graphics);
               return;
            case 17:
               drawSubTabs(graphics);
               return;
            case 18:
               drawSimpleList(graphics);
               return;
            case 19:
            case 21:
               drawSelectedItem(graphics);
               return;
            case 20:
            case 22:
               drawDialog(graphics, 140);
               return;
            case 23:
               drawSelectedSkill(graphics);
               return;
            case 24:
               drawDialog(graphics, 137);
               return;
            case 25:
               drawBoxList(graphics);
               return;
            case 26:
               drawPageGrid(graphics);
               return;
            case 27:
               drawSpecs(graphics);
               return;
            case 28:
               drawPopup(graphics);
               return;
            case 29:
               drawGauge(graphics);
               return;
            case 30:
               drawStatistics(graphics);
               return;
            case 31:
               drawSlotPicker(graphics);
               return;
            case 34:
               drawIntroResult(graphics);
               return;
            case 35:
               drawBackground(graphics);
               drawFrame(graphics, 20);
               break;
            case 36:
               drawBackground(graphics);
               drawFrame(graphics, 185);
               return;
            default:
               break;
         }
         return;
      }
      // The fallback for loading and quitting: the background plus a progress bar, held at 0 when
      // quitting.
      drawBackground(graphics);
      game.drawProgressBarAtBottom(graphics, quitting ? 0 : frameCount);
   }

   private void drawBackground(Graphics g) {
      boolean flag;
      // The full-screen backdrop is used only when the sprite sheet reports image 169 loaded.
      // Before that, the screen is cleared to black.
      if ((flag = game.spriteSheet.isLoaded(169))) {
         game.spriteSheet.drawCommands( g,  206, 0, 0, 0);
         return;
      }
      g.setColor(0x0);
      g.fillRect(0, 0, game.getWidth(), game.getHeight());
   }

   private void drawTitle(Graphics g, short text) {
      game.spriteSheet.drawCommands( g, 251, 0, game.getCenterX(), 14);
      game.drawTextAt( g, text, game.getFont(3), game.getCenterX(), 14, 3);
   }

   /**
    * The text width between the arrows comes out as 132 - 2 * offset: 122 pixels when arrows are
    * drawn at x ± 66, and 142 when there are none.
    */
   private void drawHeader(Graphics g, short thumb, boolean arrows) {
      int x = game.getCenterX();
      game.spriteSheet.drawCommands( g,  251, 0, x, 32);
      int offset;
      if (arrows) {
         offset = 5;
         game.spriteSheet.drawCommands( g,  213, 0, x - 66, 32);
         game.spriteSheet.drawCommands( g,  212, 0, x + 66, 32);
      } else {
         offset = -5;
      }
      BitmapFont font = game.getFont(1);
      int width = (x + 66 - offset) -
            (x - 66 + offset);
      game.drawScrollingLine(0,  g, thumb, font, x, 32, width, 3);
   }

   private void drawItemList(Graphics g) {
      drawBackground(g);
      game.drawList(g, 0, 50, languageItems, cursor);
      game.drawSoftKeys(g);
   }

   private void drawConfirm(Graphics g) {
      GameScreen game;
      (game = this.game).spriteSheet.drawCommands(g, 206, 0, 0, 0);
      int x = game.getCenterX();
      int y = game.getCenterY();
      // The box is the text width plus 10, centred horizontally. A 5-pixel black border surrounds
      // it, and the 20-pixel-high inner box starts 10 above centre, so the text sits in its
      // middle.
      int width = game.measureString(45, game.getFont(1)) + 10;
      x -= (width >> 1);
      y -= 10;
      g.setColor(0);
      g.fillRect(x - 5, y - 5, width + 10, 30);
      game.spriteSheet.applyColor(g, 14);
      g.fillRect(x, y, width, 20);
      game.drawTextAt(g, 45, game.getFont(1), game.getCenterX(),
            game.getCenterY(), 3);
      this.game.drawSoftKeys(g);
   }

   private void drawMessage(Graphics g) {
      g.setColor(0x0);
      g.fillRect(0, 0, game.getWidth(), game.getHeight());
      game.spriteSheet.drawCommands(g, 125, 0,
            game.getCenterX(), game.getCenterY());
   }

   private void drawResult(Graphics g) {
      g.setColor(0x0);
      g.fillRect(0, 0, game.getWidth(), game.getHeight());
      game.spriteSheet.drawCommands(g, 248, 0,
            game.getCenterX(), game.getCenterY());
      game.drawSoftKeys(g);
   }

   private void drawBackdrop(Graphics g) {
      game.spriteSheet.drawCommands( g,  208, 0, 0, 0);
   }

   private void drawOptions(Graphics g) {
      if (equip) {
         drawBackground(g);
         drawFrame( g, 33);
         game.drawSoftKeys(g);
         return;
      }
      drawBackdrop(g);
      // Centres the list vertically using 12 pixels per entry plus 15 of padding. For example, 6
      // entries give 87 / 2 = 43, so the list starts 43 above the centre.
      int height = itemList.length * 12 + 10 + 5;
      height >>= 1;
      int y = game.getCenterY() - height;
      game.drawSelectableList(g, 0, y, itemList,
            cursor, GameScreen.boardSize, 12, 5, 5, 5, 5, 25, true);
      game.drawSoftKeys(g);
   }

   private void drawEquipList(Graphics g) {
      game.spriteSheet.drawCommands( g,  206, 0, 0, 0);
      drawTitle( g, (short) 134);
      int height = subItems.length * 12 + 10 + 5;
      height >>= 1;
      int y = game.getCenterY() - height;
      game.drawScrollableList(g, 0, y, subItems, 8, cursor,
            144, 12, 5, 5, 5, 5, 16, true);
      game.drawSoftKeys(g);
   }

   /**
    * Draws a label at the left and a 93-pixel bar ending 4 pixels from the right edge. When
    * activeMode is on, base shifts the frame and marker sprite ids; with it off, the base ids are
    * used whatever the level.
    */
   private void drawSlider(Graphics g, int centerX, int y, int label,
         int base, int scaled, boolean activeMode) {
      int right;
      int x2 = (right = game.getWidth() - 4) - 93;
      int frameX = right - 93;
      game.drawTextAt(g, label, game.getFont(1), 4, y, 6);
      int frame;
      int pageIcon;
      if (activeMode) {
         frame = 223 + base;
         pageIcon = 228 + base;
      } else {
         frame = 223;
         pageIcon = 228;
      }
      game.spriteSheet.drawCommands(g, 233, 0, right, y);
      // The clip stops the marker from drawing left of the bar's start. It is reset to the full
      // screen right afterwards.
      g.setClip(x2, 0, game.getWidth() - x2, game.getHeight());
      // 6094848 is 93 << 16, matching the 93-pixel span, so the scaled value is turned into a
      // pixel position along the bar.
      int point = FixedMath.mul(scaled, 6094848) >> 16;
      game.spriteSheet.drawCommands( g,  pageIcon, 0, point + x2, y);
      g.setClip(0, 0, game.getWidth(), game.getHeight());
      game.spriteSheet.drawCommands( g,  frame, 0, frameX, y);
   }

   private void drawStats(Graphics g, boolean showRank, boolean showText,
         boolean showScores) {
      int x = game.getCenterX();
      if (showScores) {
         // With showText off, level stays 0, so every bar shows the car's base value. With it on,
         // each bar uses that stat's current upgrade level.
         byte level = 0;
         if (showText) {
            level = game.getUpgrade(shownCar, 0);
         }
         // The four stat bars are 13 pixels apart, from y 50 to 89. Each passes its upgrade level
         // as the sprite base.
         drawSlider( g, x, 50, 171,
                  game.getUpgrade(shownCar, 0),
                  game.getScaledA(shownCar, level), showText);
         if (showText) {
            level = game.getUpgrade(shownCar, 1);
         }
         drawSlider( g, x, 63, 172,
                  game.getUpgrade(shownCar, 1),
                  game.getScaledB(shownCar, level), showText);
         if (showText) {
            level = game.getUpgrade(shownCar, 2);
         }
         drawSlider(g, x, 76, 173,
                  game.getUpgrade(shownCar, 2),
                  game.getScaledC(shownCar, level), showText);
         if (showText) {
            level = game.getUpgrade(shownCar, 3);
         }
         drawSlider( g, x, 89, 174,
                  game.getUpgrade(shownCar, 3),
                  game.getScaledD(shownCar, level), showText);
      }
      int itemsY = game.getHeight() - 56;
      game.spriteSheet.drawCommands( g,  shownCarSprite, 0, game.getCenterX(), itemsY);
      // Only the shop and sell views pass true here. They show sideTexts, whose index 1 holds the
      // price or sell value of the focused car.
      if (showRank) {
         int iconx = game.getCenterX() + 50;
         game.spriteSheet.drawCommands( g,  210, 0, iconx, 120);
         game.drawLines( g, sideTexts, game.getFont(1), iconx, 120, 33);
      }
   }

   private void drawPortrait(Graphics g) {
      game.spriteSheet.drawCommands( g,  207, 0, 0, 0);
      drawTitle( g, (short) 133);
      // The header names items[cursor], while the stats use shownCar. The two stay in step because
      // handleTab refocuses on each cursor move and changeState focuses currentCar when entering
      // state 5.
      drawHeader( g, items[cursor], true);
      drawStats(g, false, false, true);
      game.drawSoftKeys(g);
   }

   private void drawSkillList(Graphics g) {
      drawBackdrop(g);
      GameScreen game;
      SpriteBank sprites;
      int width = (sprites = (game = this.game).spriteSheet).
            getBoundsWidth( 236, 0);
      int x = (game.getWidth() - width) >> 1;
      int y = x + 5;
      y += 2;
      BitmapFont font = game.getFont(1);
      int x2 = game.getCenterX();
      int y2 = 51;
      sprites.applyColor(g, 0);
      g.fillRect( x, 51, width, 16);
      game.drawTextAt(g, 34, game.getFont(3), y, 59, 6);
      y2 += 22;
      for (int i = 0; i < optionMenu.length; i++) {
         sprites.drawCommands(g, 237, 0, x2, y2);
         if (i == cursor) {
            sprites.drawCommands(g, 213, 0, x2 + 56, y2);
         }
         int trim;
         // Rows with an on/off label get a text field 35 pixels narrower, leaving room for that
         // label at x2 + 46.
         if (i < rankItems.length) {
            trim = width - 64;
         } else {
            trim = width - 29;
         }
         if (i == cursor) {
            // Only the highlighted row scrolls. The others are drawn under a temporary clip, which
            // is restored so later drawing is not cut off.
            game.drawScrollingLine( 0, g, optionMenu[i], font, x2 - 54, y2, trim, 6);
         } else {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            g.setClip(x2 - 54, clipY, trim, clipHeight);
            game.drawTextAt(g, optionMenu[i], font, x2 - 54, y2, 6);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
         }
         if (i < rankItems.length) {
            sprites.drawCommands(g, 238, 0, x2 + 46, y2);
            game.drawTextAt(g, rankItems[i], font, x2 + 46, y2, 10);
         }
         y2 += 13;
      }
      y2 -= 3;
      sprites.drawCommands(g, 236, 0, x2, y2);
      game.drawSoftKeys(g);
   }

   private void drawTip(Graphics g) {
      drawBackground(g);
      game.drawPanel(g, 37);
      game.drawSoftKeys(g);
   }

   private void drawNote(Graphics g) {
      drawBackground(g);
      game.drawPanel(g, 36);
      game.drawSoftKeys(g);
   }

   private void drawEquip(Graphics g) {
      this.game.spriteSheet.drawCommands( g,  206, 0, 0, 0);
      drawTitle( g, (short) 113);
      GameScreen game;
      BitmapFont font = (game = this.game).getFont(1);
      int x = game.getCenterX();
      int x2 = x - 72;
      int x3 = x + 72;
      game.spriteSheet.drawCommands( g,  209, 0, x, 70);
      // The score header and "played" line sit left-aligned at x2, and the win/play record sits
      // right-aligned at x3. The current car's name scrolls within the board width plus 10.
      game.drawLines( g, headerTexts, font, x2, 27, 20);
      game.drawTextAt(g, 115, font, x2, 38, 20);
      game.drawLines( g, recordText, font, x3, 38, 24);
      game.drawTextAt(g, 118, font, x2, 49, 20);
      int width = GameScreen.boardSize + 10;
      game.drawScrollingLine( 1,  g, game.getCarName(game.currentCar),
            font, x2, 60, width, 20);
      // The garage command list starts at y 121, below the car sprite drawn at y 91.
      game.drawList(g, 0, 121, play, cursor);
      game.spriteSheet.drawCommands( g,  shownCarSprite, 0, x, 91);
      game.drawSoftKeys(g);
   }

   private void drawDetail(Graphics g) {
      GameScreen game;
      BitmapFont font = (game = this.game).getFont(1);
      SpriteBank sprites = this.game.spriteSheet;
      int x = this.game.getCenterX() + 11;
      int y = this.game.getCenterY() + 39;
      this.game.spriteSheet.drawCommands(g, 206, 0, 0, 0);
      sprites.drawCommands( g,  211, 0, this.game.getCenterX() + 88,
            this.game.getCenterY() + 110);
      sprites.drawCommands(g, shownCarSprite, 0, x, y);
      drawFooter(g);
      
      // State 12 shows the four stat icons 38 pixels apart, starting at centerX - 57, with a
      // highlight on the cursor's icon. States 13 and 14 show the open steps of statIndex.
      if (currentState == 12) {
         drawTitle( g, (short) 119);
         drawHeader( g, pageItems[cursor], true);
         for (int i = 0; i < 4; i++) {
            int x2 = this.game.getCenterX() - 57;
            sprites.drawCommands( g,  stageIcons[i], 0,
                  x2 + i * 38, 60);
            if (i == cursor) {
               sprites.drawCommands( g,  257, 0, x2 + i * 38, 60);
            }
         }
      } else {
         drawTitle( g, (short) 119);
         drawHeader( g, stageTypes[statIndex], false);
         int centerX = this.game.getCenterX();
         short[] steps = viewItems[statIndex];
         byte[][][] text;
         // With no steps left, the text wrapped on entering state 13 is drawn in place of the
         // list.
         if ((text = costTexts[statIndex]).length == 0) {
            this.game.drawLineList( g, font, 10, centerX, 60, 17);
         } else {
            int x2 = centerX - 74;
            int x3 = centerX + 74;
            int y2 = 53;
            // One row per remaining step, 13 pixels apart from y 53: name left, cost right,
            // highlight on the cursor row.
            for (int i = 0; i < text.length; i++) {
               this.game.spriteSheet.drawCommands( g,  234, 0, centerX, y2);
               this.game.drawTextAt(g, steps[i],
                     this.game.getFont(1), x2, y2 - 3, 36);
               this.game.drawLines(g, text[i],
                     this.game.getFont(1), x3, y2 - 3, 40);
               if (i == cursor) {
                  this.game.spriteSheet.drawCommands( g,  259, 0, centerX, y2);
               }
               y2 += 13;
            }
            // The bar shows the level the highlighted step would reach, which is why 1 is added to
            // the table column from computeSlotOffset.
            int slot = computeSlotOffset() + 1;
            int barY = y2;
            int scaled = this.game.getScaledValue(shownCar, statIndex, slot);
            drawSlider( g, 0, barY, pageItems[statIndex],
                  slot, scaled, true);
            // State 14 adds a confirmation box under the bar. It uses the lines wrapped on entry
            // (8 pixels each, plus 4) and is centred in the space between the bar and the bottom
            // 17 pixels.
            if (currentState == 14) {
               y2 += 13;
               int height = game.lineCount * 8 + 4;
               int boxX = centerX - 70;
               int boxY = y2 + (this.game.getHeight() - y2 - 17 - height >> 1);
               g.setColor(0x0);
               g.fillRect(boxX - 5, boxY - 5, 150, height + 10);
               game.spriteSheet.applyColor(g, 14);
               g.fillRect(boxX, boxY, 140, height);
               game.drawLineList( g, font, 8, game.getCenterX(),
                     boxY + (height >> 1), 3);
            }
         }
      }
      this.game.drawSoftKeys(g);
   }

   private void drawSkillTree(Graphics g) {
      GameScreen game;
      SpriteBank sprites = (game = this.game).spriteSheet;
      BitmapFont font = game.getFont(1);
      this.game.spriteSheet.drawCommands( g,  206, 0, 0, 0);
      drawTitle( g, (short) 121);
      // Same cup count as loadData and handlePages: cleared cups plus one, at most cupCount. Rows
      // are 39 pixels apart from y 59.
      int levels = (game.clearedLevel + 1 > game.cupCount) ?
            game.cupCount : game.clearedLevel + 1;
      for (int i = 0; i < levels; i++) {
         sprites.drawCommands(g,
               game.getCupBanner( (byte) i), 0, 9, 59 + i * 39);
         if (i == cursor) {
            game.drawScrollingLine( 0, g, subHeads[i], font,
                  9, 59 + i * 39, 120, 6);
         } else {
            game.drawTextAt(g, subHeads[i], font, 9, 59 + i * 39, 6);
         }
         if (i == cursor) {
            sprites.drawCommands(g,
                  136, 0, 9, 59 + i * 39);
         }
      }
      this.game.drawSoftKeys(g);
   }

   private void drawLevels(Graphics g) {
      GameScreen game;
      (game = this.game).spriteSheet.drawCommands(g, 206, 0, 0, 0);
      int x = game.getCenterX() - 73;
      drawTitle( g, (short) 121);
      game.spriteSheet.drawCommands(g,
            game.getCupHeader(selectedCup), 0, game.getCenterX(), 40);
      game.drawTextAt(g, 122, game.getFont(3), x, 40, 6);
      game.drawList(g, 0, 65, subValues[selectedCup],
            cursor);
      int scrollY = 75;
      // A completion mark goes beside each finished event, one cellSize per row from y 75, in step
      // with drawList's rows.
      for (byte k = 0; k < (byte) subValues[selectedCup].length; k++) {
         if (game.isCompleted(selectedCup, k)) {
            game.spriteSheet.drawCommands(g, 178, 0, 16, scrollY);
         }
         scrollY += GameScreen.cellSize;
      }
      game.drawSoftKeys(g);
   }

   /**
    * An 80 by 14 score box whose bottom edge lies 16 pixels above the screen bottom, with
    * headerTexts centred in it.
    */
   private void drawFooter(Graphics g) {
      int centerX = game.getCenterX();
      int y = game.getHeight() - 16;
      int x = centerX - 40;
      game.spriteSheet.applyColor(g, 0);
      g.fillRect(x, y - 14, 80, 14);
      game.drawLines(g, headerTexts, game.getFont(1),
            centerX, y - 7, 3);
   }

   private void drawSubTabs(Graphics g) {
      game.spriteSheet.drawCommands( g,  207, 0, 0, 0);
      drawTitle( g, (short) 120);
      // Centres the tab list vertically from its entry count and the list metrics of GameScreen.
      int y = game.getCenterY() - ((subItems2.length - 1) * GameScreen.cellSize)
            - GameScreen.borderSize - GameScreen.lineGap;
      game.drawList(g, 0, y, subItems2, cursor);
      game.drawSoftKeys(g);
   }

   private void drawDialog(Graphics g, int title) {
      game.spriteSheet.drawCommands( g,  207, 0, 0, 0);
      // Calling with showScores false skips the stat bars, so only the car sprite is drawn under
      // the confirmation frame.
      drawStats(g, false, false, false);
      drawFrame( g, title);
      game.drawSoftKeys(g);
   }

   private void drawSelectedItem(Graphics g) {
      game.spriteSheet.drawCommands( g,  207, 0, 0, 0);
      drawTitle( g, (short) 136);
      drawHeader( g, items[shownCar], true);
      drawStats(g, true, true, true);
      drawFooter(g);
      // The extra sprite is drawn only while the score cannot cover the focused car's price, the
      // same test handlePrice uses before allowing a purchase.
      if (game.score < game.getCarPrice(shownCar)) {
         drawLogo(g);
      }
      game.drawSoftKeys(g);
   }

   private void drawSelectedSkill(Graphics g) {
      game.spriteSheet.drawCommands( g,  207, 0, 0, 0);
      drawTitle( g, (short) 137);
      drawHeader( g, items[shownCar], true);
      drawStats(g, true, true, true);
      drawFooter(g);
      game.drawSoftKeys(g);
   }

   private void drawSimpleList(Graphics g) {
      game.spriteSheet.drawCommands( g,  207, 0, 0, 0);
      drawTitle( g, subItems2[0]);
      // The header arrows appear only when there is more than one owned car to cycle through.
      boolean multiple = (game.equippedCount > 1);
      drawHeader( g, items[shownCar], multiple);
      drawStats(g, false, true, true);
      game.drawSoftKeys(g);
   }

   private void drawBoxList(Graphics g) {
      drawBackground(g);
      GameScreen game;
      SpriteBank sprites = (game = this.game).spriteSheet;
      BitmapFont font = game.getFont(1);
      int[] checkpoints = this.game.checkpoints;
      // With no checkpoint data, one row holds a message, and the panel is as wide as that text
      // plus 10. Otherwise it is 146 wide, with one 11-pixel row per checkpoint.
      int rows = checkpoints == null ? 1 : checkpoints.length;
      int listHeight = rows * 11;
      int panelWidth = 146;
      if (checkpoints == null) {
         panelWidth = game.measureString(175, font) + 10;
      }
      int outerWidth = panelWidth + 10;
      // The panel is a 16-pixel title band, the rows and an 8-pixel bottom band, centred
      // vertically. For example, 4 checkpoints give 44 + 24 = 68 pixels.
      int y = (game.getHeight() - (listHeight + 16 + 8)) >> 1;
      int panelTop = y + 16;
      int panelBottom = panelTop + listHeight;
      int rowX = this.game.getCenterX() - (panelWidth >> 1) - 5;
      int contentX = rowX + 5;
      int rightX = contentX + panelWidth;
      int txtX1 = contentX + 6;
      int txtX2 = rightX - 21;
      sprites.applyColor(g, 0);
      g.fillRect( rowX, y, outerWidth, 16);
      g.fillRect( rowX, panelTop, 5, listHeight);
      g.fillRect( rightX, panelTop, 5, listHeight);
      g.fillRect( rowX, panelBottom, outerWidth, 8);
      sprites.applyColor(g, 2);
      g.fillRect(contentX, panelTop, panelWidth, listHeight);
      if (checkpoints == null) {
         game.drawTextAt( g, 175, font, this.game.getCenterX(), panelTop + 3 + 2, 3);
      } else {
         game.drawLines( g, checkpointHeader, this.game.getFont(3), rightX - 2, y + 8, 10);
         for (int i = 0; i < checkpoints.length; i++) {
            // The row at actionCode is marked, matching the current number that changeState wrote
            // into checkpointHeader.
            if (i == this.game.actionCode) {
               sprites.drawCommands( g,  215, 0, rowX, panelTop + i * 11);
            }
            int rowY = panelTop + i * 11 + 3;
            game.drawLines( g, checkpointLabels[i], font, txtX1, rowY, 20);
            game.drawLines( g, checkpointTimes[i], font, txtX2, rowY, 24);
         }
      }
      this.game.drawSoftKeys(g);
   }

   private void drawSlotPicker(Graphics g) {
      drawBackground(g);
      drawTitle( g, (short) 87);
      int y = this.game.getCenterY() - GameScreen.cellSize -
            GameScreen.borderSize - GameScreen.lineGap;
      this.game.drawList(g, 0, y, sub, cursor);
      int labelY = y - 23;
      GameScreen game;
      (game = this.game).spriteSheet.drawCommands( g,  251, 0, game.getCenterX(), labelY);
      game.drawTextAt(g, 106, game.getFont(1), game.getCenterX(), labelY, 3);
      this.game.drawSoftKeys(g);
   }

   private void drawPageGrid(Graphics g) {
      drawBackground(g);
      GameScreen game;
      SpriteBank sprites = (game = this.game).spriteSheet;
      BitmapFont font = game.getFont(1);
      BitmapFont font2 = game.getFont(3);
      short[] items = 
            (this.game.challengeMode ? careerResultLabels : recordLabels);
      // Rows on the last page are the remainder, or a full page when the count divides evenly.
      // Both label lists have a multiple of 3 rows, so every page is full.
      int lastRows = (items.length % rowsPerPage == 0 ? rowsPerPage :
            items.length % rowsPerPage);
      int rows = page == pageCount - 1 ? lastRows : rowsPerPage;
      int rowHeight = sprites.getBoundsHeight( 249, 0);
      int rowWidth = sprites.getBoundsWidth( 249, 0);
      int dataHeight = rows * rowHeight;
      int headerHeight = sprites.getBoundsHeight( 241, 0);
      int panelHeight = headerHeight + dataHeight + 21 + 8;
      int panelWidth = rowWidth + 10;
      int y = (game.getHeight() - panelHeight) >> 1;
      int rowsY = y + headerHeight;
      int x = (game.getWidth() - panelWidth) >> 1;
      int rowsX = x + 5;
      // Positions of the header text and row columns come from anchor points of sprites 241 and
      // 249, so they follow the artwork rather than fixed offsets.
      int headerCenter = rowsX + (rowWidth >> 1);
      int titleY = y + sprites.getAnchorY(
         241, 0, 0);
      int valueY = y + sprites.getAnchorY(
         241, 0, 1);
      int extraY = y + sprites.getAnchorY(
         241, 0, 2);
      int rightX = rowsX + rowWidth - 26;
      int leftX = rightX - 26;
      int footerY = rowsY + dataHeight + 21 - 9;
      int timeX = headerCenter + sprites.getAnchorX( 249, 0, 0);
      int countX = headerCenter + sprites.getAnchorX( 249, 0, 1);
      int timeY = rowsY + sprites.getAnchorY( 249, 0, 0);
      int countY = rowsY + sprites.getAnchorY( 249, 0, 1);
      sprites.drawCommands( g,  241, 0, headerCenter, y);
      sprites.applyColor(g, 0);
      g.fillRect( x, rowsY, 5, dataHeight + 21);
      g.fillRect( rowsX + rowWidth, rowsY, 5, dataHeight + 21);
      g.fillRect( x, rowsY + dataHeight + 21, panelWidth, 8);
      sprites.applyColor(g, 14);
      g.fillRect( rowsX, rowsY + dataHeight, rowWidth, 21);
      game.drawTextAt(g, 89, font, headerCenter, titleY, 17);
      game.drawTextAt(g,
            game.getTrackNameAt(game.selectedIndex), font2, headerCenter,
            valueY, 17);
      game.drawScrollingLines(0, g, tickText, font, headerCenter, extraY,
            countX - timeX, 17);
      game.drawLines(g, pageText, font2,
            rightX, footerY, 3);
      game.drawTextAt(g, 98, font2, leftX,
            footerY, 10);
      // Arrows appear only in directions handleDpad will actually move.
      if (page > 0) {
         sprites.drawCommands( g,  240, 0, rightX - 16, footerY);
      }
      if (page < pageCount - 1) {
         sprites.drawCommands( g,  239, 0, rightX + 16, footerY);
      }
      for (int z = 0; z < rows; z++) {
         // z2 is the row's index in the full label list. For example, page 1 with 3 rows per page
         // starts at label 3.
         int z2 = z + (rowsPerPage * page);
         sprites.drawCommands( g,  (improvedFlags[z2] ? 250 : 249), 0,
                  headerCenter, rowsY + (z * rowHeight));
         game.drawTextAt(g, items[z2], font, timeX, timeY +
                (z * rowHeight), 20);
         game.drawLines(g, recordValues[z2], font,
                  countX, countY + (z * rowHeight), 24);
      }
      this.game.drawSoftKeys(g);
   }

   private void initPages() {
      short[] items = 
            (game.challengeMode ? careerResultLabels : recordLabels);
      page = 0;
      // Integer division. It is exact for the 3- and 6-row lists, giving 1 or 2 pages.
      pageCount = items.length / rowsPerPage;
      pageText[0] = GameScreen.digitsOf(page + 1);
      pageText[2] = GameScreen.digitsOf(pageCount);
      // The values are built only on the first entry to state 26. After that the cached arrays
      // keep the layout and numbers from that time.
      if (recordValues == null) {
         int index = game.selectedIndex;
         byte[] raw = game.getString( 93)
               .getBytes();
         tickText = new byte[][] {
               game.getString( 30).getBytes(),
               GameScreen.encodeText(FixedMath.formatDecimal(game.ticks << 3)),
               game.getString( 110).getBytes()
         };
         int time = game.getBestTime(index);
         int count = game.getBestCount(index);
         int score = game.getBestScore(index);
         int bonus = game.bonus;
         int time2 = game.timeAccum;
         int totalTime = bonus + time2;
         recordValues = new byte[items.length][][];
         int offset = 0;
         // The six-row challenge layout puts bonus, time and their total first, always drawn as
         // not improved, then the three best records at offset 3.
         if (recordValues.length > 3) {
            offset = 3;
            recordValues[0] = new byte[][] {
                  GameScreen.footer, GameScreen.digitsOf(bonus)
            };
            recordValues[1] = new byte[][] {
                  GameScreen.footer, GameScreen.digitsOf(time2)
            };
            recordValues[2] = new byte[][] {
                  GameScreen.footer, GameScreen.digitsOf(totalTime)
            };
            improvedFlags = new boolean[] {
                  false, false, false,
                  game.timeImproved, game.countImproved, game.scoreImproved
            };
         } else {
            improvedFlags = new boolean[] {
                  game.timeImproved,
                  game.countImproved,
                  game.scoreImproved
            };
         }
         // A zero best time, count or score shows the placeholder text instead of a formatted
         // zero.
         if (time == 0) {
            recordValues[0 + offset] = new byte[][] {raw};
         } else {
            recordValues[0 + offset] = GameScreen.formatTime(time);
         }
         if (count == 0) {
            recordValues[1 + offset] = new byte[][] {raw};
         } else {
            recordValues[1 + offset] = GameScreen.formatTime(count);
         }
         if (score == 0) {
            recordValues[2 + offset] = new byte[][] {raw};
            return;
         }
         recordValues[2 + offset] = new byte[][] {
               GameScreen.footer,
               GameScreen.digitsOf(score)
         };
      }
   }

   private void drawSpecs(Graphics g) {
      drawBackground(g);
      GameScreen game;
      SpriteBank sprites = (game = this.game).spriteSheet;
      BitmapFont font = game.getFont(1);
      BitmapFont font2 = game.getFont(3);
      int x = game.getCenterX();
      int x2 = x - 75;
      int y2 = game.getHeight() - 20;
      int y3 = y2 - 30;
      byte value1 = game.challengeLevel;
      // Text positions come from anchors of sprites 252 (top block) and 253 (bottom block, at
      // height - 20).
      int y4 = 9 + sprites.getAnchorY( 252, 0, 0);
      int y5 = 9 + sprites.getAnchorY( 252, 0, 1);
      int y6 = y2 + sprites.getAnchorY( 253, 0, 0);
      sprites.drawCommands( g,  252, 0, x, 9);
      // The two rows use challengeLevel and the next level, so challengeLevel + 1 must stay within
      // subHeads and bannerIds must hold at least 2 * (challengeLevel + 1) + 1 entries.
      sprites.drawCommands(g,
            KeyCodes.bannerIds[value1 << 1], 0, x2, 59);
      game.drawTextAt(g, 123, font2, x, y4, 17);
      game.drawLineList( g, font, 9,
            x, y5, 17);
      game.drawTextAt(g, subHeads[value1], font, x2, 59, 6);
      sprites.drawCommands(g, 253, 0, x, y2);
      sprites.drawCommands(g,
            KeyCodes.bannerIds[(value1 + 1) << 1], 0, x2, y3);
      game.drawTextAt(g, 125, font2, x, y6, 17);
      game.drawTextAt(g, subHeads[value1 + 1], font, x2,
            y3, 6);
      this.game.drawSoftKeys(g);
   }

   private void drawPopup(Graphics g) {
      drawBackground(g);
      int panelWidth = game.getWidth() - 20;
      int panelHeight = game.getHeight() - 50;
      int panelX = (game.getWidth() >> 1) - (panelWidth >> 1);
      int panelY = (game.getHeight() >> 1) - (panelHeight >> 1);
      int textWidth = panelWidth - 10 - 10;
      BitmapFont font;
      int lineHeight = (font = game.getFont( 1))
            .frameHeight + 4;
      int x = game.getWidth() >> 1;
      int titleX = x;
      int bottomX = x;
      int textBottomY = game.getHeight() - 25 - 5 - 5;
      game.spriteSheet.applyColor(g, 0);
      g.fillRect( panelX, panelY, panelWidth, panelHeight);
      game.spriteSheet.applyColor(g, 14);
      g.fillRect( panelX + 5, panelY + 5,
            panelWidth - 10, panelHeight - 10);
      // wrapString replaces the game's single set of wrapped lines, so each wrap has to be drawn
      // before the next wrap overwrites it.
      game.wrapString(193, font,
            textWidth);
      game.drawLineList(g, font, lineHeight,
            titleX, 35, 17);
      int titleSize = game.lineCount * lineHeight;
      game.wrapString(194, font,
            textWidth);
      game.drawLineList(g, font, lineHeight,
            bottomX, textBottomY, 33);
      int size = game.lineCount * lineHeight;
      // Centres the middle line in the gap between the top text (starting at 35) and the bottom
      // text (ending at height - 35). For example, height 208, top 20 and bottom 30 pixels give 55
      // + (208 - 65 - 55) / 2 = 99.
      int bottomY = 35 + titleSize
            + (game.getHeight() - (game.getHeight() - textBottomY + size)
                  - (35 + titleSize) >> 1);
      game.spriteSheet.applyColor(g, 3);
      g.fillRect(15, bottomY - 2, panelWidth - 10,
            lineHeight);
      // The middle message depends on cleared levels: one text for 1, another for 2, and a third
      // for every other value.
      switch (game.clearedLevel) {
         case 1:
            game.drawTextAt(g, 195, font, x, bottomY, 17);
            break;
         case 2:
            game.drawTextAt(g, 196, font, x, bottomY, 17);
            break;
         default:
            game.drawTextAt(g, 197, font, x, bottomY, 17);
            break;
      }
      game.drawSoftKeys(g);
   }

   private void drawGauge(Graphics g) {
      drawBackground(g);
      GameScreen game;
      SpriteBank sprites = (game = this.game).spriteSheet;
      BitmapFont font = game.getFont(1);
      BitmapFont font2 = game.getFont(3);
      int x = game.getCenterX();
      int y = 6 +
            sprites.getAnchorY( 218, 0, 0);
      int y2 = 6 +
            sprites.getAnchorY( 218, 0, 1);
      int bottomY = game.getHeight() - 18;
      int y3 = bottomY +
            sprites.getAnchorY( 217, 0, 0);
      sprites.drawCommands( g,  218, 0, x, 6);
      game.drawTextAt(g, 123, font2, x, y, 17);
      game.drawTextAt(g, 126, font2, x, y2, 17);
      sprites.drawCommands( g,  217, 0, x, bottomY);
      game.drawLineList( g, font, 9, x,
            y3, 17);
      this.game.drawSoftKeys(g);
   }

   private void drawStatistics(Graphics g) {
      drawBackground(g);
      GameScreen game;
      SpriteBank sprites = (game = this.game).spriteSheet;
      BitmapFont font = game.getFont(1);
      BitmapFont font2 = game.getFont(3);
      int x = game.getCenterX();
      int y = 6 +
            sprites.getAnchorY( 216, 0, 0);
      int x2 = x + sprites.getAnchorX( 216, 0, 1);
      int y2 = 6 +
            sprites.getAnchorY( 216, 0, 1);
      int x3 = x + sprites.getAnchorX( 216, 0, 2);
      int y3 = 6 +
            sprites.getAnchorY( 216, 0, 2);
      int x4 = x + sprites.getAnchorX( 216, 0, 3);
      int y4 = 6 +
            sprites.getAnchorY( 216, 0, 3);
      sprites.drawCommands( g,  216, 0, x, 6);
      game.drawTextAt(g, 128, font2, x, y, 17);
      // The three race counts are 11 pixels apart. The two score lines and the car lines below are
      // 10 pixels apart. All values come from the arrays filled by initStatLabels on entering
      // state 30.
      for (int i = 0; i < raceStatLabels.length; i++) {
         game.drawTextAt( g, raceStatLabels[i], font, x2,
                  y2 + i * 11, 20);
         game.drawText(g, statValues[i], font, x4,
                  y2 + i * 11, 24);
      }
      for (int i = 0; i < scoreStatLabels.length; i++) {
         game.drawTextAt( g, scoreStatLabels[i], font, x3,
                  y3 + i * 10, 20);
         game.drawLines( g, textItems[i], font,
               x4, y3 + i * 10, 24);
      }
      for (int i = 0; i < carStatLabels.length; i++) {
         game.drawTextAt( g, carStatLabels[i], font, x3,
                  y4 + i * 10, 20);
         // There are two entries: the first shows the number of cars owned, the second scrolls
         // the name of the favourite car. In the else branch i is 1, so the extra 10 pixels
         // always apply and that row lands 20 pixels below y4.
         if (i == 0) {
            game.drawText(g, equippedText[i], font, x4,
                  y4 + i * 10 + (i == 1 ? 10 : 0), 24);
         } else {
            game.drawScrollingLine( i, g, game.getCarName(game.favoriteCar), font, x4,
                  y4 + i * 10 + (i == 1 ? 10 : 0), 150, 24);
         }
      }
      this.game.drawSoftKeys(g);
   }

   private void initStatLabels() {
      GameScreen game = this.game;
      // Values are captured once on entry to state 30. drawStatistics shows them without reading
      // the game again.
      statValues = new byte[][] {
            GameScreen.digitsOf(game.playCount),
            GameScreen.digitsOf(game.clearCount),
            GameScreen.digitsOf(game.winCount)
      };
      textItems =
            new byte[][][] {
                  new byte[][] {GameScreen.footer,
                        GameScreen.digitsOf(game.totalEarned)},
                  new byte[][] {GameScreen.footer,
                        GameScreen.digitsOf(game.maxBestScore())}
            };
      // Index 1 is a one-byte filler. drawStatistics draws the favourite car's name for that row
      // instead.
      equippedText = new byte[][] {
            GameScreen.digitsOf(game.equippedCount),
            new byte[] {0}
      };
   }

   private void drawFrame(Graphics g, int title) {
      SpriteBank sprites = game.spriteSheet;
      // The frame is a fixed fraction of the screen: 0xa0a3 / 65536 of the height and 0xe2e9 /
      // 65536 of the width. On a 176 by 208 screen that gives 156 by 130.
      int height = game.getHeight() * 0xa0a3;
      height >>= 16;
      int width = game.getWidth() * 0xe2e9;
      width >>= 16;
      int y = (game.getHeight() - height) >> 1;
      int panelTop = y + 16;
      int panelHeight = height - 16 - 8;
      int x = (game.getWidth() - width) >> 1;
      int panelLeft = x + 5;
      int panelWidth = width - 10;
      int titleX = panelLeft + 2;
      int titleY = y + 8;
      int bodyX = panelLeft + (panelWidth >> 1);
      int bodyY = panelTop + (panelHeight >> 1);
      sprites.applyColor(g, 0);
      g.fillRect(x, y, width, 16);
      g.fillRect(x, panelTop, 5, panelHeight);
      g.fillRect(panelLeft + panelWidth, panelTop, 5, panelHeight);
      g.fillRect(x, panelTop + panelHeight, width, 8);
      sprites.applyColor(g, 14);
      g.fillRect(panelLeft, panelTop, panelWidth, panelHeight);
      game.drawTextAt( g, title, game.getFont(3), titleX,
            titleY, 6);
      // The body is whatever lines were last wrapped: the entry code for states 20, 22, 24, 35 and
      // 36, or startEquip, wraps them just before this frame is shown.
      game.drawLineList(g, game.getFont(1), 10, bodyX, bodyY, 3);
      game.drawSoftKeys(g);
   }

   /** {@inheritDoc} */
   public final void onPointer(int x, int y) {
      // Each case gets the two arguments unchanged. The handlers treat the first as a bit mask of
      // held keys and the second as a key code. States 2, 3 and 32 to 34 take no input here.
      switch (currentState) {
         case 0:
         case 8:
            handleMain(x, y);
            return;
         case 1:
            handleSlotKey(x, y);
            return;
         case 2:
            if (frameCount >= 100) {
               return;
            }
            break;
         case 3:
            return;
         case 4:
            if (equip) {
               handleSelect(x, y);
               return;
            }
            handleMenuKey(x, y);
            return;
         case 5:
            handleTab(x, y);
            return;
         case 6:
            handleUpgrade(x, y);
            return;
         case 7:
            handleOptions(x, y);
            return;
         case 9:
         case 10:
            handleList(x, y);
            return;
         case 11:
            handleTabs(x, y);
            return;
         case 12:
            handleRows(x, y);
            return;
         case 13:
            handleSkill(x, y);
            return;
         case 14:
            handleSlot(x, y);
            return;
         case 15:
            handlePages(x, y);
            return;
         case 16:
            handleLevel(x, y);
            return;
         case 17:
            handleSubTab(x, y);
            return;
         case 18:
            handleCycle(x, y);
            return;
         case 19:
         case 21:
            handlePrice(x, y);
            return;
         case 20:
         case 22:
            handleEquipSlot(x, y);
            return;
         case 23:
            handleSlotPick(x, y);
            return;
         case 24:
            handleDone(x, y);
            return;
         case 25:
            handleEscape(x, y);
            return;
         case 26:
            handleDpad(x, y);
            return;
         case 27:
            handleSkip(x, y);
            return;
         case 28:
            handleMax(x, y);
            return;
         case 29:
            handleRetry(x, y);
            return;
         case 30:
            handleClose(x, y);
            return;
         case 31:
            handleSwitch(x, y);
            return;
         case 35:
            handleCancel(x, y);
            break;
         case 36:
            handleBack(x, y);
            return;
         default:
            break;
      }
   }

   private void handleMain(int param, int keyCode) {
      byte key;
      switch ((key = onSelect(param,
            keyCode, languageItems.length, 0))) {
         // The paired sound toggle leaves soundEnabled unchanged and sets rewindPending while it
         // is flipped. loadLocale then switches language by the cursor index, and loadTexts
         // rebuilds the texts in that language.
         case 1: {
            game.setSoundEnabled(!game.soundEnabled);
            game.soundPlayer.rewindPending = true;
            game.loadLocale(cursor);
            game.saveSettings();
            loadTexts();
            game.setSoundEnabled(!game.soundEnabled);
            // Opened from the options (state 8), the list goes back there. On first start (state
            // 0) it continues to the sound prompt.
            if (currentState == 8) {
               changeState((byte) 7);
               return;
            }
            changeState((byte) 1);
            return;
         }
         case 2:
            if (currentState == 8) {
               changeState((byte) 7);
            }
            break;
         default:
            break;
      }
   }

   private void handleSlotKey(int param, int keyCode) {
      // Key 9 turns sound on and key 10 turns it off. Both refresh the on/off labels and continue
      // to the splash in state 2.
      if (keyCode == 9) {
         game.resetActions();
         game.setSoundEnabled(true);
         updateFlags();
         setState((byte) 2);
         return;
      }
      if (keyCode == 10) {
         game.resetActions();
         game.setSoundEnabled(false);
         updateFlags();
         setState((byte) 2);
      }
   }

   private void handleMenuKey(int param, int keyCode) {
      byte key;
      switch ((key = onSelect(param,
            keyCode, itemList.length, 0))) {
         case 1:
            // Dispatches on the id of the highlighted entry, not its position, because
            // buildCommands varies which entries exist.
            switch (itemList[cursor]) {
               case 1:
                  game.exitGame();
                  break;
               case 31:
                  setState((byte) 5);
                  break;
               case 32:
                  setState((byte) 11);
                  break;
               case 33:
                  // After gameOver, starting over first asks for confirmation inside state 4
                  // through the equip frame. Without gameOver it goes straight to state 19, whose
                  // entry resets progress.
                  if (game.gameOver) {
                     startEquip();
                     break;
                  }
                  setState((byte) 19);
                  break;
               case 34:
                  setState((byte) 7);
                  break;
               case 36:
                  setState((byte) 10);
                  break;
               case 37:
                  setState((byte) 9);
                  break;
               default:
                  break;
            }
            return;
         case 2:
            changeState((byte) 35);
            break;
         default:
            break;
      }
   }

   /**
    * Wraps the confirmation text that drawOptions' frame draws, then sets the confirm/cancel soft
    * keys.
    */
   private void startEquip() {
      equip = true;
      game.wrapString(132, game.getFont(1), 130);
      game.setCursor(10, 9);
   }

   private void stopEquip() {
      equip = false;
      game.setCursor(7, 6);
   }

   private void handleSelect(int param, int keyCode) {
      if (keyCode == 9) {
         game.resetActions();
         game.soundPlayer.play(-1);
         setState((byte) 19);
         return;
      }
      // Cancelling only leaves the confirmation frame; the cursor and the menu list stay as they
      // were.
      if (keyCode == 10 || keyCode == 3) {
         game.resetActions();
         game.soundPlayer.play(-1);
         stopEquip();
      }
   }

   /**
    * Returns 1 for select, 2 for back, 3 for a cursor move, 4 for the enter bits and 0 for
    * nothing. Select is checked before back and back before movement. Bit 0 of extra chooses the
    * second set of key masks; bit 1 makes the cursor stop at the ends instead of wrapping.
    */
   private byte onSelect(int param, int keyCode, int size, int extra) {
      if ((param & 0x1020) != 0 || keyCode == 6 ||
            keyCode == 9 || keyCode == 2) {
         game.resetActions();
         game.clearFlags(4128);
         game.soundPlayer.play(-1);
         return 1;
      }
      if (keyCode == 3 || keyCode == 10 ||
            keyCode == 7) {
         game.resetActions();
         game.soundPlayer.play(-1);
         return 2;
      }
      int knext = (extra & 1) != 0 ? 65600 : 16640;
      int kprev = (extra & 1) != 0 ? 32784 : 8196;
      int kenter = (extra & 1) != 0 ? 24836 : 98384;
      boolean moveNext = (param & knext) != 0;
      boolean movePrev = (param & kprev) != 0;
      boolean pressEnter = (param & kenter) != 0;
      if (moveNext) {
         game.clearFlags(knext);
         cursor++;
         // For example, with size 4 and cursor 3, "next" wraps to 0, or stays at 3 when bit 1 is
         // set. With size 0, "previous" leaves -1 when wrapping, which is why handleSkill resets
         // the cursor for an empty list.
         if (cursor >= size) {
            if ((extra & 2) != 0) {
               cursor = (byte) (size - 1);
            } else {
               cursor = 0;
            }
         }
         game.soundPlayer.play(-1);
         return 3;
      } else if (movePrev) {
         game.clearFlags(kprev);
         cursor--;
         if (cursor < 0) {
            if ((extra & 2) != 0) {
               cursor = 0;
            } else {
               cursor = (byte) (size - 1);
            }
         }
         game.soundPlayer.play(-1);
         return 3;
      } else if (pressEnter) {
         game.clearFlags(kenter);
         game.soundPlayer.play(-1);
         return 4;
      }
      return 0;
   }

   /**
    * State 5 browses every car, and each cursor move loads that car's image. Leaving the state by
    * either key makes the highlighted car the current one, through the prev == 5 rule in
    * changeState.
    */
   private void handleTab(int param, int keyCode) {
      byte key;
      switch ((key = onSelect(param,
            keyCode, items.length,
            1))) {
         case 1:
            setState((byte) 6);
            return;
         case 2:
            setState((byte) 4);
            return;
         case 3:
            setFocus((short) cursor);
            break;
         default:
            break;
      }
   }

   private void handleUpgrade(int param, int keyCode) {
      byte key;
      switch ((key = onSelect(
            param, keyCode, game.countOpenTracks(), 2))) {
         case 1: {
            // The cursor indexes open tracks only, so it goes through getOpenTrackAt to reach the
            // real track index. Entering state 32 then leads onKey to quit to screen 1.
            byte track = game.getOpenTrackAt(cursor);
            game.selectedIndex = track;
            game.spare = 3;
            game.setChallenge(false, (byte) -1, (byte) -1);
            setState((byte) 32);
            return;
         }
         case 2:
            setState((byte) 5);
            break;
         default:
            break;
      }
   }

   private void handleOptions(int param, int keyCode) {
      byte key;
      switch ((key = onSelect(
            param, keyCode, optionMenu.length, 0))) {
         // Select acts only on 185 (reset confirmation) and 3 (language list). The toggles react
         // only to the enter bits in case 4.
         case 1: {
            short i;
            if ((i = optionMenu[cursor]) == 185) {
               changeState((byte) 36);
               return;
            }
            if (i == 3) {
               changeState((byte) 8);
               return;
            }
         }
         break;
         case 2:
            setState((byte) 4);
            break;
         case 4: {
            short i;
            // 76 flips sound, 77 flips vibration and buzzes for 400 ms as feedback, 78 flips
            // effects. Each change refreshes the labels and is saved at once.
            if ((i = optionMenu[cursor]) == 76) {
               game.setSoundEnabled(!game.soundEnabled);
               game.soundPlayer.play(-1);
            } else if (i == 77) {
               game.vibrationEnabled = !game.vibrationEnabled;
               game.vibrate(400);
            } else if (i == 78) {
               // The same paired sound toggle as in handleMain surrounds the hint flip, so only
               // effectsEnabled changes.
               game.setSoundEnabled(!game.soundEnabled);
               game.soundPlayer.rewindPending = true;
               game.effectsEnabled = !game.effectsEnabled;
               game.setSoundEnabled(!game.soundEnabled);
            }
            updateFlags();
            game.saveSettings();
            return;
         }
         default:
            break;
      }
   }

   private void handleBack(int param, int keyCode) {
      if (keyCode == 9) {
         game.resetActions();
         game.resetBests();
         setState((byte) 4);
         return;
      }
      if (keyCode == 10 || keyCode == 3) {
         game.resetActions();
         changeState((byte) 7);
         // Set after changeState, because entering state 7 zeroes the cursor. 3 is the position of
         // 185 in optionMenu, so the highlight returns to the reset entry.
         cursor = 3;
      }
   }

   private void handleList(int param, int keyCode) {
      // Paging is handed to the game on every call. Key 3 also leaves the page view and returns to
      // the main menu.
      game.turnPage(param, keyCode);
      if (keyCode == 3) {
         game.resetActions();
         game.soundPlayer.play(-1);
         setState((byte) 4);
      }
   }

   private void handleTabs(int param, int keyCode) {
      byte key;
      switch ((key = onSelect(
            param, keyCode, play.length, 0))) {
         case 1:
            // As in handleMenuKey, the id of the highlighted entry picks the next state: upgrades
            // 12, cars 17, cups 15, or back to the menu.
            switch (play[cursor]) {
               case 119:
                  setState((byte) 12);
                  break;
               case 120:
                  setState((byte) 17);
                  break;
               case 121:
                  setState((byte) 15);
                  break;
               case 129:
                  setState((byte) 4);
                  break;
               default:
                  break;
            }
            return;
         case 2:
            setState((byte) 4);
            break;
         default:
            break;
      }
   }

   private void handleRows(int param, int keyCode) {
      byte key;
      switch ((key = onSelect(
            param, keyCode, pageItems.length, 1))) {
         case 1:
            // State 13's entry code reads the stat from the cursor because the previous state is
            // 12.
            changeState((byte) 13);
            return;
         case 2:
            setState((byte) 11);
            break;
         default:
            break;
      }
   }

   private void handleSkill(int param, int keyCode) {
      byte result = onSelect(param, keyCode,
            viewItems[statIndex].length, 0);
      if (viewItems[statIndex].length == 0) {
         cursor = 0;
      }
      switch (result) {
         case 1:
            if (viewItems[statIndex].length != 0) {
               int index = computeSlotOffset();
               int howMuch = game.upgradeCosts[statIndex][index];
               if (game.score >= howMuch) {
                  changeState((byte) 14);
                  return;
               }
            }
            break;
         case 2:
            changeState((byte) 12);
            break;
         default:
            break;
      }
   }

   private void handleSlot(int param, int keyCode) {
      if (keyCode == 9) {
         game.resetActions();
         // The level bought is the highlighted step's column plus one, the same level drawDetail
         // shows on the bar. Returning to 13 rebuilds the step lists; the cursor is kept only if
         // it is still inside the new list.
         byte level = (byte) (computeSlotOffset() + 1);
         game.buyUpgrade(shownCar, statIndex, level);
         game.soundPlayer.play(-1);
         changeState((byte) 13);
         return;
      }
      if (keyCode == 10) {
         game.resetActions();
         game.soundPlayer.play(-1);
         changeState((byte) 13);
      }
   }

   private void handlePages(int param, int keyCode) {
      byte key;
      switch ((key = onSelect(
            param, keyCode, (game.clearedLevel + 1 > game.cupCount) ?
                  game.cupCount : game.clearedLevel + 1, 0))) {
         case 1:
            setState((byte) 16);
            return;
         case 2:
            setState((byte) 11);
            break;
         default:
            break;
      }
   }

   private void handleLevel(int param, int keyCode) {
      byte key;
      switch ((key = onSelect(
            param, keyCode, subValues[selectedCup].length, 0))) {
         case 1: {
            // The event's track becomes the selected track, and challenge mode is set for this cup
            // and event before state 32 starts it.
            byte index = game.getEventTrack(selectedCup, cursor);
            game.selectedIndex = index;
            game.spare = 3;
            game.setChallenge(true, selectedCup, cursor);
            setState((byte) 32);
            return;
         }
         case 2:
            setState((byte) 15);
            break;
         default:
            break;
      }
   }

   private void handleSubTab(int param, int keyCode) {
      byte key;
      switch ((key = onSelect(
            param, keyCode, subItems2.length, 0))) {
         case 1:
            // 138 and 139 both open the owned-car list; 140 opens the shop and 137 the sell list.
            switch (subItems2[cursor]) {
               case 137:
                  setState((byte) 23);
                  break;
               case 138:
               case 139:
                  setState((byte) 18);
                  break;
               case 140:
                  setState((byte) 21);
                  break;
               default:
                  break;
            }
            return;
         case 2:
            setState((byte) 11);
            break;
         default:
            break;
      }
   }

   private void handlePrice(int param, int keyCode) {
      byte key;
      switch ((key = onSelect(param,
            keyCode, game.getCarCount() - game.equippedCount, 1))) {
         case 1:
            if (game.score >= game.getCarPrice(shownCar)) {
               changeState(currentState == 21 ?
                  (byte) 22 : (byte) 20);
               return;
            }
            break;
         case 2:
            // Leaving the first-purchase shop (19) rebuilds the command list before showing the
            // main menu. Leaving the garage shop (21) returns to the sub tabs.
            if (currentState == 19) {
               buildCommands();
               setState((byte) 4);
               return;
            }
            setState((byte) 17);
            return;
         case 3:
            setFocus((short) game.getSlotOrder(cursor));
            sideTexts[1] = GameScreen.digitsOf(game.getCarPrice(shownCar));
            break;
         default:
            break;
      }
   }

   private void handleEquipSlot(int param, int keyCode) {
      if (keyCode == 9) {
         game.resetActions();
         if (game.score >= game.getCarPrice(shownCar)) {
            // A purchase from state 20 sets gameOver and rebuilds texts. buildCommands then adds
            // command 32 to the main menu.
            if (currentState == 20) {
               game.gameOver = true;
               loadTexts();
            }
            byte i = game.getSlotOrder(cursor);
            game.buyCar(i);
            buildCommands();
            buildSubTabs();
            // With more than one car the owned-car list opens. With only this car it becomes the
            // selected one and the garage opens.
            if (game.equippedCount > 1) {
               setState((byte) 18);
               return;
            }
            game.selectedSlot = i;
            setState((byte) 11);
            return;
         }
      } else if (keyCode == 10 || keyCode == 3) {
         game.resetActions();
         // Cancelling returns to the matching shop. Since the previous state is then 20 or 22, the
         // shop keeps its cursor and focus.
         changeState(currentState == 22 ?
            (byte) 21 : (byte) 19);
      }
   }

   private void handleSlotPick(int param, int keyCode) {
      byte key;
      switch ((key = onSelect(param,
            keyCode, game.equippedCount, 1))) {
         case 1:
            changeState((byte) 24);
            return;
         case 2:
            setState((byte) 17);
            return;
         case 3: {
            boolean single;
            // With a single owned car there is nothing else to focus, so neither the focus nor the
            // sell price changes.
            if (!(single = game.equippedCount == 1)) {
               setFocus((short) game.getSlotAt(cursor));
               sideTexts[1] = GameScreen.digitsOf(game.getSellPrice(shownCar));
            }
            break;
         }
         default:
            break;
      }
   }

   private void handleDone(int param, int keyCode) {
      if (keyCode == 9) {
         game.resetActions();
         byte i = game.getSlotAt(cursor);
         // Only the sub tabs are rebuilt after a sale; the main-menu command list is left as it
         // is.
         game.sellCar(i);
         buildSubTabs();
         if (game.equippedCount > 1) {
            setState((byte) 18);
            return;
         }
         // When one car is left, it becomes the selected car before the sub tabs reopen.
         game.selectedSlot = game.getSlotAt((byte) 0);
         setState((byte) 17);
         return;
      }
      if (keyCode == 10 || keyCode == 3) {
         game.resetActions();
         changeState((byte) 23);
      }
   }

   private void handleCycle(int param, int keyCode) {
      byte key;
      switch ((key = onSelect(
            param, keyCode, game.equippedCount, 1))) {
         case 1: {
            boolean single;
            // The selection is committed only when the first tab is not 139. It then becomes
            // selectedSlot, which state 11 also makes currentCar.
            if (!(single = (subItems2[0] == 139))) {
               game.selectedSlot = game.getSlotAt(cursor);
               setState((byte) 11);
               return;
            }
         }
         break;
         case 2:
            setState((byte) 17);
            return;
         case 3:
            setFocus((short) game.getSlotAt(cursor));
            break;
         default:
            break;
      }
   }

   private void handleCancel(int param, int keyCode) {
      // Confirming the exit quits with quitPage -1, so the next onKey stops sounds instead of
      // showing a screen.
      if (keyCode == 9) {
         game.resetActions();
         quitPage = -1;
         setState((byte) 33);
         return;
      }
      if (keyCode == 10 || keyCode == 3) {
         game.resetActions();
         changeState((byte) 4);
      }
   }

   private void handleEscape(int param, int keyCode) {
      if ((param & 0x1020) != 0 || keyCode == 2) {
         game.resetActions();
         game.clearFlags(4128);
         // With a save pending, the checkpoint view goes back to the garage (challenge mode) or
         // the menu. Otherwise the record pages of state 26 follow.
         if (game.pendingSave) {
            if (game.challengeMode) {
               setState((byte) 11);
               return;
            }
            setState((byte) 4);
            return;
         }
         setState((byte) 26);
      }
   }

   private void handleSwitch(int param, int keyCode) {
      byte key;
      if ((key = onSelect(param,
            keyCode, sub.length, 0)) == 1) {
         // Entry 22 starts the same track again, since selectedIndex is unchanged. The other entry
         // leads back to the cup's events in challenge mode, or to the main menu otherwise.
         if (sub[cursor] == 22) {
            game.resetActions();
            game.soundPlayer.play(-1);
            setState((byte) 32);
            return;
         }
         game.resetActions();
         game.soundPlayer.play(-1);
         if (game.challengeMode) {
            openDetail();
            return;
         }
         setState((byte) 4);
      }
   }

   private void handleDpad(int param, int keyCode) {
      // The masks are the "previous" and "next" bits of onSelect's second key set, and exactly
      // those bits are cleared, so one press turns one page.
      if ((param & 0x8010) != 0 && page > 0) {
         game.clearFlags(32784);
         page--;
         pageText[0] = GameScreen.digitsOf(page + 1);
         return;
      }
      if ((param & 0x10040) != 0 && page < pageCount - 1) {
         game.clearFlags(65600);
         page++;
         pageText[0] = GameScreen.digitsOf(page + 1);
         return;
      }
      if ((param & 0x1020) == 0 && keyCode != 2) {
         if (keyCode == 3) {
            game.resetActions();
            game.soundPlayer.play(-1);
            setState((byte) 25);
         }
         return;
      }
      game.resetActions();
      game.clearFlags(4128);
      game.soundPlayer.play(-1);
      // Select leaves the records for the next screen, which chooseAction picks from the game's
      // challenge progress.
      chooseAction();
   }

   private void handleSkip(int param, int keyCode) {
      // States 27 to 30 use key 4 rather than 9, plus the select bits, to continue. Together they
      // chain as 27 to 28 or 11, 28 to 30 or 11, 29 to 28 or 30, and 30 to 11.
      if ((param & 0x1020) != 0 || keyCode == 4) {
         game.resetActions();
         game.clearFlags(4128);
         if (game.lastCleared) {
            setState((byte) 28);
            return;
         }
         setState((byte) 11);
      }
   }

   private void handleMax(int param, int keyCode) {
      if ((param & 0x1020) != 0 || keyCode == 4) {
         game.resetActions();
         game.clearFlags(4128);
         // The statistics page follows only once every cup has been cleared.
         if (game.clearedLevel == game.cupCount) {
            setState((byte) 30);
            return;
         }
         setState((byte) 11);
      }
   }

   private void handleRetry(int param, int keyCode) {
      if ((param & 0x1020) != 0 || keyCode == 4) {
         game.resetActions();
         game.clearFlags(4128);
         if (game.lastCleared) {
            setState((byte) 28);
            return;
         }
         setState((byte) 30);
      }
   }

   private void handleClose(int param, int keyCode) {
      if ((param & 0x1020) != 0 || keyCode == 4) {
         game.resetActions();
         game.clearFlags(4128);
         setState((byte) 11);
      }
   }

   private void setState(byte state) {
      changeState(state);
   }

   /**
    * Entering the state that is already current does nothing at all, so setup for that state is
    * not repeated. currentState is assigned only at the end, so every case below sees the old
    * state through prev.
    */
   private void changeState(byte state) {
      if (currentState == state) {
         return;
      }
      byte prev = currentState;
      // Leaving the portrait screen (5) commits the highlighted piece as currentCar; leaving
      // state 2 marks the game ready.
      if (prev == 5) {
         // The cursor in state 5 is a car index, so it can be stored directly.
         game.currentCar = cursor;
      }
      if (prev == 2) {
         game.ready = true;
      }
      // Runs before the state-specific code, so those states draw an up-to-date score. State 19
      // refreshes it again after resetting progress.
      if (contains(state, cashRefreshStates)) {
         headerTexts[2] = GameScreen.digitsOf(game.score);
      }
      game.resetMarquees();
      switch (state) {
         case 0:
            game.setCursor(0, 6);
            cursor = 0;
            break;
         case 1:
            game.setCursor(10, 9);
            break;
         case 2:
            timer = 3000;
            game.setCursor(0, 0);
            break;
         case 3:
            timer = 2000;
            game.setCursor(0, 0);
            break;
         case 4:
            if (prev == 2) {
               // Image 259 was loaded by clearSelection in setup before the game became ready.
               game.spriteSheet.releaseImage( game.resources,  259);
            }
            equip = false;
            cursor = 0;
            game.setCursor(7, 6);
            break;
         case 5:
         case 6: {
            game.setCursor(3, 6);
            if (state == 5) {
               cursor = game.currentCar;
               if (shownCar != cursor) {
                  setFocus((short) cursor);
               }
               break;
            }
            cursor = 0;
            // The track list starts two sprite animations, which onKey then advances with
            // resetSlots every frame.
            game.spriteSheet.startSlot( 177, true, true);
            game.spriteSheet.startSlot( 176, true, true);
            break;
         }
         case 7:
            cursor = 0;
            game.setCursor(3, 0);
            break;
         case 8:
            cursor = game.language;
            game.setCursor(3, 6);
            break;
         case 9:
            game.resetPaging();
            game.setCursor(3, 0);
            break;
         case 10:
            game.setupVersionPage();
            game.setCursor(3, 0);
            break;
         case 11:
            cursor = 0;
            // The garage makes the selected car current and shows its image.
            game.currentCar = game.selectedSlot;
            setFocus((short) game.selectedSlot);
            game.setCursor(3, 6);
            break;
         case 12:
            if (prev == 13) {
               cursor = statIndex;
            }
            game.setCursor(3, 6);
            break;
         case 13: {
            // The lists are rebuilt first, so the length checks below see current upgrade levels.
            loadSlots();
            if (prev == 12) {
               statIndex = cursor;
            }
            // The cursor survives only a return from the confirmation (14), and only if it still
            // fits the rebuilt list.
            if (prev != 14 || cursor >= viewItems[statIndex].length) {
               cursor = 0;
            }
            int textNo = 6;
            // With no steps left, an explanatory text is wrapped for drawDetail, and the second
            // soft-key argument is 0 instead of 6.
            if (viewItems[statIndex].length == 0) {
               textNo = 0;
               game.wrapString(166, game.getFont(1), game.getWidth());
            }
            game.setCursor(3, textNo);
            break;
         }
         case 14:
            game.wrapString(144, game.getFont(1), 130);
            game.setCursor(10, 9);
            break;
         case 15:
            cursor = 0;
            selectedCup = 0;
            game.setCursor(3, 6);
            break;
         case 16:
            // Coming from the cup list, the cursor is the chosen cup. It is then reset for the
            // event list.
            selectedCup = cursor;
            cursor = 0;
            game.setCursor(3, 6);
            break;
         case 17:
            game.setCursor(3, 6);
            cursor = 0;
            setFocus((short) game.selectedSlot);
            break;
         case 18:
            if (subItems2[0] == 139) {
               game.setCursor(3, 0);
            } else {
               game.setCursor(3, 6);
            }
            cursor = 0;
            // Places the cursor on the selected car's position among owned cars. If it is not
            // found, the cursor stays 0.
            for (byte b = 0; b < game.equippedCount; b++) {
               if (game.getSlotAt(b) == game.selectedSlot) {
                  cursor = b;
               }
            }
            setFocus((short) game.selectedSlot);
            break;
         // Entering the first-purchase shop resets progress, then refreshes the score text that
         // the reset may have changed.
         case 19:
            game.resetProgress();
            headerTexts[2] = GameScreen.digitsOf(game.score);
            // falls through
         case 21:
            game.setCursor(3, 6);
            // Returning from a purchase confirmation keeps the cursor and focus. Any other entry
            // starts at the first unowned car and shows its price.
            if (prev != 22 && prev != 20) {
               cursor = 0;
               setFocus((short) game.getSlotOrder(cursor));
               sideTexts[1] = GameScreen.digitsOf(
                        game.getCarPrice(shownCar));
            }
            break;
         case 20:
         case 22: {
            game.setCursor(10, 9);
            game.wrapString(142, game.getFont(1), 114);
            break;
         }
         case 23:
            game.setCursor(3, 6);
            if (prev != 24) {
               cursor = 0;
               sideTexts[1] = GameScreen.digitsOf(
                        game.getSellPrice(shownCar));
            }
            break;
         case 24:
            game.setCursor(10, 9);
            game.wrapString(143, game.getFont(1), 114);
            break;
         case 25:
            // Checkpoint rows are built only once, and only when there is checkpoint data. Later
            // entries reuse them.
            if (checkpointLabels == null && this.game.checkpoints != null) {
               GameScreen game;
               int[] checkpoints = (game = this.game).checkpoints;
               checkpointHeader[1] = GameScreen.digitsOf(game.actionCode + 1);
               checkpointHeader[3] = GameScreen.digitsOf(checkpoints.length);
               checkpointLabels = new byte[checkpoints.length][][];
               checkpointTimes = new byte[checkpoints.length][][];
               for (int n = 0; n < checkpoints.length; n++) {
                  checkpointLabels[n] = new byte[2][];
                  checkpointLabels[n][0] = game.getString( 107)
                     .getBytes();
                  checkpointLabels[n][1] = GameScreen.digitsOf(n + 1);
                  checkpointTimes[n] = GameScreen.formatTime(checkpoints[n]);
               }
            }
            this.game.setCursor(0, 2);
            break;
         case 26:
            initPages();
            game.setCursor(3, 2);
            break;
         case 27:
            game.wrapString(124, game.getFont(1), 140);
            game.setCursor(0, 4);
            break;
         case 28:
            game.setCursor(0, 4);
            break;
         case 29:
            game.wrapString(127, game.getFont(1), 114);
            game.setCursor(0, 4);
            break;
         case 30:
            initStatLabels();
            game.setCursor(0, 4);
            break;
         case 31:
            cursor = 0;
            game.setCursor(0, 6);
            break;
         case 32:
            game.setCursor(0, 0);
            break;
         case 33:
            game.setCursor(0, 0);
            quitting = true;
            break;
         case 34: {
            // The wrap width is a fixed fraction of the screen width, computed with FixedMath so
            // the text fits inside the black screen drawn by drawIntroResult.
            int textWidth = FixedMath.mul(
                  game.getWidth() << 16, 55706) >> 16;
            game.wrapString(184, game.getFont(1), textWidth);
            timer = 5000;
            game.setCursor(0, 0);
            break;
         }
         case 35:
            game.setCursor(10, 9);
            game.wrapString(46, game.getFont(1), 114);
            break;
         case 36:
            game.setCursor(10, 9);
            game.wrapString(186, game.getFont(1), 114);
            break;
         default:
            break;
      }
      // Pending flags and actions are cleared after the switch, so a key that triggered this
      // change is not also handled by the new state.
      currentState = state;
      game.clearAllFlags();
      game.resetActions();
   }

   /**
    * In challenge mode, clearing the cup leads to the final gauge (29) when all cups are done,
    * otherwise to the summary (27). When idle, the event list reopens; otherwise, and outside
    * challenge mode, the retry picker (31) appears.
    */
   private void chooseAction() {
      if (game.challengeMode) {
         if (game.lastCleared) {
            if (game.clearedLevel == game.cupCount) {
               setState((byte) 29);
            } else {
               setState((byte) 27);
            }
         } else if (game.idle) {
            openDetail();
         } else {
            setState((byte) 31);
         }
      } else {
         setState((byte) 31);
      }
   }

   /**
    * Reopens the event list on the current challenge cup, so the cup becomes both selectedCup
    * and the cursor.
    */
   private void openDetail() {
      selectedCup = game.challengeLevel;
      cursor = selectedCup;
      setState((byte) 16);
   }

   /** Starts the menu track when sound is on, stopping any other track first. */
   public final void updateMusic() {
      SoundPlayer sp;
      // With sound off, music is stopped rather than started.
      if (!(sp = game.soundPlayer).enabled) {
         stopMusic();
         return;
      }
      // A change of chosen track stops the old one before the new one is loaded.
      if (lastMusic != music) {
         stopMusic();
      }
      // The track is loaded and started only if it is not already playing, so calling this every
      // frame does not restart it.
      if (music != -1 && !sp.isPlaying(music) && currentState != 33) {
         sp.loadPlayer( music, 1, 99);
         sp.play( music);
      }
      lastMusic = music;
   }

   public final void stopMusic() {
      SoundPlayer sp = game.soundPlayer;
      // Only a track that is still playing is stopped and unloaded. lastMusic keeps its value
      // afterwards.
      if (lastMusic != -1 && sp.isPlaying(lastMusic)) {
         sp.stopPlayer(lastMusic);
         sp.unloadPlayer(lastMusic);
      }
   }

   private void drawLogo(Graphics g) {
      int x = game.getWidth() >> 1;
      // The sprite's vertical position is a fixed fraction of the screen height, computed with
      // FixedMath.
      int y = FixedMath.mul( game.getHeight() << 16, 41288) >> 16;
      game.spriteSheet.drawCommands( g,  175, 0, x, y);
   }

   private void drawIntroResult(Graphics g) {
      // Graphics.setColor ignores the top byte, so this clears to black like the other full-screen
      // fills. The text wrapped on entering state 34 is then centred on the screen.
      g.setColor(0xff000000);
      g.fillRect( 0, 0,  game.getWidth(),  game.getHeight());
      game.drawLineList( g, game.getFont(1),
            10, game.getCenterX(), game.getCenterY(),
            3);
   }

}
