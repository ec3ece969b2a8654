/*
 * Game objects on a tile grid, stored in the shared static array actors and chained into a doubly
 * linked list through prev and next, plus a second chain through prevSelectable and
 * nextSelectable. init must run first, since the constructor writes into actors, images and
 * frameShorts. loadLevel then turns levelData cells into actors, and linkSelectable builds the
 * second chain. Each frame, updateAll advances states along the list, updateScreenPositions
 * projects positions to screen pixels, sortDrawOrder fills drawOrder and drawAll paints in that
 * order. Positions and sizes are fixed point with 10 fractional bits, and release clears all
 * static state.
 */
import javax.microedition.lcdui.Image;

public class Actor{
    
    /**
     * One pixel equals SCALE units: setPosition and setSize shift left by 10 and >> 10 converts
     * back, so 22 pixels is 22528.
     */
    public static final int SCALE = 1<<10;

    public static GameCanvas game;
    /**
     * actorCount is the next free slot for kinds above RAIL, since slots 0 and 1 are kept for
     * kinds 0 and 1. listHead is the last linked slot, from which sortDrawOrder walks backwards.
     * bossIndex holds the COUNTER actor's slot, or -1 when there is none.
     */
    public static int actorCount, listHead, bossIndex;
    /**
     * Byte 0 is the column count. From byte 2 on there is one byte per cell in row-major order;
     * the cell value minus 1 is the tile code, and 0 marks an empty cell. draw reads neighbouring
     * cells through mapIndex.
     */
    public static byte[] levelData;
    public static Actor[] actors;
    /**
     * Slot indices in paint order, ended by -1; sortDrawOrder rebuilds it and drawAll reads it.
     */
    public static int[] drawOrder;
    /**
     * While this is set, unlink only hides an actor and leaves both chains intact.
     */
    public static boolean frozen;

    public static final int[] widths = {11264, 11264, 12672, 11264};
    public static final int[] tints = {0xffd200, 0xff00ff, 0xb29301, 0x900090};
    public static final int[] speeds = {10, 5, 2};
    public static final int[] thresholdsA = {50, 65, 95}, thresholdsB = {30, 50, 80}, thresholdsC = {20, 40, 60};

    /**
     * Colour table that FrameSet hands to the image decoder, together with the paletteSets row
     * picked by the palette index.
     */
    public static final byte[][] palette = {{98, 2, 24}, {74, 5, 5}, {23, 23, 23}, {-107, 34, 7}, {-88, 71, 18},
            {-30, -34, -31}, {127, 18, 3}, {56, 55, 55}, {-107, -110, -110}, {-105, -126, 112}, {106, 2, 26},
            {-61, -122, 34}, {-21, -82, 74}, {-124, 68, 0}, {55, 0, 21}, {-118, 19, 3}, {-5, -40, -101}, {-74, 77, 19},
            {29, 22, 22}, {9, 9, 9}, {-88, 99, 2}, {-21, -82, 74}, {-5, -40, -101}, {-6, -38, -94}, {43, 43, 43},
            {71, 69, 69}, {-70, 125, 26}, {-88, 100, 5}, {-94, 96, 3}, {-61, -122, 34}, {-7, -37, -89}, {-10, -12, -12},
            {-20, -25, -25}, {7, 7, 7}, {-93, -97, -97}, {-11, -15, -12}, {2, 2, 2}, {98, 95, 93}};
    public static final int[][] paletteSets = {{6423064, 4850949, 1513239, 9773575, 11028242, 14868193, 8327683, 3684151,
            9802386, 9929328, 6947354, 12813858, 15445578, 8668160, 3604501, 9048835, 16504987, 11947283, 1906198,
            592137, 11035394, 15445578, 16504987, 16439970, 2829099, 4670789, 12221722, 11035653, 10641411, 12813858,
            16374695, 16184564, 15525863, 460551, 10723231, 16118260, 131586, 6446941},
            {997935, 337181, 1513239, 815204, 14735116, 14868193, 613715, 3684151, 9802386, 9929328, 997935, 12813858,
            15445578, 8668160, 534046, 815204, 16504987, 14735116, 1906198, 592137, 11035394, 15445578, 16504987,
            16439970, 2829099, 4670789, 592137, 11035653, 10641411, 12813858, 592137, 16184564, 15525863, 460551,
            10723231, 16118260, 131586, 6446941},
            {4408131, 2960428, 1513239, 8092025, 13816530, 14868193, 6973287, 3684151, 9802386, 9929328, 4408131,
            12813858, 15445578, 8668160, 3026221, 8092025, 16504987, 13816530, 460551, 6226691, 11035394, 15445578,
            16504987, 16439970, 9241604, 12207429, 12221722, 11035653, 10641411, 12813858, 16374695, 16184564, 15525863,
            460551, 11706624, 16182112, 131586, 6445056},
            {145236, 73777, 1513239, 27042, 15658734, 14868193, 152962, 3684151, 9802386, 9929328, 145236, 12813858,
            15445578, 8668160, 74549, 27042, 16504987, 15658734, 3348, 4007970, 11035394, 15445578, 16504987, 10784121,
            5125165, 5849399, 5849399, 5849399, 5849399, 12813858, 8151893, 16184564, 15525863, 460551, 10723231,
            16118260, 131586, 6446941},
            {5570821, 460551, 2884098, 11077391, 15358464, 14868193, 9306633, 3684151, 9802386, 9929328, 460551,
            11630849, 16766976, 7425537, 460551, 12913685, 16578492, 15358464, 460551, 592137, 11035394, 15445578,
            16504987, 592137, 2829099, 4670789, 592137, 592137, 592137, 12813858, 592137, 16184564, 4670789, 460551,
            10723231, 16118260, 131586, 6446941}};

    static {
        byte[][] altPalette = {{106, 8, 11}, {81, 5, 8}, {-88, 116, 33}, {-108, 16, 20}, {57, 0, 20}, {107, 3, 25}};
        int[][] altPaletteSets = {{6948875, 5309704, 11039777, 9703444, 3735572, 7013145},
                {1985551, 1456651, 10712099, 3498777, 3083279, 2575628},
                {3750201, 2829099, 9990193, 5395026, 3148054, 3618615},
                {543338, 342353, 11039777, 3755372, 2625823, 220267},
                {8916225, 7539712, 11039777, 10359055, 4325396, 8650764}};
    }

    /**
     * Values for kind. Kinds 0 and 1, up to RAIL, live in the fixed slot equal to their kind.
     * collides, linkSelectable and sortDrawOrder test kinds by these numbers and by ranges of
     * them.
     */
    public final static int RAIL = 1, NORMAL_K = 2, MASSIVE_K = 3, SCREW = 4, SCREW_MALE_K = 5, SCREW_FEMALE_K = 6, BONUS_SCREW = 7, HBAR_M = 8, HBAR_B = 9, HBAR_T = 10, VBAR_L = 11, 
    VBAR_R = 12, MOVE_V = 14, FINISHER = 15, ENEMY_V = 16, SHADE = 18, COUNTER = 19, 
    NULL = 20, SELECTABLE_START = 21, _SELECTABLE_START = 22, PAUSE = 23;

    /**
     * state values this code sets or tests are 0, 51 (set by startMerge for NORMAL_K, height
     * grows), 52 and 53 (travel toward actors[targetIndex]) and 54 (set by startFall, at the end
     * of growth or on a hit); sortDrawOrder skips 55 and draws 12 last. tick adds up the ticks
     * passed to updateState.
     */
    public int kind, index, prev, prevSelectable, next, nextSelectable, state, tick, mapIndex, frameBase, frame, stackColumns, stackRows,
    velocity, targetIndex, targetX, targetY, progress, screenX, screenY, posX, posY, offset;

    /**
     * visible is recomputed on each update and gates both screen position and drawing. dead is
     * cleared on slot 0 or on a merge target when a moving actor goes away.
     */
    public boolean dead, visible;

    /**
     * Sizes are in SCALE units; in the collides depth test an actor spans offset to offset +
     * depth.
     */
    public int width, height, depth;

    /**
     * Indexed by the palette number passed to draw. Slot 0 is loaded on demand by the constructor
     * and also supplies the overlay frames drawn at the end of draw.
     */
    public static Image[] images;
    public static byte[][] frameBytes;
    public static short[][] frameShorts;


    /**
     *  Constructor
     */
    public Actor(int _kind){
        kind = _kind;
        // reset runs first, so an actor that ends up unstored still has -1 links and a 1x1 stack.
        reset();
        // When the array is full, the actor is left out of actors and out of both chains.
        if(actorCount >= actors.length) return;
        // Kinds 0 and 1 reuse the fixed slot equal to their kind; others take the next free slot,
        // so the first loaded block gets slot 2.
        index = _kind < RAIL + 1 ? _kind : actorCount;
        if(kind > RAIL){
            // The first actor above RAIL after init loads the shared sprite data, which is kept
            // until release.
            if(images[0] == null){
                frameShorts[0] = GameCanvas.decodeShorts(ResourceLoader.loadBytes(131101));
                images[0] = ResourceLoader.loadImage(196608);
            }
            actors[actorCount++] = this;
        }else 
            actors[index] = this;

        // Links to slot index - 1, so list order is slot order. That slot must already be filled:
        // slot 0 has to exist before slot 1, and both before loadLevel. listHead then points at
        // the last dynamic slot.
        prev = index - 1;
        if(prev > -1) actors[prev].next = index;
        listHead = actorCount - 1;

        if(kind == COUNTER) bossIndex = index;
    }

    public static void init(GameCanvas _instance){
        game = _instance;
        // The arrays of 200 are created once and reused across levels; after release they are
        // built again.
        if(actors == null) actors = new Actor[200];
        if(drawOrder == null) drawOrder = new int[200];
        frozen = false;
        // Starting at 2 keeps slots 0 and 1 for the fixed actors.
        actorCount = 2;
        listHead = -1;
        bossIndex = -1;
        // Filling drawOrder with -1 makes drawAll draw nothing until sortDrawOrder runs.
        for(int actorIdx = 0;actorIdx < actors.length;actorIdx++) drawOrder[actorIdx] = -1;
        images = new Image[4];
        frameBytes = new byte[2][];
        frameShorts = new short[2][];
    }
    public static void release(){
        for(int i = 0;i < images.length;i++) images[i] = null;
        // frameBytes and frameShorts both have length 2, so one loop clears both.
        for(int i = 0;i < frameShorts.length;i++){
            frameBytes[i] = null;
            frameShorts[i] = null;
        }
        for(int i = 0;i < actors.length;i++) actors[i] = null;
        images = null;
        frameBytes = null;
        frameShorts = null;
        actors = null;
        drawOrder = null;
        levelData = null;
    }

    /**
     * Needs init, levelData, and actors in slots 0 and 1.
     */
    public static void loadLevel(){
        boolean valid;
        // phase carries across cells, so each screw piece starts one animation frame after the
        // previous one, wrapping at 8.
        int popWidth, popHeight, popDepth, nextIdx = 0, columns = levelData[0] & 0xff, phase = 0;
        for(int i = 2;i < levelData.length;i++){
            // A cell value of 0 gives -1 and is skipped. Codes 0 and 1 only move the existing
            // fixed actor. With 9 columns, i = 2 + 3*9 + 4 is column 4, row 3, placed at x 88 and
            // y scrollY + 66.
            int tileCode = (levelData[i] & 255) - 1;
            if(tileCode < 0) continue;
            // The first and last column of every row are skipped; the two SHADE actors made after
            // the loop cover them.
            if(((i - 2) % columns == 0) || ((i - 2 + 1) % columns == 0)) continue;
            // Code 66 is dropped when the game's flag bit at flagIndex is set.
            if(tileCode == 66 && (game.flags & (1 << game.flagIndex)) == (1 << game.flagIndex)) continue;
            // Prepare actor
            if(tileCode < RAIL + 1)
                actors[tileCode].setPosition((i - 2) % columns * 22, game.scrollY + (i - 2) / columns * 22);
            else if(nextIdx < actors.length){
                // Defaults are a 22x22 cell of depth 5 with one tile in the stack; each case below
                // overrides only what differs.
                valid = true;
                popWidth = 22;
                popHeight = 22;
                popDepth = 5;
                int stackCols = 1, stackRows = 1;
                switch(tileCode){
                    case 11:
                    tileCode = NORMAL_K;
                    popHeight = 44;
                    break;
                    case 22:
                    tileCode = MASSIVE_K;
                    break;
                    case 33:
                    tileCode = SCREW;
                    popWidth = 30;
                    popHeight = 40;
                    break;
                    case 66:
                    tileCode = BONUS_SCREW;
                    if(game.mode == 2) valid = false;
                    break;
                    case 110:
                    case 111:
                    case 112:
                    case 113:
                    case 114:
                    case 115:
                    case 116:
                    // Codes 110 to 116 give stacks of 1 to 7 rows; 112, for example, yields height
                    // 66 and stackRows 3.
                    popHeight = 22 * (tileCode - 109);
                    popDepth = 1000;
                    stackRows = 1 + (tileCode - 110);
                    tileCode = VBAR_L;
                    break;
                    case 143:
                    case 144:
                    case 145:
                    case 146:
                    case 147:
                    case 148:
                    case 149:
                    // Same scheme starting from 143: code 145 yields height 66 and stackRows 3.
                    popHeight = 22 * (tileCode - 142);
                    popDepth = 1000;
                    stackRows = 1 + (tileCode - 143);
                    tileCode = VBAR_R;
                    break;
                    case 88:
                    case 89:
                    case 90:
                    case 91:
                    case 92:
                    case 93:
                    case 94:
                    // Codes 88 to 94 give rows of 1 to 7 tiles; code 90 yields width 66 and
                    // stackCols 3.
                    popWidth = 22 * (tileCode - 88 + 1);
                    popHeight = 11;
                    stackCols = 1 + (tileCode - 88);
                    tileCode = HBAR_B;
                    break;
                    case 44:
                    case 209:
                    tileCode = SCREW_MALE_K;
                    popWidth = 7;
                    popHeight = 9;
                    phase = (phase + 1) % 8;
                    break;
                    case 220:
                    case 55:
                    tileCode = SCREW_FEMALE_K;
                    popWidth = 7;
                    popHeight = 9;
                    phase = (phase + 1) % 8;
                    break;
                    case 77:
                    tileCode = HBAR_M;
                    // Seven-wide actors (HBAR_M, HBAR_T, PAUSE, COUNTER and _SELECTABLE_START)
                    // span 154 pixels, and the loop later skips their other six cells.
                    popWidth = 154;
                    popHeight = 11;
                    stackCols = 7;
                    break;
                    case 154:
                    tileCode = MOVE_V;
                    popWidth = 11;
                    break;
                    case 176:
                    tileCode = ENEMY_V;
                    popWidth = 9;
                    popHeight = 11;
                    break;
                    case 165:
                    tileCode = FINISHER;
                    popWidth = 9;
                    popHeight = 11;
                    break;
                    case 199:
                    popWidth = 154;
                    popDepth = 1000;
                    stackCols = 7;
                    tileCode = PAUSE;
                    break;
                    case 121:
                    tileCode = HBAR_T;
                    popWidth = 154;
                    popHeight = 11;
                    stackCols = 7;
                    break;
                    case 194:
                    tileCode = NULL;
                    popDepth = 1000;
                    break;
                    case 198:
                    tileCode = COUNTER;
                    popWidth = 154;
                    popDepth = 1000;
                    stackCols = 7;
                    break;
                    case 196:
                    tileCode = _SELECTABLE_START;
                    popWidth = 154;
                    popDepth = 1000;
                    stackCols = 7;
                    break;
                    default:
                    // Unlisted codes create nothing and do not count toward nextIdx.
                    valid = false;
                } // switch
                if(valid){
                    // Show actor
                    Actor actor = new Actor(tileCode);
                    actor.setPosition((i - 2) % columns * 22, game.scrollY + (i - 2) / columns * 22);
                    // Sizes go in as pixels and setSize scales them.
                    actor.setSize(popWidth, popHeight, popDepth);
                    // mapIndex is the cell's offset in levelData. draw reads the top tile there
                    // and the stack tiles to the right of it or below it.
                    actor.mapIndex = i;
                    // The stack size in columns and rows, from which draw decides how many
                    // stacked tiles to render.
                    actor.stackColumns = stackCols;
                    actor.stackRows = stackRows;
                    if(tileCode == SCREW_MALE_K || tileCode == SCREW_FEMALE_K){
                        // Screw pieces start at the running phase, so neighbouring pieces animate
                        // out of step.
                        actor.frame = phase;
                        // Center the screw within the tile
                        actor.posX += (22 * SCALE) - actor.width >> 1;
                    }
                    // nextIdx caps the number of created actors at the array length. For
                    // seven-wide actors, the skip below adds 6 to i and the loop's own step adds
                    // the seventh, so the covered cells create no actors.
                    nextIdx++;
                    // increment loop
                    if(stackCols == 7) i += 6;
                } // valid
            } // else
        } // for
        // Construct frame boundaries
        for(int i = 0;i < 2;i++){
            // Two SHADE actors, one over column 0 and one over column columns - 1, each as tall as
            // the whole map. mapIndex points at the first cell of that column.
            Actor actor = new Actor(SHADE);
            actor.setPosition((columns - 1) * 22 * i, game.scrollY);
            actor.setSize(22, (levelData.length - 2) / levelData[0] * 22, 1000);
            actor.mapIndex = 2 + (columns - 1) * i;
            actor.stackColumns = 1;
            // The row count is the cell count divided by the column count. draw steps rows with a
            // stride of 9 cells, which matches maps of 9 columns.
            actor.stackRows = (levelData.length - 2) / levelData[0];
        }
    }
    /**
     * Chains slot 0 and every later actor whose kind is not in the case list below through
     * nextSelectable and prevSelectable; COUNTER is left out while a boss is active. Slots are
     * visited in order, so the chain is in slot order, and its last entry keeps the -1 from reset.
     */
    public static void linkSelectable(){
        // Slot 0 heads the chain. Slot 1 holds a kind of at most RAIL, which reaches default, so
        // this link is set again there.
        actors[0].nextSelectable = 1;
        int lastIndex = 0, i = 1;
        for(;i < actorCount;i++)
            switch(actors[i].kind){
                case NORMAL_K:
                case MASSIVE_K:
                case SCREW:
                case SCREW_MALE_K:
                case SCREW_FEMALE_K:
                case BONUS_SCREW:
                case ENEMY_V:
                case NULL:
                case SELECTABLE_START:
                case _SELECTABLE_START:
                case PAUSE: break;
                default:
                    // Not allowed if boss is playing
                    if(!(game.bossActive && actors[i].kind == COUNTER)){
                        actors[lastIndex].nextSelectable = i;
                        actors[i].prevSelectable = lastIndex;
                        lastIndex = i;
                    }
            } // for
    }
    public static void updateAll(int ticks, boolean updateFixed){
        // Starts after the fixed slots, which are updated only when updateFixed is set. Each
        // updateState returns the next slot it saw before running, so an actor that unlinks itself
        // does not break the walk; the loop ends at -1.
        int current = actors[1].next;
        if(updateFixed){
            actors[0].updateState(ticks);
            actors[1].updateState(ticks);
        }
        for(;current != -1;current = actors[current].updateState(ticks)){}
    }
    public static void updateScreenPositions(int scroll){
        // Walks the list from slot 0, so slot 0 must be linked. Besides the scroll, screen y is
        // raised by half of screen x: posX 44 px, posY 100 px, offset 0 and scroll 20 give screenX
        // 44 and screenY 100 - (20 + 22) = 58.
        for(int i = 0;i != -1;i = actors[i].next){
            if(actors[i].visible){
                Actor actor = actors[i];
                actor.screenX = actor.posX + actor.offset >> 10;
                actor.screenY = (actor.posY + actor.offset >> 10) - (scroll + (actor.screenX >> 1));
            }
        }
    }
    /**
     * Walks backwards from listHead and inserts each visible actor by its right edge, posX +
     * width, larger edges first: edges 30 then 50 give the order 50, 30, and equal edges keep walk
     * order. Actors in state 52 are inserted at the end and never passed, so they stay after the
     * rest and paint on top.
     */
    public static void sortDrawOrder(){
        int count = 0;
        int current = listHead;
        int lastIndex = -1;
        for(;current != -1;current = actors[current].prev){
            if(actors[current].visible){
                // Only one state-12 actor is kept, the last one met, and it is appended after all
                // others. Actors in state 55 and kinds 24 and up are left out.
                if(actors[current].state == 12){
                    // Drawn after all others
                    lastIndex = current;
                }else if(actors[current].state != 55 && actors[current].kind < 24){
                    Actor actor = actors[current];
                    int slot = count;
                    // Insertion sort by right edge; merging actors stay on top
                    if(actor.state != 52){
                        for(;slot > 0
                                && (actors[drawOrder[slot - 1]].state == 52 || actors[drawOrder[slot - 1]].posX + actors[drawOrder[slot - 1]].width < actor.posX + actor.width);slot--){
                            drawOrder[slot] = drawOrder[slot - 1];
                        }
                    }
                    drawOrder[slot] = current;
                    count++;
                }
            }
        }
        if(lastIndex > -1){
            drawOrder[count] = lastIndex;
            count++;
        }
        // The -1 is written only when room remains; drawAll also stops at the end of the array.
        if(count < actorCount) drawOrder[count] = -1;
    }
    public static void drawAll(int _palette){
        // Stops at the first -1. The palette index selects the images and frame tables used in
        // draw.
        for(int i = 0;i < drawOrder.length;i++){
            if(drawOrder[i] == -1) return;
            actors[drawOrder[i]].draw(_palette);
        }
    }
    /**
     * Removes the actor from both chains in constant time and hides it; its slot in actors stays
     * taken. Removing the tail moves listHead back one node. Links are reset to -1, so a second
     * call changes no neighbours.
     */
    public final void unlink(){
        // A MOVE_V or FINISHER that leaves after state 0 clears dead on slot 0.
        if(    ((kind == MOVE_V || kind == FINISHER)  && state > 0)    ) actors[0].dead = false;
        if(frozen){
            visible = false;
            return;
        }
        if(prev != -1) actors[prev].next = next;
        if(next != -1) actors[next].prev = prev;
        else if(prev != -1)
            listHead = prev;
        if(prevSelectable != -1) actors[prevSelectable].nextSelectable = nextSelectable;
        if(nextSelectable != -1) actors[nextSelectable].prevSelectable = prevSelectable;
        visible = false;
        prev = next = prevSelectable = nextSelectable = -1;
    }

    // Properties
    public void reset(){
        // kind and index are kept. Everything else goes back to zero, with -1 links, visible set
        // and a single-tile stack.
        state = mapIndex = frame = frameBase = tick = velocity = screenX = screenY = offset = 0;
        posX = posY = targetIndex = targetX = targetY = progress = 0;
        dead = false;
        visible = true;
        prev = next = prevSelectable = nextSelectable = -1;
        width = height = depth = 0;
        // A stack of a single tile.
        stackColumns = 1;
        stackRows = 1;
    }
    public final void setPosition(int x, int y){
        // Takes pixels and stores SCALE units.
        posX = x << 10;
        posY = y << 10;
    }
    public final void setSize(int w, int h, int d){
        width = w << 10;
        height = h << 10;
        depth = d << 10;
    }

    // Functions
    public static boolean collides(Actor obj, Actor other){
        // Box overlap of obj against other on three axes: offset with depth, then x, then y. The
        // shape of the test depends on other's kind. Kinds 2 to 4 and 8 to 14 let obj's top half
        // pass. Screw pieces let its top quarter pass and use a width of 17 pixels. The rest use
        // no inset but twice obj's width, so obj at x 0, width 22, hits an ENEMY_V at x 30 since 0
        // + 44 > 30.
        int vOffset, widthPlus = obj.width; // default

        if(other.kind >= NORMAL_K && other.kind <= SCREW || other.kind >= HBAR_M && other.kind < FINISHER){
            vOffset = obj.height >> 1;
        }else if(other.kind == SCREW_MALE_K || other.kind == SCREW_FEMALE_K){
            vOffset = obj.height >> 2;
            widthPlus = 17 * SCALE;
        }else{
            vOffset = 0;
            widthPlus = obj.width << 1;
        }

        // Depth collision
        if(obj.offset < (other.offset + other.depth) && (obj.offset + obj.depth) > other.offset){
            // Width collision
            if(obj.posX < other.posX + other.width && obj.posX + widthPlus > other.posX){
                // Height collision(s)
                if(obj.posY + vOffset < other.posY + other.height && obj.posY + obj.height > other.posY) return true;
            }
        }

        return false;
    }
    public final void startMerge(int targetI){
        // NORMAL_K goes to state 51 with zero velocity and grows in updateState. Other kinds go to
        // state 52 and head for actors[targetI] at 55 * SCALE / 4 = 14080 units per update, about
        // 13 pixels. They start from a point 33 pixels right of and 22 below their position.
        state = 51;
        velocity = 0;
        if(kind != NORMAL_K){
            velocity = 55 * SCALE >> 2;
            state++;
            targetIndex = targetI;
            targetX = posX + 33 * SCALE;
            targetY = posY + 22 * SCALE;
            progress = 0;
        }
    }
    public final void startFall(){
        // Sets state 54 and restarts the frame. SCREW shifts frameBase by one, and screw pieces
        // and BONUS_SCREW by two, so later frames come from a different range. Here return and
        // break end the method alike.
        state = 54;
        frame = 0;
        switch(kind){
            case SCREW:
                frameBase++;
            return;
            case SCREW_MALE_K:
            case SCREW_FEMALE_K:
            case BONUS_SCREW:
                frameBase += 2;
            break;
        }
    }

    /**
     * Both hooks do nothing in this class. updateState calls onCollide on a target that a
     * travelling actor hits, passing the hitter's kind.
     */
    public void onTick(int ticks){}
    public void onCollide(int objType){}

    public int updateState(int ticks){
        // next is read before anything can unlink this actor, and it is returned for updateAll's
        // walk.
        final int _next = next;
        tick += ticks;
        // An actor more than 22 pixels above the camera is removed for good. An actor below twice
        // the view height is only hidden, except COUNTER.
        if(posY + height < game.cameraY - (22 * SCALE)) unlink();
        else if(posY >= game.cameraY + (GameCanvas.viewHeight << 1) && kind != COUNTER) visible = false;
        else{
            visible = true;

            // Update position
            if(state == 51){
                // falling
                velocity += SCALE;
                // velocity grows by one pixel per call, not per tick, so height grows by 1, 2, 3
                // pixels on successive calls. The stack row count then follows from height divided
                // by the frame's step height.
                height += velocity;
                stackRows = (height >> 10) / (GameCanvas.frameWidth(frameShorts[0], frameBase + frame + 1) - (GameCanvas.frameOffset(frameShorts[0], frameBase + frame + 1) >> 1)) + 1;
                // Cap the height
                if(height > 110 * SCALE){
                    // Growth stops at 110 pixels, and the actor moves to state 54.
                    height = 110 * SCALE;
                    state = 54;
                }
            }else if(state == 52 || state == 53){
                // merging
                int dx = actors[targetIndex].posX + (actors[targetIndex].width >> 1) - targetX;
                // dx and dy run from the start point to the target's centre. They are recomputed
                // on each call, so a moving target is followed.
                int dy = actors[targetIndex].posY + (actors[targetIndex].height >> 1) - targetY;
                if(state == 52){
                    // If the target is in state 10 or 12, the actor stops homing and drifts in
                    // state 53.
                    if(actors[targetIndex].state == 10 || actors[targetIndex].state == 12){
                        state++;
                    }else{
                        // progress is a percentage. At about 13 per call it passes 100 after 8
                        // calls, carrying the actor from the start point to the target's centre. A
                        // hit ends the trip in state 54 with tick restarted at 1.
                        progress += velocity >> 10;
                        posX = (dx * progress / 100) + targetX;
                        posY = (dy * progress / 100) + targetY;
                        if(progress >= 100) state++;
                        if(collides(actors[targetIndex], this)){  // hit
                            actors[targetIndex].onCollide(kind);
                            state = 54;
                            tick = 1;
                        }
                    }
                }else if(state == 53){
                    // State 53 keeps moving at the same speed on each axis, in the direction of
                    // the sign of dx and dy.
                    if(dx < 0) posX -= velocity;
                    else posX += velocity;
                    if(dy < 0) posY -= velocity;
                    else posY += velocity;
                }
                // Leaving the view unlinks the actor and clears dead on its target.
                if(posX > GameCanvas.viewWidth || posX + width < 0
                || posY > game.cameraY + GameCanvas.viewHeight
                || posY + height < game.cameraY){
                    unlink();
                    actors[targetIndex].dead = false;
                }
            }

            // Update frame
            for(int f = 0;f < ticks;f++)
                switch(kind){
                    // Frame changes run once for each tick passed in.
                    case MASSIVE_K:
                        frame = (frame + 1) % 3;
                    break;
                    case SCREW_MALE_K:
                    case SCREW_FEMALE_K:
                        // tick is the running total, so within one call every iteration tests the
                        // same value.
                        if((tick % 2) == 0) frame = (frame + 1) % 8;
                    break;
                    case BONUS_SCREW:
                    case ENEMY_V:
                        if((tick % 5) == 0) frame = (frame + 1) % 2;
                    break;
                    case MOVE_V:
                        // MOVE_V and FINISHER show fixed frames while travelling and after a hit.
                        // Since a hit resets tick to 1, the unlink comes about ten ticks after the
                        // hit.
                        if(state == 52){
                            frame = 4;
                        }else if(state == 54){
                            frame = 10;
                            // Remove after 10 ticks.
                            if(tick > 10) unlink();
                        }else if(state == 0){
                            if((tick % 5) == 0) frame = (frame + 1) % 2;
                        }
                    break;
                    case FINISHER:
                        if(state == 52){
                            frame = 2;
                        }else if(state == 54){
                            frame = 3 + (frame + 1) % 3;
                            // Remove after 10 ticks.
                            if(tick > 10) unlink();
                        }else if(state == 0){
                            if((tick % 5) == 0) frame = (frame + 1) % 2;
                        }
                    break;
                    default:
                        // Kinds with no animation return here, so the COUNTER line below runs only
                        // when the else branch was skipped or ticks is 0.
                        return _next;
                }
            } // state
        if(kind == COUNTER) visible = true;
        return _next;
    }

    public void draw(int _palette){
        // Tiles step 22 pixels, except NORMAL_K, whose step is the current frame's width minus
        // half its offset, read from the frame table. The 75-pixel shift on both axes sets where
        // frames sit relative to screenX and screenY.
        int tile, shift = 0,
        tileWidth = (kind != NORMAL_K) ? 22 : (GameCanvas.frameWidth(frameShorts[_palette], frameBase + frame + 1) - (GameCanvas.frameOffset(frameShorts[_palette], frameBase + frame + 1) >> 1)),
        tileHeight = 22,
        screenLeft = -75 + screenX,
        screenTop = -75 + screenY;

        // Draw highlight
        if(game.bossActive){
            // During a boss, idle MOVE_V and ENEMY_V get a highlight 44 and 22 pixels above them;
            // MOVE_V falls through to share the call.
            if(state == 0){
                switch(kind){
                    case MOVE_V:
                        tileHeight = 44;
                        /*fall*/
                    case ENEMY_V:
                        game.drawHighlight(screenX, screenY - tileHeight);
                    break;
                }
            }
        }

        // draw stack
        if(stackColumns == 1 && stackRows > 1){
            // A vertical stack starts at the bottom and moves up one step per row, drawing rows
            // stackRows - 1 down to 1; row 0 is the top, drawn later. Each row's tile comes from
            // the cell y rows below mapIndex at a stride of 9 cells, less 12, plus frameBase and
            // frame.
            screenTop += stackRows * tileWidth;
            for(int y = stackRows - 1;y > 0;y--){
                screenTop -= tileWidth;
                // Tiles 72 and 111 first get frame 140 drawn under them. Other tiles become 1 for
                // NORMAL_K, and negative tiles are skipped for other kinds. Tile 111 also gets an
                // overlay that alternates between tile + 3 and tile + 4 with the tick.
                if((tile = (levelData[mapIndex + y * 9] & 0xff) - 1 - 11 + frameBase + frame) != 72 && tile != 111){
                    if(kind == NORMAL_K) tile = 1;
                    else if(tile < 0) continue;
                }else
                    game.drawFrame(images[_palette], screenLeft, screenTop, 140, frameShorts[_palette]);
                game.drawFrame(images[_palette], screenLeft, screenTop, tile, frameShorts[_palette]);
                if(tile == 111)
                    game.drawFrame(images[_palette], screenLeft, screenTop, tile + 3 + tick % 2, frameShorts[_palette]);
            }
        }else if(stackRows == 1 && stackColumns > 1){
            // A horizontal row starts at its right end and steps left one tile and down half a
            // tile, the same slant as updateScreenPositions, reading the cells to the right of
            // mapIndex.
            screenLeft += stackColumns * tileWidth;
            screenTop -= stackColumns * tileWidth >> 1;
            for(int x = stackColumns - 1;x > 0;x--){
                screenLeft -= tileWidth;
                screenTop += tileWidth >> 1;
                // HBAR_B draws tile 77 for its other cells; HBAR_T adds an overlay that alternates
                // with the tick.
                if((tile = (levelData[mapIndex + x] & 0xff) - 1 - 11 + frameBase + frame) != 72 && tile != 111){
                    if(kind == HBAR_B) tile = 77;
                    else if(tile < 0) continue;
                }else
                    game.drawFrame(images[_palette], screenLeft, screenTop, 140, frameShorts[_palette]);
                game.drawFrame(images[_palette], screenLeft, screenTop, tile, frameShorts[_palette]);
                if(kind == HBAR_T)
                    game.drawFrame(images[_palette], screenLeft, screenTop, tile + 2 + tick % 2, frameShorts[_palette]);
            }
        }
        // Draw top
        screenLeft = -75 + screenX;
        // The top cell is drawn last so it covers the stack. Its skip test uses the raw cell tile,
        // before frameBase and frame are added.
        screenTop = -75 + screenY;
        if((tile = (levelData[mapIndex] & 0xff) - 1 - 11) >= 0){
            game.drawFrame(images[_palette], screenLeft, screenTop, tile + frameBase + frame, frameShorts[_palette]);
        }
        // A growing NORMAL_K also draws the next frame at its current height below the top.
        if(state == 51 && kind == NORMAL_K){
            int dy = (height >> 10);
            game.drawFrame(images[_palette], screenLeft, screenTop + dy, tile + 1, frameShorts[_palette]);
        }else if(kind == HBAR_T){
            game.drawFrame(images[_palette], screenLeft, screenTop, tile + 2 + tick % 2 + frameBase + frame, frameShorts[_palette]);
        }

        // The case fall-through builds the shift: NORMAL_K gives -3 + 3 = 0, MASSIVE_K 1, SCREW 2
        // and BONUS_SCREW 3. These four kinds draw overlay frames 264 to 267 from set 0 whatever
        // palette is in use; other kinds draw none.
        switch(kind){
            case NORMAL_K:
                shift--;
            case MASSIVE_K:
                shift--;
            case SCREW:
                shift--;
            case BONUS_SCREW:
                shift += 2 + 1;
                game.drawFrame(images[0], screenLeft, screenTop, 136 + 128 + shift, frameShorts[0]);
            break;
            default:
            break;
        }
    }
}
