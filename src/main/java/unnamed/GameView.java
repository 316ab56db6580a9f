/*
 * Draws every screen of a motorcycle racing game onto a 128 by 149 pixel area through MIDP
 * Graphics, and loads the sprite sheets, images, bitmap fonts and level data those screens need.
 * All state is static: the constructor stores the game state and a resource loader, loadResource
 * fills the sprites, images and fonts arrays and derives layout sizes from them, and the draw
 * methods read those arrays and the game state on every frame. The race view combines two parts.
 * One is a wrapping off-screen tile buffer that renderMap fills and the scroll methods update one
 * row or column at a time. The other is a culled list of track objects that updateVisible builds
 * and drawObjects paints in depth order with the racers. Menu, ranking, shop and result screens
 * share helpers for panels, lists, arrows and soft-key labels, and the format methods turn tick
 * counts into time text; fonts and images must be loaded before any screen reads their sizes or
 * draws them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView {
    /**
     * Set by the constructor and read by almost every method; all drawing and level loading go
     * through this one shared state object, so the most recently constructed GameView decides
     * which game is drawn.
     */
    private static RaceState game;
    /**
     * Indexed by the resource index given to loadResource with type 0; a null slot means the sheet
     * is not loaded, and unloadResource clears a slot so the next load call reads the file again.
     */
    public static SpriteSheet[] sprites = new SpriteSheet[15];
    /**
     * Indexed like sprites but for type 1 PNG resources; an index with no case in loadResource
     * leaves its slot null.
     */
    public static Image[] images = new Image[25];
    public static int fontHeight;
    /**
     * Bitmap fonts for type 2 resources; slot 0 is the main font returned by getFont, and slot 2
     * is the small text font that is also kept in fontText.
     */
    public static BitmapFont[] fonts = new BitmapFont[7];
    public static int lineSpacing;
    public static int fontHeightB;
    public static int smallLineSpacing;
    /**
     * Passed as the anchor to Graphics.drawImage, where 20 is TOP|LEFT in MIDP, and as the last
     * argument of BitmapFont.drawString for left-column text.
     */
    public static int textColorDark = 20;
    /**
     * Passed as the last argument of BitmapFont.drawString for right-aligned value columns such as
     * times, scores and entry values.
     */
    public static int textColorLight = 24;
    /**
     * 17 is TOP|HCENTER in MIDP; drawBackdrop uses it to hang the logo from the top centre of the
     * screen, and drawHud uses it for the centred time column.
     */
    public static int anchorTopLeft = 17;
    /**
     * 3 is HCENTER|VCENTER among MIDP anchors; it is handed to BitmapFont.drawString for centred
     * titles and race card rows.
     */
    public static int anchorCenter = 3;
    /**
     * Height in pixels of the filled part of the loading bar; drawProgressBar draws the outline 3
     * pixels taller.
     */
    public static short progressBarHeight = 6;
    public static ResourceLoader loader = null;
    public static short reservedTile = 35;
    /**
     * Tiles are 8 by 8 pixels; the many "<< 3" shifts in the map and scroll code assume this value
     * and would have to change along with it.
     */
    public static short tileSize = 8;
    /**
     * Tile id that tileAt returns when no map chunk covers the point.
     */
    public static short defaultTile = 170;
    /**
     * 23 tiles, which is 184 pixels; tileAt keeps walking back over chunk records while a chunk's
     * start lies at or before x and no more than this distance before it.
     */
    public static short viewWidthTiles = (short) (tileSize * 23);
    /**
     * The same reach on the y axis, 30 tiles or 240 pixels, used by tileAt when the scroll axis is
     * not 1.
     */
    public static short viewHeightTiles = (short) (tileSize * 30);
    /**
     * Number of tile columns in the tile sheet image; drawTile uses tileCount - 1 as a bit mask,
     * so the value must stay a power of two.
     */
    public static short tileCount = 16;
    /**
     * Returned by game.findIndex when no chunk matches; tileAt compares against it before it reads
     * any tile.
     */
    public static short noValue = -1;
    /**
     * Offsets inside each three-short record: slot 0 holds an id, slot 1 the x and slot 2 the y.
     * The same layout applies to objectRecords, objectPositions and visibleObjects.
     */
    public static short xIndex = 1;
    public static short yIndex = 2;
    public static short zeroIndex = 0;
    /**
     * Every record array read here is flat with three shorts per entry, so all record indexes step
     * by this stride.
     */
    public static short recordStride = 3;
    /**
     * Margin in pixels added around the screen when updateVisible searches the sorted records, and
     * also the width and height of the clip for each object sprite.
     */
    public static short spriteRange = 200;
    /**
     * Cross-axis margin used by collectVisible; records farther than this outside the screen are
     * dropped.
     */
    public static short cullMargin = 300;
    public static short reservedIndex = 0;
    /**
     * Chooses the axis. When it is 1, records are searched by x and culled by y; otherwise they
     * are searched by y and culled by x. tileAt uses it for the chunk search as well.
     */
    public static short scrollAxis = 0;
    /**
     * Map chunk records holding map id, x and y, searched by tileAt; the map id indexes tileTable
     * and mapWidths.
     */
    public static short[] objectPositions = null;
    /**
     * Track object records holding sprite frame, x and y, kept in an order that game.searchIndex
     * can search along the scroll axis.
     */
    public static short[] objectRecords = null;
    /**
     * 90 shorts hold 30 object triples, and a y of -1 marks a free slot. More visible objects than
     * that make collectVisible write past the end, which it catches and reports as error 68.
     */
    public static short[] visibleObjects = new short[90];
    public static short[] auxRecords = null;
    public static short[] auxPositions = null;
    public static short[] auxValues = null;
    public static short auxStart = 0;
    public static short auxEnd = 0;
    public static short[] extraTiles = null;
    public static short[] extraWidths = null;
    /**
     * Inclusive record indexes that bound the stretch of objectRecords scanned by collectVisible;
     * updateVisible sets both.
     */
    public static int firstVisibleRecord;
    public static int lastVisibleRecord;
    /**
     * Tile ids per map, indexed as [map id][column + row * mapWidths[map id]].
     */
    public static int[][] tileTable = (int[][]) null;
    public static short[] mapWidths = null;
    public static short[] mapHeights = null;
    public static short[] mapTypes = null;
    /**
     * Camera position in world pixels; the screen position of an object or tile is its world
     * position minus the camera.
     */
    public static short cameraX;
    public static short cameraY;
    /**
     * Tile rows or columns the scroll methods have moved so far; the world tile coordinates of
     * each newly loaded edge are derived from them.
     */
    public static short scrollOffsetX = 0;
    public static short scrollOffsetY = 0;
    public static short cameraTargetX;
    public static short cameraTargetY;
    public static short scrollX;
    public static short scrollY;
    public static short[] waypoints;
    public static short[] segments;
    public static short[] innerLine;
    public static short[] outerLine;
    public static short[] tileFlagsC;
    public static short[] tileFlagsD;
    public static int tilesPerRow;
    public static int tilesPerCol;
    /**
     * Off-screen image of tilesPerRow by tilesPerCol tiles that is used as a ring; bufferOffsetX
     * and bufferOffsetY mark where its logical top-left tile currently sits.
     */
    public static Image scrollBuffer;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int totalTiles;
    /**
     * Pixel position of the logical first column inside scrollBuffer, kept a multiple of 8 in the
     * range 0 to bufferWidth - 8.
     */
    private static int bufferOffsetX;
    private static int bufferOffsetY;
    /**
     * Rain streak positions and grey levels, 20 of each, filled by initStars; drawStarfield reads
     * them without null checks, so initStars must run first.
     */
    public static int[] starX;
    public static int[] starY;
    public static int[] starBrightness;
    /**
     * Angle fed to TrigTable for the direction the streaks travel.
     */
    public static int starDirection;
    /**
     * Set to true while a mini-game level is loaded, and to false for a race level.
     */
    public static boolean mapLoading;
    public static int skyWidth;
    public static int fenceWidth;
    public static int roadWidth;
    public static int roadHeight;
    public static int mountainWidth;
    public static int mountainHeight;
    public static int menuFontHeight;
    public static int fontHeightC;
    public static int moneyWidth;
    public static int moneyHeight;
    public static int logoHeight;
    public static int arrowHeight;
    public static int arrowWidth;
    /**
     * Index of the first menu item shown; drawList and drawChampionshipHub clamp it so that the
     * last page is full.
     */
    public static int listScroll;
    /**
     * Number of menu rows shown on the last drawn list; drawMenuArrows reads it to decide on the
     * down arrow.
     */
    public static int visibleItems;
    public static int listAreaHeight;
    public static int rankOffset;
    /**
     * Rows per records page; drawRanking and drawPageArrows work in triples of rankData, so one
     * page spans pageItemCount * 3 shorts.
     */
    public static int pageItemCount = 3;
    public static int pageStart;
    public static int listOffset;
    public static int pageSizeGeneral = 4;
    public static int pageSizeSmall = 2;
    /**
     * Top-left corner of the in-race menu and dialog panel.
     */
    public static int menuPanelX = 7;
    public static int menuPanelY = 24;
    /**
     * 128 - 14 + 4 = 118 pixels wide.
     */
    public static int panelWidth = 128 - 2 * menuPanelX + 4;
    public static int panelHeight = 117;
    public static String titleText;
    public static String bodyText;
    public static int panelX = 12;
    public static int panelY = 37;
    public static int panelWidthFull = 102;
    /**
     * 117 - (37 - 24) - 4 = 100 pixels, the height of the alert panel.
     */
    public static int panelHeightFull = panelHeight - (panelY - menuPanelY) - 4;
    /**
     * Scroll position returned by drawScrollableText and passed back in on the next frame, so
     * alert text keeps its place while it is shown.
     */
    public static int textScrollPos;
    public static int selectedSetting;
    private static int headerRowHeight = 14;
    /**
     * Starts at 40 and is replaced by the height of popup.png once that image loads; panel insets,
     * label positions and text areas are derived from it.
     */
    private static int popupHeight = 40;
    /**
     * Saved scroll positions of the help and about texts, each passed back to drawScrollableText
     * on the next frame.
     */
    public static int textScrollA;
    public static int textScrollB;
    /**
     * Rows the main list can show, computed by loadResource type 3 index 0.
     */
    public static int maxVisibleRows;
    /**
     * Horizontal shift of the round marker drawn by drawRace.
     */
    private static int indicatorOffsetX = 40;
    private static int mapHeight;
    private static int scoreboardHeight;
    public static int bgTileWidth;
    public static int bgTileHeight;
    public static BitmapFont fontText;
    public static BitmapFont fontMenuTitle;
    /**
     * Leaderboard strings built by game.buildMenuEntries and kept between frames, so the list is
     * rebuilt only on the frame after a checkpoint.
     */
    private static String[] menuEntries;

    /**
     * Stores the game in the static field and creates the shared loader. It must run before
     * loadResource loads any PNG or SSF resource, since those go through loader, and before any
     * screen is drawn.
     */
    public GameView(RaceState game) {
        this.game = game;
        this.loader = new ResourceLoader();
    }

    /**
     * Loads or prepares one resource, chosen by type: 0 is a sprite sheet, 1 a PNG image, 2 a
     * bitmap font, 3 a layout computation and 4 a level setup. For types 0 to 2, a filled slot
     * turns the call into a log line, so repeated calls do not reload; unknown indexes print an
     * error and leave the slot empty. Several cases also derive sizes that other screens depend
     * on, so the load order matters.
     */
    public static void loadResource(byte resourceIndex, byte resourceType) {

        System.out.println("   Load resource res=" + resourceIndex + " type=" + resourceType);

        switch (resourceType) {
        case 0: {
            // Setting the index to -1 when the slot is already filled sends the switch to its
            // empty case and skips the reload.
            short startIndex = resourceIndex;

            if (sprites[startIndex] != null) {
                System.out.println("     RES_CACHE: LQA resource number " + startIndex + " already loaded");
                startIndex = -1;
            }
            switch (startIndex) {
            case -1:
                break;

            // Frame 6 of the first motos sheet supplies bgTileWidth and bgTileHeight.
            case 0:
                sprites[resourceIndex] = new SpriteSheet(ByteTransform.readResource("/motos.lqa"), 0);
                bgTileWidth = sprites[0].frameWidth(6);
                bgTileHeight = sprites[0].frameHeight(6);
                break;

            // Index 1 builds three sheets at once, in slots 3, 2 and 1, each from motos.lqa with a
            // different part number; the cache check only looks at slot 1.
            case 1:
                sprites[3] = new SpriteSheet(ByteTransform.readResource("/motos.lqa"), 3);
                sprites[2] = new SpriteSheet(ByteTransform.readResource("/motos.lqa"), 2);
                sprites[1] = new SpriteSheet(ByteTransform.readResource("/motos.lqa"), 1);
                break;

            case 4:
                sprites[resourceIndex] = new SpriteSheet(ByteTransform.readResource("/objetos.lqa"));
                break;

            case 5:
                sprites[resourceIndex] = new SpriteSheet(ByteTransform.readResource("/sombras_objetos.lqa"));
                break;

            case 6:
                sprites[resourceIndex] = new SpriteSheet(ByteTransform.readResource("/rollover.lqa"));
                break;

            case 7:
                sprites[resourceIndex] = new SpriteSheet(ByteTransform.readResource("/arrows.lqa"));
                // Arrow size is the origin of frame 2 plus a 2 pixel margin. drawSidePanelA and
                // drawScrollArrows offset by arrowWidth, and the type 3 layout subtracts two arrow
                // heights.
                arrowWidth = sprites[7].originX(2) + 2;
                arrowHeight = sprites[7].originY(2) + 2;
                break;

            case 8:
                sprites[resourceIndex] = new SpriteSheet(ByteTransform.readResource("/scoreBoard.lqa"));
                // The origin x of frame 0 becomes scoreboardHeight, the height of the clip that
                // drawHud draws into.
                scoreboardHeight = sprites[8].originX(0);
                sprites[8].originY(0);
                break;

            case 9:
                sprites[resourceIndex] = new SpriteSheet(ByteTransform.readResource("/mapas.lqa"));
                sprites[9].originX(1);
                // mapHeight, the origin y of frame 1, positions the race card rows and the map row
                // in drawSidePanelA.
                mapHeight = sprites[9].originY(1);
                break;

            case 10:
                sprites[resourceIndex] = new SpriteSheet(ByteTransform.readResource("/moto_minijuegos.lqa"));
                break;

            case 11:
                sprites[resourceIndex] = new SpriteSheet(ByteTransform.readResource("/casco.lqa"));
                sprites[11].originX(0);
                break;

            case 12:
                sprites[resourceIndex] = new SpriteSheet(ByteTransform.readResource("/introChamphionship.lqa"));
                break;

            case 13:
                sprites[resourceIndex] = new SpriteSheet(ByteTransform.readResource("/rueda_roja.lqa"));
                break;

            case 14:
                sprites[resourceIndex] = new SpriteSheet(ByteTransform.readResource("/money.lqa"));

                // moneyWidth leaves 4 pixels after the coin icon; drawList shifts the label of
                // item kind 21 right by this amount.
                moneyWidth = sprites[14].frameWidth(0) + 4;

                moneyHeight = sprites[14].frameHeight(0);

                break;

            default:
                System.out.println("ERRROR: Can't load LQA resource number " + startIndex);
                break;
            }
            break;
        }

        case 1: {
            short startIndex = resourceIndex;

            if (images[startIndex] != null) {
                System.out.println("      RES_CACHE: PNG resource number " + startIndex + " already loaded");
                startIndex = -1;
            }
            switch (startIndex) {
            case -1:
                break;

            case 0:
                images[resourceIndex] = loader.loadImage("splash.png");
                break;

            case 1:
                images[resourceIndex] = loader.loadImage("cover.png");
                break;

            case 2:
                images[resourceIndex] = loader.loadImage("mockup.png");
                break;

            case 3:
                images[resourceIndex] = loader.loadImage("menu_bg.png");
                break;

            case 4:
                images[resourceIndex] = loader.loadImage("menu_bg2.png");
                break;

            case 5:
                images[resourceIndex] = loader.loadImage("menu_bg3.png");
                break;

            case 6:
                images[resourceIndex] = loader.loadImage("logo.png");

                // logoHeight feeds the list layout and the arrow positions, so the logo must load
                // before the type 3 layout step.
                logoHeight = images[resourceIndex].getHeight();
                break;

            case 8:
                images[resourceIndex] = loader.loadImage("velocimeter.png");

                images[8].getWidth();

                images[8].getHeight();
                break;

            case 9:
                images[resourceIndex] = loader.loadImage("sky.png");

                skyWidth = images[9].getWidth();

                images[9].getHeight();
                break;

            case 10:
                images[10] = loader.loadImage("cloud_big.png");

                images[10].getWidth();

                images[10].getHeight();
                break;

            case 11:
                images[11] = loader.loadImage("cloud_small.png");

                images[11].getWidth();

                images[11].getHeight();
                break;

            case 12:
                images[12] = loader.loadImage("fence.png");

                fenceWidth = images[12].getWidth();

                images[12].getHeight();
                break;

            case 13:
                images[13] = loader.loadImage("road.png");

                roadWidth = images[13].getWidth();

                roadHeight = images[13].getHeight();
                break;

            case 14:
                images[14] = loader.loadImage("mountain.png");

                mountainWidth = images[14].getWidth();

                mountainHeight = images[14].getHeight();
                break;

            case 16:
                images[resourceIndex] = loader.loadImage("selector.png");
                break;

            case 17:
                images[resourceIndex] = loader.loadImage("moto.png");
                break;

            case 18:
                images[resourceIndex] = loader.loadImage("popup.png");

                // Replaces the starting value of 40 with the real image height, so panel insets
                // and text areas follow the popup image.
                popupHeight = images[resourceIndex].getHeight();
                break;

            case 19:
                images[resourceIndex] = loader.loadImage("moto4.png");
                break;

            case 20:
                images[20] = loader.loadImage("endChamphionship.png");
                break;

            case 21:
                images[resourceIndex] = loader.loadImage("flagsEndGame.png");
                break;

            case 22:
                images[resourceIndex] = loader.loadImage("trophyPopup.png");
                break;

            case 23:
                images[23] = loader.loadImage("copa.png");
                break;

            case 24:
                images[resourceIndex] = loader.loadImage("arrow_enhance.png");
                break;

            default:
                System.out.println("ERRROR: Can't load PNG resource number " + startIndex);
                break;
            }
            break;
        }

        case 2: {
            short startIndex = resourceIndex;

            if (fonts[startIndex] != null) {
                System.out.println("      RES_CACHE: SSF resource number " + startIndex + " already loaded");
                startIndex = -1;
            }
            switch (startIndex) {
            case -1:
                break;

            case 0:
                fonts[resourceIndex] = new BitmapFont(loader.loadFontData("fontMenu.ssf"), (int[][]) null);

                fontMenuTitle = fonts[0];

                // The line pitch of the main font is its line height plus its gap; fontHeight and
                // lineSpacing both receive that value.
                fontHeight = fonts[0].lineHeight + fonts[0].gap;

                lineSpacing = fonts[0].lineHeight + fonts[0].gap;

                menuFontHeight = fonts[0].lineHeight;
                break;

            case 1:
                fonts[resourceIndex] = new BitmapFont(loader.loadFontData("fontMenu2.ssf"), (int[][]) null);
                break;

            case 2:
                fonts[resourceIndex] = new BitmapFont(loader.loadFontData("fontSmall.ssf"), (int[][]) null);

                fontHeightB = fonts[2].lineHeight + fonts[2].gap;

                fontHeightC = fonts[2].lineHeight;

                // fontText becomes the small font; smallLineSpacing is set here too and is
                // overwritten if fontSmall2 is loaded later.
                fontText = fonts[2];

                smallLineSpacing = fontHeightB = fonts[2].lineHeight + fonts[2].gap;

                break;

            case 3:
                fonts[resourceIndex] = new BitmapFont(loader.loadFontData("fontSmall2.ssf"), (int[][]) null);

                smallLineSpacing = fonts[3].lineHeight + fonts[3].gap;
                break;

            case 5:
                fonts[resourceIndex] = new BitmapFont(loader.loadFontData("fontNumbersSmall.ssf"), (int[][]) null);
                break;

            default:
                System.out.println("ERRROR: Can't load SSF resource number " + startIndex);
                break;
            }
            break;
        }

        // Type 3 loads nothing. Index 0 computes how many list rows fit, reading logoHeight,
        // lineSpacing, arrowHeight, sprites[6] and fonts[0], so the logo image, font 0 and sprite
        // sheets 6 and 7 must already be loaded.
        case 3: {
            short startIndex = resourceIndex;
            switch (startIndex) {
            case -1:
                break;

            case 0:
                // For example, with logoHeight 40, lineSpacing 12 and arrowHeight 8 the list area
                // is 149 - 40 - 60 - 16 = 33 pixels, and a row pitch of 11 then fits 3 rows.
                listAreaHeight = 149 - logoHeight - lineSpacing * 5 - arrowHeight * 2;
                maxVisibleRows = listAreaHeight / (sprites[6].originY(0) - fonts[0].gap);
                break;

            default:
                System.out.println("ERRROR: Can't load SSF resource number " + startIndex);
                break;
            }
            break;
        }

        // Type 4 drives level setup through the game rather than filling a resource slot.
        case 4:
            switch (resourceIndex) {
            case 0:
                mapLoading = false;

                System.out.println("------------>CARGANDO MAPA "
                        + game.cupTracks[game.cupIndex][game.trackNumber]);

                // A championship takes its level number from the current cup and track; a single
                // race takes it from the player's choice in cupSelections.
                if (game.inChampionship) {
                    game.loadLevel("mapa" + game.cupTracks[game.cupIndex][game.trackNumber] + ".lev");
                } else {
                    game.loadLevel("mapa" + game.cupSelections[game.focusCol] + ".lev");
                }
                game.initLevel();
                break;

            case 1:
                game.restartRace();
                break;

            case 2:
                // Builds the scroll buffer and renders the first full view of the map, so cameraX
                // and cameraY must already be set.
                initMap();
                break;

            // Indexes 3 to 6 load the four mini-game levels. Each clears the rival count so that
            // only the player races, prepares the track and rebuilds the visible object list for
            // the new level.
            case 3:
                mapLoading = true;
                game.racerCount = 0;

                game.loadLevel("mapaAceleracion.lev");
                game.prepareTrack();
                updateVisible();
                break;

            case 4:
                mapLoading = true;
                game.racerCount = 0;

                game.loadLevel("mapaFrenada.lev");
                game.prepareTrack();
                updateVisible();
                break;

            case 5:
                mapLoading = true;
                game.racerCount = 0;

                game.loadLevel("mapaZigZag.lev");
                game.prepareTrack();
                updateVisible();
                break;

            case 6:
                mapLoading = true;
                game.racerCount = 0;
                game.loadLevel("mapaMiniCircuit.lev");
                game.prepareTrack();
                updateVisible();
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }

    }

    /**
     * Drops the reference in the matching slot so the next loadResource call for it loads the file
     * again; types other than 0 to 2 are ignored.
     */
    public static void unloadResource(byte resourceIndex, byte resourceType) {
        switch (resourceType) {
        case 0:
            sprites[resourceIndex] = null;
            break;

        case 1:
            images[resourceIndex] = null;
            break;

        case 2:
            fonts[resourceIndex] = null;
            break;
        }

    }

    /**
     * Returns the main font, which is null until font 0 is loaded; drawPaused and drawProgressBar
     * check for that.
     */
    private static BitmapFont getFont() {
        return fonts[0];
    }

    /**
     * Draws the acceleration mini-game: first the map and objects, then an overlay that depends on
     * the state. State 40 while active shows only the countdown. State 41, or the 2 seconds after
     * the last event, shows the vertical gauge with its needle and hint, and state 42 shows the
     * result.
     */
    public static void drawAccelerationTest(Graphics g) {
        drawFrame(g);
        if (game.screenState == 40 && game.active) {
            drawClippedArea(g);
            return;
        }
        // The gauge stays visible for 2000 ms after game.lastEventTime, even when the state has
        // already moved on.
        if (game.active && (game.screenState == 41 || System.currentTimeMillis() < game.lastEventTime + 2000L)) {
            // The clip covers the 21 pixel wide gauge column right of centre, so no band can spill
            // onto the map.
            g.setClip(96, game.panelTop - 3, 21, game.panelBottom + 3);
            // The gauge is painted top-down in 2 pixel bands: a ramp from black to blue, a ramp
            // with rising green, a solid band, a ramp back, and a fade to black. Each part is
            // placed relative to panelTop, stepSize and barOffset.
            int blue = 0;
            int rampLength = game.stepSize * 2 + game.barOffset;
            int rampStart = game.panelTop + 1;
            // Each band adds 10 to blue, clamped at 255. With stepSize 10 and barOffset 0 this
            // ramp is 20 pixels, which is 10 bands with blue running from 0 to 90.
            for (int barY = rampStart; barY < rampStart + rampLength; barY += 2) {
                g.setColor(0, 0, blue);
                g.fillRect(97, barY, 10, 2);
                blue += 10;
                if (blue > 255) {
                    blue = 255;
                }
            }
            // green keeps its final value into the next two sections. With stepSize 10 it rises
            // from 0 to 40 over 5 bands and ends at 50, the colour of the solid band.
            int green = 0;
            rampLength = game.stepSize;
            rampStart = game.panelTop + 1 + game.stepSize * 2 + game.barOffset;
            for (int barY = rampStart; barY < rampStart + rampLength; barY += 2) {
                g.setColor(0, green, 255);
                g.fillRect(97, barY, 10, 2);
                green += 10;
                if (green > 255) {
                    green = 255;
                }
            }
            // Solid band two steps tall in the brightest colour of the gauge, sitting between the
            // rising and falling ramps.
            g.setColor(0, green, 255);
            g.fillRect(97, game.panelTop + 1 + game.stepSize * 3 + game.barOffset, 10, game.stepSize * 2);
            // This ramp falls by 10 per band from where the rising ramp ended, clamped at 0.
            rampLength = game.stepSize;
            rampStart = game.panelTop + 1 + game.stepSize * 5 + game.barOffset;
            for (int barY = rampStart; barY < rampStart + rampLength; barY += 2) {
                g.setColor(0, green, 255);
                g.fillRect(97, barY, 10, 2);
                green -= 10;
                if (green < 0) {
                    green = 0;
                }
            }
            // The rest of the gauge down to panelBottom fades the blue from 255 by 10 per band.
            int fade = 255;
            for (int barY = game.panelTop + 1 + game.stepSize * 6 + game.barOffset; barY < game.panelBottom; barY += 2) {
                g.setColor(0, 0, fade);
                g.fillRect(97, barY, 10, 2);
                fade -= 10;
                if (fade < 0) {
                    fade = 0;
                }
            }
            // Outline of the whole gauge, then the needle: two short ticks at the edges and a one
            // pixel line across at needleY.
            g.setColor(0);
            g.drawRect(96, game.panelTop, 11, game.barsHeight);
            g.setColor(0);
            g.drawRect(96, game.needleY - 3, 1, 6);
            g.drawRect(106, game.needleY - 3, 1, 6);
            g.fillRect(96, game.needleY, 11, 1);
            if (game.showHint) {
                switch (game.hintIndex) {
                case 0:
                    getFont().drawString(g, game.texts[67].toCharArray(), 113, 74, 10);
                    break;

                case 1:
                    getFont().drawString(g, game.texts[76].toCharArray(), 113, 74, 10);
                    break;

                case 2:
                    getFont().drawString(g, game.texts[77].toCharArray(), 113, 74, 10);
                    break;
                }

            }
            // The soft-key prompt appears at the bottom once 2 seconds have passed; in
            // right-to-left layouts it moves to the right edge.
            if (System.currentTimeMillis() > game.lastEventTime + 2000L
                    && game.active) {
                if (!Config.rightToLeft) {
                    fontText.drawString(g, game.texts[164].toCharArray(), 4, 149, 36);
                } else {
                    fontText.drawString(g, game.texts[164].toCharArray(), 124, 149, 40);
                }
            }
        } else if (game.screenState == 42) {
            // In a championship the score itself is shown. Otherwise the score picks a rating
            // text, and a score other than 0, 5, 10 or 15 shows no text.
            if (game.inChampionship) {
                getFont().drawString(g, new StringBuffer().append(game.texts[65]).append(" : ").append(game.accelerationScore)
                        .toString().toCharArray(), 64, 74, 3);
            } else {
                switch (game.accelerationScore) {
                case 0:
                    getFont().drawPagedLines(g, game.texts[33].toCharArray(), 2, 74, 124, lineSpacing * 3, 3, 0, 3);
                    break;

                case 5:
                    getFont().drawPagedLines(g, game.texts[33].toCharArray(), 2, 74, 124, lineSpacing * 3, 3, 0, 3);
                    break;

                case 10:
                    getFont().drawPagedLines(g, game.texts[32].toCharArray(), 2, 74, 124, lineSpacing * 3, 3, 0, 3);
                    break;

                case 15:
                    getFont().drawPagedLines(g, game.texts[31].toCharArray(), 2, 74, 124, lineSpacing * 3, 3, 0, 3);
                    break;
                }
            }

            drawSoftKeys(g, game.texts[35], "");
        }
    }

    /**
     * Draws the braking mini-game with the HUD. State 43 while active shows the countdown, 44
     * shows the distance label for the current checkpoint, 45 the outcome, and 46 the score or
     * rating.
     */
    public static void drawBrakingTest(Graphics g) {
        drawFrame(g);
        drawHud(g);
        if (game.screenState == 43 && game.active) {
            drawClippedArea(g);
            return;
        }
        if (game.screenState == 44 && game.active) {
            // The label counts down 50 units for every 5 checkpoints: checkpoint 5 shows 350, 20
            // shows 200 and 40 shows 0. Other indexes show no label.
            switch (game.player.checkpointIndex) {
            case 5:
                getFont().drawString(g, new StringBuffer().append("350 ").append(game.texts[78]).append(".").toString()
                        .toCharArray(), 64, 74, 3);
                break;

            case 10:
                getFont().drawString(g, new StringBuffer().append("300 ").append(game.texts[78]).append(".").toString()
                        .toCharArray(), 64, 74, 3);
                break;

            case 15:
                getFont().drawString(g, new StringBuffer().append("250 ").append(game.texts[78]).append(".").toString()
                        .toCharArray(), 64, 74, 3);
                break;

            case 20:
                getFont().drawString(g, new StringBuffer().append("200 ").append(game.texts[78]).append(".").toString()
                        .toCharArray(), 64, 74, 3);
                break;

            case 25:
                getFont().drawString(g, new StringBuffer().append("150 ").append(game.texts[78]).append(".").toString()
                        .toCharArray(), 64, 74, 3);
                break;

            case 30:
                getFont().drawString(g, new StringBuffer().append("100 ").append(game.texts[78]).append(".").toString()
                        .toCharArray(), 64, 74, 3);
                break;

            case 35:
                getFont()
                        .drawString(
                                g,
                                new StringBuffer().append("50 ").append(game.texts[78]).append(".").toString()
                                        .toCharArray(), 64, 74, 3);
                break;

            case 40:
                getFont().drawString(g,
                        new StringBuffer().append("0 ").append(game.texts[78]).append(".").toString().toCharArray(),
                        64, 74, 3);
                break;
            }

            if (!Config.rightToLeft) {
                fontText.drawString(g, game.texts[164].toCharArray(), 4, 149, 36);
            } else {
                fontText.drawString(g, game.texts[164].toCharArray(), 124, 149, 40);
            }
        } else if (game.screenState == 45) {
            // The outcome is tested in order: still moving, then checkpoint 45, then a stop at any
            // checkpoint other than 40 or 50; only a stop at 40 or 50 reaches text 76.
            if (game.player.speed != 0) {
                getFont().drawString(g, game.texts[79].toCharArray(), 64, 74, 3);
            } else if (game.player.checkpointIndex == 45) {
                getFont().drawString(g, game.texts[77].toCharArray(), 64, 74, 3);
            } else if (game.player.checkpointIndex != 40 && game.player.checkpointIndex != 50) {
                getFont().drawString(g, game.texts[67].toCharArray(), 64, 74, 3);
            } else {
                getFont().drawString(g, game.texts[76].toCharArray(), 64, 74, 3);
            }

            drawSoftKeys(g, game.texts[28], "");
        } else if (game.screenState == 46) {
            // A championship shows the braking score. Otherwise a score above 10 picks text 31, 6
            // to 10 picks text 32, and 5 or lower picks text 33.
            if (game.inChampionship) {
                getFont().drawString(
                        g,
                        new StringBuffer().append(game.texts[65]).append(" : ").append(game.brakingScore).toString()
                                .toCharArray(), 64, 74, 3);
            } else if (game.brakingScore > 10) {
                getFont().drawPagedLines(g, game.texts[31].toCharArray(), 2, 74, 124, lineSpacing * 3, 3, 0, 3);
            } else if (game.brakingScore > 5) {
                getFont().drawPagedLines(g, game.texts[32].toCharArray(), 2, 74, 124, lineSpacing * 3, 3, 0, 3);
            } else {
                getFont().drawPagedLines(g, game.texts[33].toCharArray(), 2, 74, 124, lineSpacing * 3, 3, 0, 3);
            }

            drawSoftKeys(g, game.texts[35], "");
        }
    }

    /**
     * Draws the zigzag mini-game with the HUD: the countdown in state 51, the prompt in 52, pass
     * or fail in 53, and the score or rating in 54.
     */
    public static void drawZigzagTest(Graphics g) {
        drawFrame(g);
        drawHud(g);
        if (game.screenState == 51 && game.active) {
            drawClippedArea(g);
            return;
        }
        if (game.screenState == 52 && game.active) {

            if (!Config.rightToLeft) {
                fontText.drawString(g, game.texts[164].toCharArray(), 4, 149, 36);
            } else {
                fontText.drawString(g, game.texts[164].toCharArray(), 124, 149, 40);
            }
        } else if (game.screenState == 53) {
            // Passing needs both checkpoint index 0 and the stageCleared flag.
            if (game.player.checkpointIndex == 0 && game.stageCleared) {
                getFont().drawString(g, game.texts[80].toCharArray(), 64, 74, 3);
            } else {
                getFont().drawString(g, game.texts[81].toCharArray(), 64, 74, 3);
            }

            drawSoftKeys(g, game.texts[28], "");
        } else if (game.screenState == 54) {
            if (game.inChampionship) {
                getFont().drawString(
                        g,
                        new StringBuffer().append(game.texts[65]).append(" : ").append(game.zigzagScore).toString()
                                .toCharArray(), 64, 74, 3);
            } else {
                // Scores 0 and 5 share text 33; scores other than 0, 5, 10 or 15 show no text.
                switch (game.zigzagScore) {
                case 0:
                case 5:
                    getFont().drawPagedLines(g, game.texts[33].toCharArray(), 2, 74, 124, lineSpacing * 3, 3, 0, 3);
                    break;

                case 10:
                    getFont().drawPagedLines(g, game.texts[32].toCharArray(), 2, 74, 124, lineSpacing * 3, 3, 0, 3);
                    break;

                case 15:
                    getFont().drawPagedLines(g, game.texts[31].toCharArray(), 2, 74, 124, lineSpacing * 3, 3, 0, 3);
                    break;
                }
            }

            drawSoftKeys(g, game.texts[35], "");
        }
    }

    /**
     * Draws the mini-circuit mini-game with the HUD: the countdown in state 55, the prompt in 56,
     * and the score or lap count in 57.
     */
    public static void drawMiniCircuit(Graphics g) {
        drawFrame(g);
        drawHud(g);
        if (game.screenState == 55 && game.active) {
            drawClippedArea(g);
            return;
        }
        if (game.screenState == 56 && game.active) {
            if (!Config.rightToLeft) {
                fontText.drawString(g, game.texts[164].toCharArray(), 4, 149, 36);
            } else {
                fontText.drawString(g, game.texts[164].toCharArray(),
                                 124, 149, 40);
            }
        } else if (game.screenState == 57) {
            if (game.inChampionship) {
                getFont().drawString(
                        g,
                        new StringBuffer().append(game.texts[65]).append(" : ").append(game.miniCircuitScore).toString()
                                .toCharArray(), 64, 74, 3);
            } else {
                // Shows lapCount minus one as the lap figure, so a lapCount of 4 reads 3.
                getFont().drawPagedLines(
                        g,
                        new StringBuffer().append(game.texts[83]).append(" ").append(game.player.lapCount - 1)
                                .append(" ").append(game.texts[43]).toString().toCharArray(), 2, 74, 124,
                        lineSpacing * 3, 3, 0, 3);
            }
            drawSoftKeys(g, game.texts[35], "");
        }
    }

    /**
     * Shared base of the mini-game screens: clears to white, draws the tile buffer, then the
     * objects and racers, and adds the wrong-way warning in the two mini-game prompt states.
     */
    private static void drawFrame(Graphics g) {
        clipScreen(g);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 128, 149);
        drawMapBuffer(g);
        drawObjects(g);
        // A nonzero wrongWaySince puts text 196 near the top of the screen.
        if ((game.screenState == 56 || game.screenState == 52) && game.player.wrongWaySince != 0) {
            getFont().drawString(g, game.texts[196].toCharArray(), 64, 37, 3);
        }
    }

    /**
     * Draws a normal race frame in order: white background, tile buffer, objects and racers,
     * optional marker, rain, prompt or end soft key, HUD, and last the state overlay from
     * drawClippedArea. The overlay comes last so it sits above everything else.
     */
    public static void drawRace(Graphics g) {
        clipScreen(g);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 128, 149);
        drawMapBuffer(g);
        drawObjects(g);
        // The round marker appears once frameCount passes Kart.achievementIndex, except on the end
        // screen, state 67.
        if ((game.screenState != 67) && game.frameCount > Kart.achievementIndex) {
            g.setClip(15 + indicatorOffsetX, 124, 17, 17);
            g.setColor(0);

            g.fillRoundRect(15 + indicatorOffsetX, 124, 15, 15, 15, 15);
            g.setColor(9440531);
            g.fillRoundRect(20 + indicatorOffsetX, 129, 5, 5, 5, 5);
        }

        // Rain is painted as moving streaks by drawStarfield, which needs initStars to have run.
        if (game.raining) {
            drawStarfield(g);
        }
        // States 60 and 67 get no prompt, and 67 shows the continue label instead. The prompt is
        // also hidden in states 61 to 65 and while the player is recovering.
        if (game.screenState != 67 && game.screenState != 60) {
            if (!Config.rightToLeft) {
                if (game.screenState != 61 && game.screenState != 63 && game.screenState != 64
                        && game.screenState != 65 && game.screenState != 62 && !game.player.recovering) {
                    fontText.drawString(g, game.texts[164].toCharArray(), 4, 149, 36);
                }
            } else {
                if (game.screenState != 61 && game.screenState != 63 && game.screenState != 64
                        && game.screenState != 65 && game.screenState != 62 && !game.player.recovering) {
                    fontText.drawString(g, game.texts[164].toCharArray(),
                                     124, 149, 40);
                }
            }
        } else {
            if (game.screenState == 67)
                drawSoftKeys(g, game.texts[35], "");
        }

        drawHud(g);
        drawClippedArea(g);
    }

    /**
     * Scatters 20 streaks over the screen, sets their grey levels and the fixed streak direction;
     * call it before the first rainy frame.
     */
    public static void initStars() {
        starX = new int[20];
        starY = new int[20];
        starBrightness = new int[20];
        for (int star = 0; star < 20; ++star) {
            starX[star] = Math.abs(RandomUtil.randomRange(0, 128));
            starY[star] = Math.abs(RandomUtil.randomRange(0, 149));
            // Brightness is 80 plus the absolute value of randomRange(0, 155), so no streak is
            // darker than grey level 80.
            starBrightness[star] = Math.abs(RandomUtil.randomRange(0, 155)) + 80;
        }

        starDirection = 250;

    }

    /**
     * Moves each streak one step along starDirection and draws it as a short line trailing the
     * other way. Multiplying by 10 and shifting right by 10 divides by 1024, so a table value of
     * 1024 gives a 10 pixel step.
     */
    private static void drawStarfield(Graphics g) {
        int stepX = TrigTable.cos(starDirection) * 10 >> 10;
        int stepY = TrigTable.sin(starDirection) * 10 >> 10;

        for (int star = 0; star < 20; ++star) {
            starX[star] += stepX;
            starY[star] -= stepY;
            // Streaks that pass the left edge or the bottom restart 10 pixels above the screen, at
            // a random x up to 192, which is wider than the 128 pixel screen.
            if (starX[star] <= -10 || starY[star] >= 149) {
                starX[star] = Math.abs(RandomUtil.randomRange(0, 192));
                starY[star] = -10;
            }
        }

        // Movement adds stepX and subtracts stepY, while the trail uses the negated x step and the
        // plain y step, so each line points back the way the streak came.
        int trailX = -(TrigTable.cos(starDirection) * 10) >> 10;
        int trailY = TrigTable.sin(starDirection) * 10 >> 10;
        // Resets the clip to the whole screen, because earlier drawing may have left a narrow clip
        // in place.
        g.setClip(0, 0, 128, 149);

        for (int star = 0; star < 20; ++star) {
            int brightness = starBrightness[star];
            g.setColor(brightness, brightness, brightness);
            g.drawLine(starX[star], starY[star], starX[star] + trailX, starY[star] + trailY);
        }

    }

    /**
     * Draws the per-state race overlay. Countdown states show the count and then GO!, and state 67
     * shows the finish result or the prizes. Other states show a wrong-way warning, a short
     * checkpoint message or leaderboard, or newly earned prizes.
     */
    private static void drawClippedArea(Graphics g) {
        // The listed states are the countdowns of the race and of each mini-game; the final else
        // branch handles them.
        if (game.screenState != 60 && game.screenState != 40 && game.screenState != 43
                && game.screenState != 47 && game.screenState != 51 && game.screenState != 55) {
            if (game.screenState == 67) {
                // In a championship, the prize summary replaces the finish text while the player
                // is still moving.
                if (game.inChampionship && game.player.speed != 0) {
                    drawPrizes(g);
                    return;
                }

                clipScreen(g);
                if (game.timeAttack) {
                    getFont().drawPagedLines(
                            g,
                            new StringBuffer().append(game.texts[83]).append(" ").append(game.player.lapCount - 1)
                                    .append(" ").append(game.texts[43]).toString().toCharArray(), 2, 74, 124,
                            lineSpacing * 3, 3, 0, 3);
                } else {
                    getFont().drawString(g, game.texts[84].toCharArray(), 64, 74, 3);
                    // The place number gets an ordinal suffix from texts 185 to 188, with places 4
                    // to 6 sharing 188; other places get no suffix.
                    String placeText = new StringBuffer().append(game.player.place).append("").toString();
                    switch (game.player.place) {
                    case 1:
                        placeText = new StringBuffer().append(placeText).append(game.texts[185]).append(" ").toString();
                        break;

                    case 2:
                        placeText = new StringBuffer().append(placeText).append(game.texts[186]).append(" ").toString();
                        break;

                    case 3:
                        placeText = new StringBuffer().append(placeText).append(game.texts[187]).append(" ").toString();
                        break;

                    case 4:
                    case 5:
                    case 6:
                        placeText = new StringBuffer().append(placeText).append(game.texts[188]).append(" ").toString();
                        break;
                    }

                    getFont().drawString(
                            g,
                            new StringBuffer().append(placeText).append(game.texts[61]).toString().toCharArray(), 64,
                            74 + getFont().lineHeight * 2, 3);
                }

                return;
            }

            // The wrong-way warning takes precedence. Otherwise the checkpoint message stays for
            // 40 frames after lastCheckTick, and in time attack only while time remains.
            if (game.player.wrongWaySince != 0) {
                getFont().drawString(g, game.texts[196].toCharArray(), 64, 37, 3);
            } else if (game.player.lastCheckTick != 0 && game.player.lastCheckTick + 40 > game.frameCount
                    && (!game.timeAttack || game.timeRemaining > 0)) { // no extra time once the clock is out
                if (game.timeAttack) {
                    getFont().drawString(g, game.texts[82].toCharArray(), 64, 74, 3);
                } else {
                    // Entries are rebuilt on the first frame after a checkpoint, or when none
                    // exist yet, and then reused, so the list stays fixed while it is on screen.
                    if (game.player.lastCheckTick + 1 >= game.frameCount || menuEntries == null) {
                        menuEntries = game.buildMenuEntries();
                    }

                    getFont().drawString(g, game.texts[105].toCharArray(), 64, 37, 3);
                    int lineY = 37 + getFont().lineHeight;
                    // When the first entry is someone other than the player, every entry is
                    // listed. When the player leads, a heading is shown with only the player's
                    // entry.
                    if (!menuEntries[0].equals(game.playerName(-1))) {
                        g.setColor(0xFFFFFF);
                        g.setClip(16, lineY, 112, 1);
                        g.drawLine(16, lineY, 112, lineY);
                        int rowY = lineY + getFont().lineHeight;
                        // Each entry is drawn as "position. name" at x 16 and its value
                        // right-aligned at x 112; rows are one main-font line height plus 5 pixels
                        // apart.
                        BitmapFont font = fontText;

                        // Entries come in triples: name, position, value.
                        for (int entry = 0; entry < menuEntries.length; entry += 3) {
                            font.drawString(
                                    g,
                                    new StringBuffer().append(menuEntries[entry + 1]).append(". ")
                                            .append(menuEntries[entry]).toString().toCharArray(), 16, rowY,
                                    textColorDark);
                            font.drawString(g, menuEntries[entry + 2].toCharArray(), 112, rowY, textColorLight);
                            rowY += fonts[0].lineHeight + 5;
                        }
                    } else {
                        BitmapFont font = fontText;
                        int rowY = lineY + font.lineHeight;
                        font.drawString(g, game.texts[106].toCharArray(), 64, rowY, 3);
                        int separatorY = rowY + getFont().lineHeight;
                        g.setColor(0xFFFFFF);
                        g.setClip(16, separatorY, 112, 1);
                        g.drawLine(16, separatorY, 112, separatorY);
                        int entryY = separatorY + getFont().lineHeight;
                        fontText.drawString(
                                g,
                                new StringBuffer().append(menuEntries[1]).append(". ").append(menuEntries[0]).toString()
                                        .toCharArray(), 16, entryY,
                                textColorDark);
                        fontText.drawString(g, menuEntries[2].toCharArray(), 112, entryY, textColorLight);
                    }
                }
            } else if (game.inChampionship && game.player.lastCheckTick != 0
                    && game.player.lastCheckTick + 80 > game.frameCount) {
                // In a championship, prizes appear for 80 frames after a checkpoint, once the 40
                // frame checkpoint message has ended.
                drawPrizes(g);
            }
        } else {
            // Countdown: (80 - frameCount) / 20 gives 4 at frame 0, 3 for frames 1 to 20, 2 up to
            // frame 40 and 1 up to frame 60. From frame 61 on, GO! is shown.
            BitmapFont font = fonts[0];
            if (game.frameCount <= 60) {
                font.drawString(
                        g,
                        new StringBuffer().append((80 - game.frameCount) / 20).append("...").toString().toCharArray(),
                        64, 84, 3);
            } else {
                font.drawString(g, "GO!".toCharArray(), 64, 84, 3);
            }
        }

    }

    /**
     * Announces achievements that are earned but not yet flagged as shown. A single one gets its
     * own coin amount and description, several get the coin total and a count message, and nothing
     * is drawn when none qualify. The shown flags are read here but not changed.
     */
    private static void drawPrizes(Graphics g) {
        int firstIndex = -1;
        int count = 0;
        int total = 0;

        // firstIndex keeps the first qualifying achievement, which is used when it turns out to be
        // the only one.
        for (int index = 0; index < Kart.achievements.length; ++index) {
            if (Kart.achievements[index] && !Kart.achievementsShown[index]) {
                if (count == 0) {
                    firstIndex = index;
                }

                total += Kart.prizeCoins[index];
                ++count;
            }
        }

        if (count == 1) {
            getFont().drawString(g, getPrizeText(firstIndex)[1].toCharArray(), 32, 37, textColorDark);
            fontText.drawWrappedLines(g, getPrizeText(firstIndex)[0].toCharArray(), 32, 37 + lineSpacing + fontHeightC,
                    64, 74, textColorDark);
        } else if (count > 1) {
            // $NUMBER$ in text 160 is replaced by the count, for example 3 when three prizes are
            // new.
            String prizes = ByteTransform.replaceToken(game.texts[160], "$NUMBER$", new StringBuffer().append(count).append(
                    "").toString());
            getFont().drawString(
                    g,
                    new StringBuffer().append(total).append(" ").append(game.texts[64]).toString().toCharArray(),
                    32, 37, textColorDark);
            fontText.drawWrappedLines(g, prizes.toCharArray(), 32, 37 + lineSpacing + fontHeightC,
                    64, 74, textColorDark);
        }

    }

    /**
     * Returns the description and a coins line for prize index 0 to 12; any other index leaves
     * both entries null. Indexes 9 to 12 share text 153, with $x$ replaced by 2 to 5.
     */
    private static String[] getPrizeText(int prize) {
        String[] lines = new String[2];
        switch (prize) {
        case 0:
            lines[0] = game.texts[150];

            lines[1] = new StringBuffer().append(Kart.prizeCoins[0]).append(" ").append(game.texts[64])
                    .toString();
            break;

        case 1:
            lines[0] = game.texts[151];

            lines[1] = new StringBuffer().append(Kart.prizeCoins[1]).append(" ").append(game.texts[64])
                    .toString();
            break;

        case 2:
            lines[0] = game.texts[155];

            lines[1] = new StringBuffer().append(Kart.prizeCoins[2]).append(" ").append(game.texts[64])
                    .toString();
            break;

        case 3:
            lines[0] = game.texts[154];

            lines[1] = new StringBuffer().append(Kart.prizeCoins[3]).append(" ").append(game.texts[64])
                    .toString();
            break;

        case 4:
            lines[0] = game.texts[159];

            lines[1] = new StringBuffer().append(Kart.prizeCoins[4]).append(" ").append(game.texts[64])
                    .toString();
            break;

        case 5:
            lines[0] = game.texts[156];

            lines[1] = new StringBuffer().append(Kart.prizeCoins[5]).append(" ").append(game.texts[64])
                    .toString();
            break;

        case 6:
            lines[0] = game.texts[157];

            lines[1] = new StringBuffer().append(Kart.prizeCoins[6]).append(" ").append(game.texts[64])
                    .toString();
            break;

        case 7:
            lines[0] = game.texts[158];

            lines[1] = new StringBuffer().append(Kart.prizeCoins[7]).append(" ").append(game.texts[64])
                    .toString();
            break;

        case 8:
            lines[0] = game.texts[152];

            lines[1] = new StringBuffer().append(Kart.prizeCoins[8]).append(" ").append(game.texts[64])
                    .toString();
            break;

        case 9:
            lines[0] = ByteTransform.replaceToken(game.texts[153], "$x$", "2");

            lines[1] = new StringBuffer().append(Kart.prizeCoins[9]).append(" ").append(game.texts[64])
                    .toString();
            break;

        case 10:
            lines[0] = ByteTransform.replaceToken(game.texts[153], "$x$", "3");

            lines[1] = new StringBuffer().append(Kart.prizeCoins[10]).append(" ").append(game.texts[64])
                    .toString();
            break;

        case 11:
            lines[0] = ByteTransform.replaceToken(game.texts[153], "$x$", "4");

            lines[1] = new StringBuffer().append(Kart.prizeCoins[11]).append(" ").append(game.texts[64])
                    .toString();
            break;

        case 12:
            lines[0] = ByteTransform.replaceToken(game.texts[153], "$x$", "5");

            lines[1] = new StringBuffer().append(Kart.prizeCoins[12]).append(" ").append(game.texts[64])
                    .toString();
        }

        return lines;
    }

    /**
     * Draws the top scoreboard: position out of all racers on the left, laps on the right and a
     * time in the centre. The clip is scoreboardHeight, taken from the scoreboard sprite, so that
     * sheet must be loaded.
     */
    private static void drawHud(Graphics g) {
        g.setClip(0, 0, 128, scoreboardHeight);
        BitmapFont font = fonts[0];
        // racerCount counts only the rivals, so the total shown is racerCount + 1; with 5 rivals
        // in third place it reads 3/6.
        if (game.racerCount != 0) {
            font.drawString(g, game.texts[163].toCharArray(), 0, 0, textColorDark);
            font.drawString(
                    g,
                    new StringBuffer().append(game.player.place).append("/").append(game.racerCount + 1)
                            .toString().toCharArray(), 0, fontHeight, textColorDark);
        }

        // Mode 6 shows the plain lap count, and modes 3 and 5 show no laps. Other modes show
        // lap/maxLaps when a lap limit is set, and on the end screen the count is pinned to
        // maxLaps/maxLaps.
        if (game.screenMode == 6) {
            font.drawString(g, game.texts[43].toCharArray(), 128, 0, textColorLight);
            font.drawString(
                    g,
                    new StringBuffer().append(game.player.lapCount).append("").toString().toCharArray(), 128,
                    fontHeight, textColorLight);
        } else if (game.maxLaps != 0 && game.screenMode != 3 && game.screenMode != 5) {
            font.drawString(g, game.texts[43].toCharArray(), 128, 0, textColorLight);
            if (game.screenState == 67) {
                font.drawString(
                        g,
                        new StringBuffer().append(game.maxLaps).append("/").append(game.maxLaps).toString()
                                .toCharArray(), 128, fontHeight, textColorLight);
            } else {
                font.drawString(
                        g,
                        new StringBuffer().append(game.player.lapCount).append("/").append(game.maxLaps)
                                .toString().toCharArray(), 128, fontHeight, textColorLight);
            }
        }

        font.drawString(g, game.texts[63].toCharArray(), 64, 0, anchorTopLeft);
        // The time field depends on the state. The end screen shows the player's recorded time
        // from rankings by place, and state 60 shows zeros. The braking states and some mode 3
        // states show raceTime. The zigzag and mini-circuit states, and modes 5 and 6 in the menu
        // states, show eventTimeLeft. Otherwise time attack counts down timeRemaining and normal
        // races count up frameCount.
        if (game.screenState == 67) {
            font.drawString(g, formatTime(game.rankings[game.player.place - 1][1]).toCharArray(), 64,
                    fontHeight, anchorTopLeft);
        } else if (game.screenState == 60) {
            font.drawString(g, "00.00".toCharArray(), 64, fontHeight, anchorTopLeft);
        } else if (game.screenState != 44 && game.screenState != 43
                && (game.screenMode != 3 || game.screenState != 61 && game.screenState != 62
                        && game.screenState != 63 && game.screenState != 64 && game.screenState != 66)) {
            if (game.screenState != 52 && game.screenState != 51 && game.screenState != 53
                    && game.screenState != 56 && game.screenState != 57 && game.screenState != 55
                    && (game.screenMode != 5 && game.screenMode != 6 || game.screenState != 61
                            && game.screenState != 62 && game.screenState != 63 && game.screenState != 64 && game.screenState != 66)) {
                if (game.timeAttack) {
                    font.drawString(g, formatTime(game.timeRemaining)
                            .toCharArray(), 64, fontHeight,
                            anchorTopLeft);
                } else {
                    font.drawString(g, formatTime(game.frameCount)
                            .toCharArray(), 64, fontHeight,
                            anchorTopLeft);
                }
            } else {
                font.drawString(g, formatTime(game.eventTimeLeft)
                        .toCharArray(), 64,
                        fontHeight, anchorTopLeft);
            }
        } else {
            font.drawString(g, formatTime(game.raceTime).toCharArray(), 64, fontHeight,
                    anchorTopLeft);
        }

    }

    /**
     * Draws two labels along the bottom of a panel given its x, width and bottom edge, inset
     * popupHeight / 4 from the sides and the bottom; with popupHeight 40 the inset is 10.
     * Right-to-left layouts swap the side each label goes on, and callers pass the literal "" to
     * leave a side empty.
     */
    private static void drawTwoLabels(Graphics g, String leftLabel, String rightLabel, int x, int width, int bottom) {
        if (!Config.rightToLeft) {
            if (leftLabel != "") {
                getFont().drawString(g, leftLabel.toCharArray(), x + popupHeight / 4,
                        bottom - popupHeight / 4, 68);
            }

            if (rightLabel != "") {
                getFont().drawString(g, rightLabel.toCharArray(),
                                x + width - popupHeight / 4, bottom - popupHeight / 4, 72);
            }
        } else {
            if (rightLabel != "") {
                getFont().drawString(g, rightLabel.toCharArray(), x + popupHeight / 4,
                        bottom - popupHeight / 4, 68);
            }

            if (leftLabel != "") {
                getFont().drawString(g, leftLabel.toCharArray(),
                                x + width - popupHeight / 4, bottom - popupHeight / 4, 72);
            }
        }

    }

    /**
     * Draws the screen's soft-key labels at y 147, left at x 2 and right at x 126, swapped in
     * right-to-left layouts. In state 5 the right label only appears while the menu has a selected
     * item.
     */
    private static void drawSoftKeys(Graphics g, String leftLabel, String rightLabel) {
        if (!Config.rightToLeft) {
            if (leftLabel != "") {
                getFont().drawString(g, leftLabel.toCharArray(), 2, 147, 68);
            }

            if (rightLabel != "") {
                if (game.screenState != 5) {
                    getFont().drawString(g, rightLabel.toCharArray(),
                                     126, 147, 72);
                } else if (game.menu.selectedKind != -1) {
                    getFont().drawString(g, rightLabel.toCharArray(),
                                     126, 147, 72);
                }
            }
        } else {
            if (rightLabel != "") {
                if (game.screenState == 5) {
                    if (game.menu.selectedKind != -1) {
                        getFont().drawString(g, rightLabel.toCharArray(),
                                        2, 147, 68);
                    }
                } else {
                    getFont().drawString(g, rightLabel.toCharArray(),
                                 2, 147, 68);
                }
            }

            if (leftLabel != "") {
                getFont().drawString(g, leftLabel.toCharArray(), 126,
                                 147, 72);
            }
        }

    }

    /**
     * Asks whether to enable sound, showing text 0 over the menu backdrop.
     */
    public static void drawSoundQuestion(Graphics g) {
        drawTitledScreen(g, game.texts[0]);
    }

    /**
     * Pause screen on a black fill that works before texts or fonts are loaded: built-in English
     * strings stand in for missing texts, and the platform font for a missing bitmap font.
     */
    public static void drawPaused(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 149);
        String hintText = "";
        String titleLine;
        String promptText;
        if (game.texts != null) {
            titleLine = game.texts[190];
            promptText = game.texts[191];
        } else {
            titleLine = "GAME PAUSED";
            promptText = "PRESS 5 OR FIRE";
            hintText = "TO CONTINUE...";
        }

        if (getFont() == null) {
            g.setColor(0xFFFFFF);
            // Graphics anchors 33 (BOTTOM|HCENTER) and 17 (TOP|HCENTER) put the title just above y
            // 74 and the prompt just below it.
            g.drawString(titleLine, 64, 74, 33);
            g.drawString(promptText, 64, 74, 17);
            g.drawString(hintText, 64, 104, 33);
        } else {
            getFont().drawString(g, titleLine.toCharArray(), 64, panelY, 3);
            getFont().drawWrappedLines(g, promptText.toCharArray(), 16, panelY + 2 * menuFontHeight, 96,
                    getFont().lineHeight * 4, 3);
        }
    }

    /**
     * Resets the clip to the full screen and paints it black.
     */
    public static void clearScreen(Graphics g) {
        clipScreen(g);
        g.setColor(0);
        g.fillRect(0, 0, 128, 149);
    }

    /**
     * Draws a pop-up alert from titleText and bodyText inside the full panel. drawScrollableText
     * returns the body's scroll position, which is stored in textScrollPos for the next frame.
     * subScreen selects the title layout and soft keys, and titleText and bodyText must not be
     * null.
     */
    public static void drawAlert(Graphics g) {
        drawPanel(g, panelX, panelY, panelWidthFull, panelHeightFull);
        if (!titleText.equals("")) {
            // Only subscreen 20 pages the title from the panel top; every other subscreen, listed
            // or not, centres it half a popup height below the panel top.
            if (game.subScreen != 40 && game.subScreen != 43 && game.subScreen != 55
                    && game.subScreen != 47 && game.subScreen != 51 && game.subScreen != 60
                    && game.subScreen != 61) {
                if (game.subScreen == 20) {
                    fontText.drawPagedLines(g, titleText.toCharArray(), panelX, panelY, panelWidthFull,
                            panelHeightFull, 17, 0, 2);
                } else {
                    fontText.drawString(g, titleText.toCharArray(), 64, panelY + popupHeight / 2, 3);

                }
            } else {
                fontText.drawString(g, titleText.toCharArray(), 64, panelY + popupHeight / 2, 3);
            }
        }

        // The body area is inset 8 pixels on each side and starts two thirds of a popup height
        // below the panel top.
        textScrollPos = fontText.drawScrollableText(g, bodyText.toCharArray(), panelX + 8,
                panelY + popupHeight * 2 / 3, panelWidthFull - 16, panelHeightFull - popupHeight * 3 / 2,
                textColorDark, textScrollPos, 5, 0xFFFFFF);

        // On subscreen 20 with a confirmed item of kind 38, a strip of the menu background image
        // is drawn over the soft-key corner, covering that label area.
        if (game.subScreen == 20 && game.confirmed && game.menu.selected().kind == 38) {
            if (!Config.rightToLeft) {
                g.setClip(126 - getFont().textWidth(game.texts[13].toCharArray()), 147 - lineSpacing, 128,
                        149);
            } else {
                g.setClip(0, 147 - lineSpacing, 2 + getFont().textWidth(game.texts[13].toCharArray()), 149);
            }

            g.drawImage(images[3], 0, 149, 36);
        }

        if (game.subScreen == 61) {
            drawTwoLabels(g, game.texts[35], "", panelX, panelWidthFull, panelY + panelHeightFull);
        } else {
            // Subscreen 20 gets the same background strip over the bottom line before the continue
            // label is drawn.
            if (game.subScreen == 20) {
                g.setClip(2, 149 - menuFontHeight - 2, 124, menuFontHeight + 2);
                g.drawImage(images[3], 0, 149, 36);
            }

            drawSoftKeys(g, game.texts[35], "");
        }
    }

    /**
     * Draws the current race or mini-game frame under the in-race menu, chosen by screenMode: 0
     * and 1 are races, 2, 3, 5 and 6 are the mini-games, and any other mode draws only the menu.
     */
    public static void drawRaceMenu(Graphics g) {
        if (game.screenMode != 0 && game.screenMode != 1) {
            if (game.screenMode == 2) drawAccelerationTest(g);
            else if (game.screenMode == 3) drawBrakingTest(g);
            else if (game.screenMode == 5) drawZigzagTest(g);
            else if (game.screenMode == 6) drawMiniCircuit(g);
        } else drawRace(g);

        drawMenuList(g);
    }

    /**
     * Draws the in-race menu panel: a title, an underline, up to two items starting at
     * game.menuTop, a rounded box around the cursor row, and scroll arrows when there are more
     * items.
     */
    private static void drawMenuList(Graphics g) {
        int x = menuPanelX;
        int y = menuPanelY;
        drawPanel(g, x, y, panelWidth, panelHeight);
        System.currentTimeMillis();
        fonts[0].drawString(g, game.texts[164].toCharArray(), 64, y + popupHeight / 2, 3);
        // The 2 pixel underline sits one font line below the title and spans the panel interior.
        g.setClip(x, y + popupHeight / 2 + fonts[0].lineHeight, 128 - 2 * x, 2);
        g.setColor(2721791);
        g.fillRect(x, y + popupHeight / 2 + fonts[0].lineHeight, 128 - 2 * x, 2);
        // At most two menu rows are visible at once.
        int length;
        if (2 > game.menuItems.length) {
            length = game.menuItems.length;
        } else {
            length = 2;
        }

        for (int row = 0; row < length; ++row) {
            // The highlighted row is menuCursor - menuTop, so the cursor must lie within the two
            // visible rows for a box to appear.
            if (game.menuCursor - game.menuTop == row) {
                g.setClip(x + panelWidth / 6, y + row * (22 + getFont().gap) + getFont().lineHeight
                        + lineSpacing * 2 - 3, 128 - 2 * x - panelWidth / 3 + 3, fonts[0].lineHeight
                        + fonts[0].gap + 3);
                g.setColor(0xFFFFFF);
                g.drawRoundRect(x + panelWidth / 6, y + row * (22 + getFont().gap)
                        + getFont().lineHeight + lineSpacing * 2 - 3, 128 - 2 * x - panelWidth / 3,
                        fonts[0].lineHeight + fonts[0].gap, 15, 15);
            }

            // Rows are 22 pixels plus the font gap apart, starting two line spacings below the
            // title line.
            fonts[0].drawString(g, game.menuItems[game.menuTop + row].toCharArray(), 64, y + row
                    * (22 + getFont().gap) + getFont().lineHeight + lineSpacing * 2 + 5, 3);
        }

        if (game.menuItems.length > 2) {
             drawScrollArrows(g);

        }

        // State 62 shows a select label and a back label, states 63 to 65 show none, and every
        // other state shows one label.
        if (game.screenState == 62) {
            drawTwoLabels(g, "SELECT", game.texts[13], x, panelWidth, y + panelHeight);
        } else if (game.screenState != 63 && game.screenState != 64 && game.screenState != 65) {
            drawTwoLabels(g, game.texts[35], "", x, panelWidth, y + panelHeight);
        }

    }

    /**
     * Works like drawRaceMenu but overlays the yes/no dialog instead of the menu list.
     */
    public static void drawRaceConfirm(Graphics g) {
        if (game.screenMode != 0 && game.screenMode != 1) {
            if (game.screenMode == 2) drawAccelerationTest(g);
            else if (game.screenMode == 3) drawBrakingTest(g);
            else if (game.screenMode == 5) drawZigzagTest(g);
            else if (game.screenMode == 6) drawMiniCircuit(g);
        } else {
            drawRace(g);
        }
        drawDialog(g);
    }

    /**
     * Draws a yes/no dialog whose scrolling question is chosen by state: 63, 64, or 65 and 66
     * together. Other states show only the panel and labels. textScrollPos is read here but not
     * stored back.
     */
    private static void drawDialog(Graphics g) {
        int x = menuPanelX;
        int y = menuPanelY;
        drawPanel(g, x, y, panelWidth, panelHeight);
        if (game.screenState == 63) {
            getFont().drawScrollableText(g, game.texts[42].toCharArray(), x + popupHeight / 2,
                    y + popupHeight * 2 / 3, panelWidth - popupHeight, panelHeight - popupHeight
                            * 3 / 2, anchorTopLeft, textScrollPos, 5, 0xFFFFFF);
        } else if (game.screenState == 64) {
            getFont().drawScrollableText(g, game.texts[41].toCharArray(), x + popupHeight / 2,
                    y + popupHeight * 2 / 3, panelWidth - popupHeight, panelHeight - popupHeight
                            * 3 / 2, anchorTopLeft, textScrollPos, 5, 0xFFFFFF);
        } else if (game.screenState == 65 || game.screenState == 66) {
            getFont().drawScrollableText(g, game.texts[7].toCharArray(), x + popupHeight / 2,
                    y + popupHeight * 2 / 3, panelWidth - popupHeight, panelHeight - popupHeight
                            * 3 / 2, anchorTopLeft, textScrollPos, 5, 0xFFFFFF);
        }

        drawTwoLabels(g, game.texts[1], game.texts[2], x, panelWidth, y + panelHeight);
    }

    /**
     * Draws a bordered panel: a one pixel outline and a black interior. It leaves the clip set to
     * the panel area.
     */
    private static void drawPanel(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        g.setColor(2721791);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(0);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
    }

    public static void drawExitQuestion(Graphics g) {
        drawTitledScreen(g, game.texts[7]);
    }

    /**
     * Error screen shown when more objects are on screen than fit, with a single soft key.
     */
    public static void drawTooManyObjects(Graphics g) {
        g.setClip(0, 0, 128, 149);
        g.setColor(0);
        g.fillRect(0, 0, 128, 149);
        getFont().drawPagedLines(g, "ERROR. TOO MANY OBJECTS ON SCREEN".toCharArray(), 0, 74, 128,
                2 * lineSpacing, 3, 0, 2);
        drawSoftKeys(g, game.texts[28], "");
    }

    /**
     * Shows the help text in state 11 and the about text otherwise, each scrolling and keeping its
     * own saved position.
     */
    public static void drawHelpAbout(Graphics g) {
        drawBackdrop(g);
        if (game.screenState == 11) {

            textScrollA = fontMenuTitle.drawScrollableText(g,
                    new StringBuffer().append(game.texts[166]).append(game.texts[167]).toString().toCharArray(),
                    12, 37, 102, 99, textColorDark, textScrollA, 5, 0xFFFFFF);
        } else {

            textScrollB = fontMenuTitle.drawScrollableText(g, game.texts[168].toCharArray(), 12, 37, 102,
                    99, textColorDark, textScrollB, 5, 0xFFFFFF);
        }

        drawSoftKeys(g, "", game.texts[13]);
    }

    /**
     * Draws the achievements screen as the common list, then lets ListScreen paint over it.
     */
    public static void drawAchievements(Graphics g) {
        drawBackdrop(g);
        drawList(g, 16, logoHeight + 20);
        ListScreen.paint(g);
    }

    /**
     * Draws the records table: header images, column titles, then pageItemCount rows from rankData
     * starting at rankOffset. refreshRanks runs on every frame before the rows are read.
     */
    public static void drawRanking(Graphics g) {
        clipScreen(g);
        drawBackdrop(g);
        fonts[0].setFrame(1);
        fonts[0].drawString(g, game.texts[15].toCharArray(), 64, fonts[0].lineHeight * 2, anchorCenter);
        g.setClip(6, 24, 116, headerRowHeight);
        // Graphics anchor 20 is TOP|LEFT, so the header image hangs from the top-left of the
        // clipped strip.
        g.drawImage(images[16], 6, 24, textColorDark);
        fontMenuTitle.drawString(g, game.texts[169].toCharArray(), 64, 24 + headerRowHeight / 2, 3);
        g.setClip(5, 24 + headerRowHeight - 1, 122, 2);
        g.setColor(0xFFFFFF);
        g.drawLine(6, 24 + headerRowHeight, 121, 24 + headerRowHeight);
        g.setClip(6, 24 + headerRowHeight + 1, 116, headerRowHeight * 2);
        g.drawImage(images[16], 6, 24 + headerRowHeight + 1, textColorDark);
        g.setClip(5, 24 + headerRowHeight * 3 - 1, 122, 2);
        g.setColor(0xFFFFFF);
        g.drawLine(6, 24 + headerRowHeight * 3, 121, 24 + headerRowHeight * 3);
        fonts[2].drawString(g, game.texts[163].toCharArray(), 6, 24 + headerRowHeight * 2 + 3, 36);
        fonts[2].drawString(
                g,
                game.texts[62].toCharArray(),
                6
                        + fonts[2].textWidth(game.texts[163].toCharArray())
                        + 2, 24 + headerRowHeight * 2 + 3, 36);
        // The score column ends a measured "88:88.8" width plus 2 pixels before x 122, leaving
        // room for the right-aligned time column.
        fonts[2].drawString(g, game.texts[57].toCharArray(), 122
                - fonts[2].textWidth("88:88.8".toCharArray()) - 2, 24 + headerRowHeight
                * 2 + 3, 40);
        fonts[2].drawString(g, game.texts[63].toCharArray(), 122, 24 + headerRowHeight
                * 2 + 3, 40);
        int rowY = 24 + headerRowHeight * 2 + fontMenuTitle.lineHeight + 10;
        game.refreshRanks();

        // Rank data holds triples: player id, score, time.
        for (int entry = rankOffset; entry < rankOffset + pageItemCount * 3; entry += 3) {
            BitmapFont font = fonts[2];
            // Row numbers come from entry / 3 + 1 because entries step in triples, so a rankOffset
            // of 3 numbers the rows 2 to 4.
            fontMenuTitle.drawString(g,
                    new StringBuffer().append(entry / 3 + 1).append(".").toString().toCharArray(), 6,
                    rowY, textColorDark);
            font.drawString(g, game.playerName(game.rankData[entry]).toCharArray(),
                    6
                            + fonts[2].textWidth(game.texts[163].toCharArray()) + 2, rowY,
                    textColorDark);
            font.drawString(
                    g,
                    new StringBuffer().append(game.rankData[entry + 1]).append("").toString().toCharArray(),
                    122 - fonts[2].textWidth("88:88.8".toCharArray()) - 7, rowY, textColorLight);
            font.drawString(g, formatTicks(game.rankData[entry + 2]).toCharArray(), 122, rowY,
                    textColorLight);
            // Each row sits two main-font line heights below the previous one.
            rowY += fonts[0].lineHeight * 2;
        }

        drawPageArrows(g);
        drawSoftKeys(g, "", game.texts[13]);
    }

    /**
     * Intro text paged into up to four lines centred on the screen, with both soft keys.
     */
    public static void drawIntro(Graphics g) {
        drawBackdrop(g);
        fonts[0].drawPagedLines(g, game.texts[30].toCharArray(), 16, 74 - lineSpacing, 96, lineSpacing * 4, 3,
                0, 4);
        drawSoftKeys(g, game.texts[1], game.texts[2]);
    }

    /**
     * Loading message over black, with one soft key.
     */
    public static void drawLoadingBar(Graphics g) {
        System.currentTimeMillis();
        g.setColor(0);
        g.fillRect(0, 0, 128, 149);
        fonts[0].drawPagedLines(g, game.texts[99].toCharArray(), 21, 37 - lineSpacing, 86, lineSpacing,
                anchorCenter, 0, 2);
        drawSoftKeys(g, game.texts[34], "");
    }

    /**
     * Race card shown before a championship race: cup number, track name, lap count and weather.
     * Each row sits two small-font heights below the previous one, starting below the map height.
     */
    public static void drawRaceCard(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 149);
        int rowY = 37 + (mapHeight + 2 * fontHeightC);
        fonts[0].drawString(g,
                new StringBuffer().append(game.texts[56]).append(": ").append(game.cupIndex + 1).toString()
                        .toCharArray(), 64, rowY, anchorCenter);
        rowY += 2 * fontHeightC;
        fonts[2].drawString(g,
                new StringBuffer().append(game.texts[85]).append(": ")
                        .append(game.optionTexts[game.focusCol][game.cupIndex]).toString().toCharArray(),
                64, rowY, anchorCenter);
        rowY += 2 * fontHeightC;
        fonts[2].drawString(g, new StringBuffer().append(game.texts[43]).append(": ")
                .append(game.cupTracks[game.cupIndex][game.trackLaps]).toString().toCharArray(), 64, rowY,
                anchorCenter);
        rowY += 2 * fontHeightC;
        String weatherText;
        // A weather value of 0 picks text 46; any other value picks text 47.
        if (game.cupTracks[game.cupIndex][game.trackWeather] == 0) {
            weatherText = game.texts[46];
        } else {
            weatherText = game.texts[47];
        }

        fonts[2].drawString(g, new StringBuffer().append(game.texts[45]).append(": ").append(weatherText).toString()
                .toCharArray(), 64, rowY, anchorCenter);
        drawSoftKeys(g, game.texts[34], "");
    }

    /**
     * Garage screen: two option rows taken from cupPicks, highlighted with arrows by
     * drawSidePanelB; the soft key appears only when showSoftKey is set.
     */
    public static void drawGarage(Graphics g) {
        drawBackdrop(g);
        drawSidePanelB(g);
        fonts[0].drawString(g, game.texts[86].toCharArray(), 64, fonts[0].lineHeight * 2, anchorCenter);
        fontText.drawString(g, game.texts[51].toCharArray(), 64, 37, 1);
        fonts[2].drawString(
                g,
                new StringBuffer().append(game.optionTexts[game.rowA][game.cupPicks[0]]).append("").toString()
                        .toCharArray(), 64, 47, 1);
        fontText.drawString(g, game.texts[87].toCharArray(), 64, 59, 1);
        fonts[2].drawString(
                g,
                new StringBuffer().append(game.optionTexts[game.rowB][game.cupPicks[1]]).append("").toString()
                        .toCharArray(), 64, 69, 1);
        if (game.showSoftKey)
            drawSoftKeys(g, "", game.texts[13]);
    }

    /**
     * Championship standings in three pages chosen by state: 24 shows race times, 25 points, and
     * 26 points with the latest gain. Each page shows pageSizeSmall rows from pageStart and a
     * footer with the page number.
     */
    public static void drawChampionshipTable(Graphics g) {
        clipScreen(g);
        g.setColor(3433409);
        g.fillRect(0, 0, 128, 149);
        fonts[0].drawString(
                g,
                new StringBuffer().append(game.texts[11]).append(" ").append(game.texts[94]).toString()
                        .toCharArray(), 64, fonts[0].lineHeight * 2, anchorCenter);
        g.setClip(6, 24, 116, headerRowHeight);
        g.drawImage(images[16], 6, 24, textColorDark);
        fontMenuTitle.drawString(g, game.texts[60].toCharArray(), 64, 24 + headerRowHeight / 2, 3);
        g.setClip(5, 24 + headerRowHeight - 1, 122, 2);
        g.setColor(0xFFFFFF);
        g.drawLine(6, 24 + headerRowHeight, 121, 24 + headerRowHeight);
        g.setClip(6, 24 + headerRowHeight + 1, 116, headerRowHeight * 2);
        g.drawImage(images[16], 6, 24 + headerRowHeight + 1, textColorDark);
        g.setClip(5, 24 + headerRowHeight * 3 - 11, 122, 2);
        g.setColor(0xFFFFFF);
        g.drawLine(6, 24 + headerRowHeight * 3 - 10, 121, 24 + headerRowHeight * 3 - 10);
        fonts[2].drawString(g, game.texts[163].toCharArray(), 8, 24 + headerRowHeight * 3 - 10, 36);
        fonts[2].drawString(
                g,
                game.texts[62].toCharArray(),
                6
                        + fonts[2].textWidth(new StringBuffer().append(game.texts[163]).append("  ")
                                .toString().toCharArray()), 24 + headerRowHeight * 3 - 10, 36);
        int rowY = 24 + headerRowHeight * 3 + fontMenuTitle.lineHeight;
        switch (game.screenState) {
        case 24:
            fonts[2].drawString(g, game.texts[63].toCharArray(), 120, 24 + headerRowHeight
                    * 3 - 10, 40);

            // On pages 24 and 25 pageStart counts rows of rankings, and it must leave room for
            // pageSizeSmall rows.
            for (int entry = pageStart; entry < pageStart + pageSizeSmall; ++entry) {
                BitmapFont font = fonts[2];
                fontMenuTitle.drawString(g, new StringBuffer().append(entry + 1).append(".")
                        .toString().toCharArray(), 8, rowY, textColorDark);
                font.drawString(g, game.playerName(game.rankings[entry][0]).toCharArray(), 6
                        + fonts[2].textWidth(new StringBuffer().append(game.texts[163]).append(
                                "  ").toString().toCharArray()), rowY, textColorDark);
                font.drawString(g, formatTicks(game.rankings[entry][1]).toCharArray(), 120,
                        rowY, textColorLight);
                rowY += fonts[0].lineHeight * 2;
            }

            g.setClip(6, rowY, 116, headerRowHeight);
            g.drawImage(images[16], 6, rowY, textColorDark);
            fontMenuTitle.drawString(g, new StringBuffer().append(game.texts[189]).append(
                    " 1/3").toString().toCharArray(), 64, rowY + headerRowHeight / 2, 3);
            drawSoftKeys(g, game.texts[34], game.texts[36]);
            break;

        case 25:
            fonts[2].drawString(g, game.texts[57].toCharArray(), 120, 24 + headerRowHeight
                    * 3 - 10, 40);

            for (int entry = pageStart; entry < pageStart + pageSizeSmall; ++entry) {
                BitmapFont font = fonts[2];
                fontMenuTitle.drawString(g, new StringBuffer().append(entry + 1).append(".")
                        .toString().toCharArray(), 8, rowY, textColorDark);
                font.drawString(g, game.playerName(game.rankings[entry][0]).toCharArray(), 6
                        + fonts[2].textWidth(new StringBuffer().append(game.texts[163]).append(
                                "  ").toString().toCharArray()), rowY, textColorDark);
                font.drawString(
                        g,
                        new StringBuffer().append(game.pointsOf(entry)).append("").toString().toCharArray(),
                        120, rowY, textColorLight);
                rowY += fonts[0].lineHeight * 2;
            }

            g.setClip(6, rowY, 116, headerRowHeight);
            g.drawImage(images[16], 6, rowY, textColorDark);
            fontMenuTitle.drawString(g, new StringBuffer().append(game.texts[189]).append(
                    " 2/3").toString().toCharArray(), 64, rowY + headerRowHeight / 2, 3);
            drawSoftKeys(g, game.texts[34], game.texts[36]);
            break;

        case 26:
            // computeResults returns flat triples, so on this page pageStart counts array entries
            // in steps of 3.
            int[] results = game.computeResults();
            fonts[2].drawString(g, game.texts[57].toCharArray(), 120, 24 + headerRowHeight
                    * 3 - 10, 40);

            // Results hold triples: player id, total, points just gained.
            for (int entry = pageStart; entry < pageStart + pageSizeSmall * 3; entry += 3) {
                BitmapFont font = fonts[2];
                fontMenuTitle.drawString(g, new StringBuffer().append(entry / 3 + 1).append(
                        ".").toString().toCharArray(), 8, rowY, textColorDark);
                font.drawString(g, game.playerName(results[entry]).toCharArray(), 6
                        + fonts[2].textWidth(new StringBuffer().append(game.texts[163]).append(
                                "  ").toString().toCharArray()), rowY, textColorDark);
                // Shows the previous total, the gain and the new total: a triple with total 50 and
                // gain 10 reads "40 (+10) 50".
                font.drawString(g,
                        new StringBuffer().append(results[entry + 1] - results[entry + 2]).append(" (+").append(
                                results[entry + 2]).append(")").append(" ").append(results[entry + 1]).toString()
                                .toCharArray(), 120, rowY, textColorLight);
                rowY += fonts[0].lineHeight * 2;
            }

            g.setClip(6, rowY, 116, headerRowHeight);
            g.drawImage(images[16], 6, rowY, textColorDark);
            fontMenuTitle.drawString(g, new StringBuffer().append(game.texts[189]).append(
                    " 3/3").toString().toCharArray(), 64, rowY + headerRowHeight / 2, 3);
            drawSoftKeys(g, game.texts[34], "");
        }

        // The arrows compare pageStart against rows or triples, depending on the page.
        drawListArrows(g);
    }

    /**
     * Upgrade shop: the coin count, three meters from 0 to 20 with fill bars, and for the selected
     * meter either the next level with an arrow or the maxed-out text.
     */
    public static void drawShop(Graphics g) {
        drawBackdrop(g);
        fonts[0].drawString(g, game.texts[39].toCharArray(), 64, fonts[0].lineHeight * 2, anchorCenter);
        fonts[2].drawString(g, game.texts[66].toCharArray(), 21, 18 + fontHeightB, textColorDark);
        fonts[2].drawString(
                g,
                new StringBuffer().append(game.coinCount).append("").toString().toCharArray(), 107,
                18 + fontHeightB, textColorDark);
        clipScreen(g);
        // selectedSetting 0 to 2 picks a meter; any other value shows neither the arrow nor the
        // cost line.
        switch (selectedSetting) {
        case 0:
            if (game.meterA + game.meterAValue < 20) {
                drawArrow(g, 3, 68, 18 + fontHeightB * 2 + fontText.lineHeight * 3 / 2 - 4);
                fonts[2].drawString(g, game.texts[161].toCharArray(), 21, 149 - (18 + fontHeightB),
                        textColorDark);
                // Shows the level the meter would reach, the current total plus 1.
                fonts[2].drawString(g,
                        new StringBuffer().append(game.meterA + game.meterAValue + 1).append("").toString()
                                .toCharArray(), 107, 149 - (18 + fontHeightB), textColorDark);
            } else {
                fonts[2].drawString(g, game.texts[170].toCharArray(), 21, 149 - (18 + fontHeightB),
                        textColorDark);
            }
            break;

        case 1:
            if (game.meterB + game.meterBValue < 20) {
                drawArrow(g, 3, 68, 18 + fontHeightB * 4 + fontText.lineHeight * 3 / 2 - 4);
                fonts[2].drawString(g, game.texts[161].toCharArray(), 21, 149 - (18 + fontHeightB),
                        textColorDark);
                fonts[2].drawString(g,
                        new StringBuffer().append(game.meterB + game.meterBValue + 1).append("").toString()
                                .toCharArray(), 107, 149 - (18 + fontHeightB), textColorDark);
            } else {
                fonts[2].drawString(g, game.texts[170].toCharArray(), 21, 149 - (18 + fontHeightB),
                        textColorDark);
            }
            break;

        case 2:
            if (game.meterC + game.meterCValue < 20) {
                drawArrow(g, 3, 68, 18 + fontHeightB * 6 + fontText.lineHeight * 3 / 2 - 4);
                fonts[2].drawString(g, game.texts[161].toCharArray(), 21, 149 - (18 + fontHeightB),
                        textColorDark);
                fonts[2].drawString(g,
                        new StringBuffer().append(game.meterC + game.meterCValue + 1).append("").toString()
                                .toCharArray(), 107, 149 - (18 + fontHeightB), textColorDark);
            } else {
                fonts[2].drawString(g, game.texts[170].toCharArray(), 21, 149 - (18 + fontHeightB),
                        textColorDark);
            }
            break;
        }

        fonts[2].drawString(g, game.texts[194].toCharArray(), 21, 18 + fontHeightB * 2 - 3, textColorDark);
        fonts[2].drawString(g, game.texts[23].toCharArray(), 21, 18 + fontHeightB * 4 - 3, textColorDark);
        fonts[2].drawString(g, game.texts[58].toCharArray(), 21, 18 + fontHeightB * 6 - 3, textColorDark);
        g.setClip(21, 18 + fontHeightB * 2 + fontText.lineHeight * 3 / 2 - 4, 43, 11);
        g.setColor(0xFFFFFF);
        g.drawRect(21, 18 + fontHeightB * 2 + fontText.lineHeight * 3 / 2 - 4, 42, 10);
        g.setColor(13828096);
        // The fill reaches 41 pixels at level 20, so level 10 fills 41 * 10 / 20 = 20 pixels; the
        // level is the meter plus its pending value.
        int fillWidth = 41 * (game.meterA + game.meterAValue) / 20;
        g.fillRect(22, 18 + fontHeightB * 2 + fontText.lineHeight * 3 / 2 + 1 - 4, fillWidth, 9);
        g.setClip(21, 18 + fontHeightB * 4 + fontText.lineHeight * 3 / 2 - 4, 43, 11);
        g.setColor(0xFFFFFF);
        g.drawRect(21, 18 + fontHeightB * 4 + fontText.lineHeight * 3 / 2 - 4, 42, 10);
        g.setColor(13828096);
        fillWidth = 41 * (game.meterB + game.meterBValue) / 20;
        g.fillRect(22, 18 + fontHeightB * 4 + fontText.lineHeight * 3 / 2 + 1 - 4, fillWidth, 9);
        g.setClip(21, 18 + fontHeightB * 6 + fontText.lineHeight * 3 / 2 - 4, 43, 11);
        g.setColor(0xFFFFFF);
        g.drawRect(21, 18 + fontHeightB * 6 + fontText.lineHeight * 3 / 2 - 4, 42, 10);
        g.setColor(13828096);
        fillWidth = 41 * (game.meterC + game.meterCValue) / 20;
        g.fillRect(22, 18 + fontHeightB * 6 + fontText.lineHeight * 3 / 2 + 1 - 4, fillWidth, 9);
        // The right key shows only when an upgrade is available.
        if (!game.upgradeAvailable) {
            drawSoftKeys(g, game.texts[35], "");
        } else {
            drawSoftKeys(g, game.texts[35], game.texts[13]);
        }

    }

    /**
     * Final champion screen drawn over the menu background.
     */
    public static void drawChampion(Graphics g) {
        g.drawImage(images[3], 0, 0, textColorDark);
        fonts[0].drawPagedLines(
                g,
                new StringBuffer().append(game.texts[73]).append(" ").append(game.texts[74]).toString()
                        .toCharArray(), 2, lineSpacing / 2, 124, lineSpacing * 3, anchorCenter, 0, 3);
        drawSoftKeys(g, game.texts[35], "");
    }

    /**
     * Creates the wrapping tile buffer of 18 by 22 tiles of 8 pixels, 144 by 176 pixels, which is
     * larger than the 128 by 149 screen, then renders it from the camera.
     */
    private static void initMap() {
        tilesPerRow = 18;
        tilesPerCol = 22;

        bufferWidth = tilesPerRow * tileSize;
        bufferHeight = tilesPerCol * tileSize;

        totalTiles = tilesPerRow * tilesPerCol;
        scrollBuffer = Image.createImage(bufferWidth, bufferHeight);
        renderMap();
    }

    /**
     * Draws one 8 by 8 tile from the tile sheet image by clipping to the target cell and shifting
     * the whole sheet so the wanted tile falls inside it. Cell 35 reads sheet column 35 & 15 = 3
     * and row 35 >> 4 = 2, an offset of (24, 16).
     */
    private static void drawTile(Graphics g, short cell, int x, int y) {
        int offsetX = (cell & tileCount - 1) << 3;
        int offsetY = cell >> 4 << 3;
        g.setClip(x, y, tileSize, tileSize);
        g.drawImage(images[2], x - offsetX,
                y - offsetY, textColorDark);
    }

    /**
     * Draws an object frame from sprites[4] with its position moved 8 pixels up and left; a cell
     * of -1 draws nothing.
     */
    private static void drawSprite(Graphics g, short cell, int x, int y) {
        if (cell != -1) {
            g.setClip(x, y, spriteRange, spriteRange);
            sprites[4].drawFrame(g, cell, x - tileSize, y - tileSize);
        }

    }

    // The scroll buffer wraps around, so it is drawn in four clipped pieces.
    private static void drawMapBuffer(Graphics g) {
        // bufW and bufH measure the ring from its logical origin to the buffer's right and bottom
        // edges; the four draws place those pieces and the wrapped ones back in order on screen.
        int bufW = bufferWidth - bufferOffsetX;
        int bufH = bufferHeight - bufferOffsetY;

        // The sub-tile camera offset plus 7: cameraX 21 gives 5 + 7 = 12, so the view is drawn 12
        // pixels further left.
        int shiftX = cameraX % tileSize + tileSize - 1;
        int shiftY = cameraY % tileSize + tileSize - 1;

        g.setClip(0 - shiftX, 0 - shiftY, bufW, bufH);
        g.drawImage(scrollBuffer, -bufferOffsetX - shiftX, -bufferOffsetY - shiftY, textColorDark);
        g.setClip(bufW - shiftX, 0 - shiftY, bufferOffsetX, bufH);
        g.drawImage(scrollBuffer, bufW - shiftX, -bufferOffsetY - shiftY, textColorDark);
        g.setClip(0 - shiftX, bufH - shiftY, bufW, bufferOffsetY);
        g.drawImage(scrollBuffer, -bufferOffsetX - shiftX, bufH - shiftY, textColorDark);
        g.setClip(bufW - shiftX, bufH - shiftY, bufferOffsetX, bufferOffsetY);
        g.drawImage(scrollBuffer, bufW - shiftX, bufH - shiftY, textColorDark);
    }

    /**
     * Fills the whole buffer from the camera, snapping the top-left to the 8 pixel grid and
     * putting the ring origin at the buffer centre. The tile at logical position (tileX, tileY)
     * goes to ((tileX + offX) mod width, (tileY + offY) mod height).
     */
    public static void renderMap() {
        Graphics bufferGraphics = scrollBuffer.getGraphics();
        // These are the low three bits of the camera: cameraX 21 gives a fraction of 5, so the
        // first column starts at world x 16.
        int fractionX = cameraX & tileSize - 1;
        int fractionY = cameraY & tileSize - 1;
        bufferOffsetX = bufferWidth / 2;
        bufferOffsetY = bufferHeight / 2;

        for (short tile = 0; tile < totalTiles; ++tile) {
            int tileX = tile % tilesPerRow << 3;
            int tileY = tile / tilesPerRow << 3;
            // The four branches apply the wrap: with offX 72, logical x 80 lands at 8 and logical
            // x 0 lands at 72.
            if (tileX < bufferOffsetX && tileY < bufferOffsetY) {
                drawTile(bufferGraphics, tileAt(cameraX - fractionX + tileX, cameraY - fractionY + tileY),
                        bufferOffsetX + tileX, bufferOffsetY + tileY);
            } else if (tileX >= bufferOffsetX && tileY < bufferOffsetY) {
                drawTile(bufferGraphics, tileAt(cameraX - fractionX + tileX, cameraY - fractionY + tileY),
                        tileX - bufferOffsetX, bufferOffsetY + tileY);
            } else if (tileX < bufferOffsetX && tileY >= bufferOffsetY) {
                drawTile(bufferGraphics, tileAt(cameraX - fractionX + tileX, cameraY - fractionY + tileY),
                        bufferOffsetX + tileX, tileY - bufferOffsetY);
            } else {
                drawTile(bufferGraphics, tileAt(cameraX - fractionX + tileX, cameraY - fractionY + tileY),
                        tileX - bufferOffsetX, tileY - bufferOffsetY);
            }
        }

    }

    /**
     * Scrolls one column right. It loads the new rightmost world column into the ring slot of the
     * old leftmost column, then moves the origin one tile right, wrapping at the buffer width.
     */
    public static void scrollRight(Graphics g) {
        ++scrollOffsetX;
        int column = bufferOffsetX;

        for (short row = 0; row < tilesPerCol; ++row) {
            int rowY = row << 3;
            // Shifts bind weaker than +, so this is (scrollOffsetX + 17) * 8, the world x of the
            // last column after the move.
            int worldX = scrollOffsetX + tilesPerRow - 1 << 3;
            int worldY = scrollOffsetY + row << 3;
            // Rows below the ring origin go after it; the remaining rows wrap round to the top of
            // the buffer.
            if (rowY < bufferHeight - bufferOffsetY) {
                drawTile(g, tileAt(worldX, worldY), column, rowY + bufferOffsetY);
            } else {
                drawTile(g, tileAt(worldX, worldY), column, rowY - (bufferHeight - bufferOffsetY));
            }
        }

        bufferOffsetX += tileSize;
        if (bufferOffsetX >= tilesPerRow * tileSize) {
            bufferOffsetX = 0;
        }

    }

    /**
     * Scrolls one column left. It moves the origin back first, wrapping to column 17 at 136
     * pixels, then fills that slot with the new leftmost world column.
     */
    public static void scrollLeft(Graphics g) {
        bufferOffsetX -= tileSize;
        if (bufferOffsetX < 0) {
            bufferOffsetX = tilesPerRow - 1 << 3;
        }

        scrollOffsetX--;
        int column = bufferOffsetX;

        for (short row = 0; row < tilesPerCol; ++row) {
            int rowY = row << 3;
            int worldX = scrollOffsetX << 3;
            int worldY = scrollOffsetY + row << 3;
            g.setColor(16776960);
            if (rowY < bufferHeight - bufferOffsetY) {
                drawTile(g, tileAt(worldX, worldY), column, rowY + bufferOffsetY);
            } else {
                drawTile(g, tileAt(worldX, worldY), column, rowY - (bufferHeight - bufferOffsetY));
            }
        }
    }

    /**
     * Scrolls one row up, mirroring scrollLeft on the y axis: it moves the origin first and then
     * loads the new top row into that slot.
     */
    public static void scrollUp(Graphics g) {
        bufferOffsetY -= tileSize;
        if (bufferOffsetY < 0) {
            bufferOffsetY = tilesPerCol - 1 << 3;
        }

        scrollOffsetY--;
        int rowTop = bufferOffsetY;

        for (short col = 0; col < tilesPerRow; ++col) {
            int colX = col << 3;
            int worldX = scrollOffsetX + col << 3;
            int worldY = scrollOffsetY << 3;
            if (colX < bufferWidth - bufferOffsetX) {
                drawTile(g, tileAt(worldX, worldY), colX + bufferOffsetX, rowTop);
            } else {
                drawTile(g, tileAt(worldX, worldY), colX - (bufferWidth - bufferOffsetX), rowTop);
            }
        }
    }

    /**
     * Scrolls one row down. It fills the slot of the old top row with world row scrollOffsetY +
     * 22, then advances the origin, and increments scrollOffsetY last.
     */
    public static void scrollDown(Graphics g) {
        int rowTop = bufferOffsetY;

        for (short col = 0; col < tilesPerRow; ++col) {
            int colX = col << 3;
            int worldX = scrollOffsetX + col << 3;
            // Computed before the increment at the end, so with scrollOffsetY 5 it loads row 27,
            // the last row of the window that starts at 6.
            int worldY = scrollOffsetY + tilesPerCol << 3;
            if (colX < bufferWidth - bufferOffsetX) {
                drawTile(g, tileAt(worldX, worldY), colX + bufferOffsetX, rowTop);
            } else {
                drawTile(g, tileAt(worldX, worldY), colX - (bufferWidth - bufferOffsetX), rowTop);
            }
        }

        bufferOffsetY += tileSize;
        if (bufferOffsetY >= tilesPerCol * tileSize) {
            bufferOffsetY = 0;
        }

        ++scrollOffsetY;
    }

    /**
     * Copies into visibleObjects the records between firstVisibleRecord and lastVisibleRecord
     * whose cross-axis coordinate lies within cullMargin of the screen, then marks the slots left
     * over as free.
     */
    private static void collectVisible() {
        int count = 0;
        if (scrollAxis == 1) {
            for (int record = firstVisibleRecord; record <= lastVisibleRecord; record += recordStride) {
                if (objectRecords[record + yIndex] > cameraY - cullMargin
                        && objectRecords[record + yIndex] < cameraY + 149 + cullMargin) {
                    // Writing past the 90 shorts throws. The exception is caught for each record
                    // and reported to the game with code 68 and the track buffer, and the loop
                    // carries on with the next record.
                    try {
                        visibleObjects[count + zeroIndex] = objectRecords[record + zeroIndex];
                        visibleObjects[count + xIndex] = objectRecords[record + xIndex];
                        visibleObjects[count + yIndex] = objectRecords[record + yIndex];
                        count += recordStride;
                    } catch (Exception e) {
                        game.reportError((byte) 68, game.trackBuffer);
                    }
                }
            }
        } else {
            for (int record = firstVisibleRecord; record <= lastVisibleRecord; record += recordStride) {
                if (objectRecords[record + xIndex] > cameraX - cullMargin
                        && objectRecords[record + xIndex] < cameraX + 128 + cullMargin) {
                    try {
                        visibleObjects[count + zeroIndex] = objectRecords[record + zeroIndex];
                        visibleObjects[count + xIndex] = objectRecords[record + xIndex];
                        visibleObjects[count + yIndex] = objectRecords[record + yIndex];
                        count += recordStride;
                    } catch (Exception e) {
                        game.reportError((byte) 68, game.trackBuffer);
                    }
                }
            }
        }

        // Mark the remaining slots as empty.
        for (int slot = count; slot < visibleObjects.length - 1; slot += recordStride) {
            // The loop stops at length - 1, so with 90 shorts it marks the y of each triple from
            // count up to slot 87.
            visibleObjects[slot + yIndex] = -1;
        }
    }

    /**
     * Rebuilds visibleObjects after the camera moves. It finds the record range along the main
     * axis with a spriteRange margin, filters it in collectVisible and compacts the result by y
     * through game.compactStride.
     */
    public static void updateVisible() {
        if (scrollAxis == 1) {
            lastVisibleRecord = game.searchIndex(objectRecords, xIndex, recordStride, cameraX - spriteRange);
            firstVisibleRecord = game.searchIndex(objectRecords, xIndex, recordStride, cameraX + 128 + spriteRange);
        } else {
            lastVisibleRecord = game.searchIndex(objectRecords, yIndex, recordStride, cameraY - spriteRange);
            firstVisibleRecord = game.searchIndex(objectRecords, yIndex, recordStride, cameraY + 149 + spriteRange);
        }

        collectVisible();
        visibleObjects = game.compactStride(visibleObjects, yIndex, recordStride, yIndex, visibleObjects.length - 1);
    }

    /**
     * Paints visible objects and racers in depth order. Objects that do not mix with racers go
     * first. Each mixing object is drawn after the player and any racer whose y lies above it, and
     * racers not yet drawn go last.
     */
    private static void drawObjects(Graphics g) {
        boolean playerDrawn = false;
        // Mini-game levels set racerCount to 0, so this array is then empty and only the player is
        // drawn.
        boolean[] racerDrawn = new boolean[game.racerCount];

        for (int racer = 0; racer < game.racerCount; ++racer) {
            racerDrawn[racer] = false;
        }

        // Slots are walked from the last triple down to 0, and free slots with y -1 are skipped.
        for (int slot = visibleObjects.length - recordStride; slot >= 0; slot -= recordStride) {
            if (visibleObjects[slot + yIndex] != -1 && !Kart.drawnAmongRacers(visibleObjects[slot])) {
                drawSprite(g, visibleObjects[slot + zeroIndex], visibleObjects[slot + xIndex] - cameraX,
                        visibleObjects[slot + yIndex] - cameraY);
            }
        }

        // Racers are drawn in between the objects so that depth order holds.
        for (int slot = visibleObjects.length - recordStride; slot >= 0; slot -= recordStride) {
            if (visibleObjects[slot + yIndex] != -1 && Kart.drawnAmongRacers(visibleObjects[slot])) {
                // The player's y plus cameraY is compared with the object's world y, while racer
                // posY is compared as it is.
                if (!game.player.recovering && !playerDrawn && game.player.y + cameraY < visibleObjects[slot + yIndex]) {
                    game.player.render(g);
                    playerDrawn = true;
                }

                for (int racer = 0; racer < game.racerCount; ++racer) {
                    if (!racerDrawn[racer] && game.racers[racer].posY < visibleObjects[slot + yIndex]) {
                        game.racers[racer].draw(g);
                        racerDrawn[racer] = true;
                    }
                }

                drawSprite(g, visibleObjects[slot + zeroIndex], visibleObjects[slot + xIndex] - cameraX,
                        visibleObjects[slot + yIndex] - cameraY);
            }
        }

        // A recovering player is skipped in the loop above and so is drawn here, on top of every
        // object.
        if (!playerDrawn) {
            game.player.render(g);
        }

        for (int racer = 0; racer < game.racerCount; ++racer) {
            if (!racerDrawn[racer]) {
                game.racers[racer].draw(g);
            }
        }

    }

    /**
     * Finds the tile id under world point (x, y). It searches the chunk records along the scroll
     * axis, walks back over earlier chunks that may still cover the point, asks game.findIndex for
     * the matching chunk and reads the tile from that chunk's map. It returns defaultTile when no
     * chunk is found.
     */
    public static short tileAt(int x, int y) {
        int start;
        if (scrollAxis == 1) {
            int found = game.searchIndex(objectPositions, xIndex, recordStride, x);
            int index;

            // Walks backwards in steps of 3 while a chunk start lies at or before x and no more
            // than 184 pixels before it; start is then the record just after the one where the
            // walk stopped.
            for (index = found - recordStride; index > 0; index -= recordStride) {
                if (objectPositions[index + xIndex] > x || viewWidthTiles + objectPositions[index + xIndex] < x) {
                    break;
                }
            }

            start = index + recordStride;
        } else {
            int found = game.searchIndex(objectPositions, yIndex, recordStride, y);
            int index;

            for (index = found - recordStride; index > 0; index -= recordStride) {
                if (objectPositions[index + yIndex] > y || viewHeightTiles + objectPositions[index + yIndex] < y) {
                    break;
                }
            }

            start = index + recordStride;
        }

        int chunk;
        // A found index must also lie inside the array before its record is used.
        if ((chunk = game.findIndex(objectPositions, start, x, y)) != noValue && chunk < objectPositions.length) {
            // The column and row inside the chunk are pixel offsets divided by 8: a chunk at (100,
            // 40) with width 10 and the point (125, 57) give column 3, row 2, cell 3 + 10 * 2 =
            // 23.
            return (short) tileTable[objectPositions[chunk]][(x - objectPositions[chunk + xIndex]) / tileSize
                    + mapWidths[objectPositions[chunk]] * ((y - objectPositions[chunk + yIndex]) / tileSize)];
        } else {
            return defaultTile;
        }
    }

    /**
     * True when two rectangles share interior area. Edges that only touch do not count: (0, 0, 10,
     * 10) and (10, 0, 5, 5) give false because 0 + 10 > 10 fails.
     */
    public static boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2,
                                int width2, int height2) {
        return y1 + height1 > y2 && y1 < y2 + height2 && x1 < x2 + width2 && x1 + width1 > x2;
    }

    /**
     * Main menu: the backdrop and the common list, placed 20 pixels below the logo.
     */
    public static void drawMainMenu(Graphics g) {
        drawBackdrop(g);
        drawList(g, 16, logoHeight + 20);
    }

    /**
     * Championship hub: title, a cup banner with the cup index out of the cup count and its name,
     * the menu list, the coin count and the soft keys. When an item of kind 38 is selected but not
     * yet confirmed, it opens an alert through game.showAlert while drawing.
     */
    public static void drawChampionshipHub(Graphics g) {
        drawBackdrop(g);
        fonts[0].drawString(
                g,
                new StringBuffer().append(game.texts[11]).append(" ").append(game.texts[94]).toString()
                        .toCharArray(), 64, fonts[0].lineHeight * 2, anchorCenter);
        g.setClip(5, 30, 118, 22);
        g.drawImage(images[16], 5, 30, textColorDark);
        fontMenuTitle.drawString(
                g,
                new StringBuffer().append(game.texts[88]).append(" ").append(game.cupIndex + 1)
                        .append("/").append(game.cupTracks.length).append(" : ")
                        .append(game.optionTexts[game.focusRow2][game.cupIndex]).toString().toCharArray(),
                64, 41, 3);
        int row = 0;
        // One row more than drawList shows, before clamping to the menu size.
        visibleItems = maxVisibleRows + 1;

        long now = System.currentTimeMillis();
        if (game.menu.size() < visibleItems)
            visibleItems = game.menu.size();
        // Clamps so that the last page is full: with 7 items, 4 rows and listScroll 5, listScroll
        // becomes 3.
        if (game.menu.size() - listScroll < visibleItems)
            listScroll = game.menu.size() - visibleItems;

        for (int item = listScroll; item < listScroll + visibleItems; ++item) {
            int rowY = 31 + row * (sprites[6].originY(0) - fonts[0].gap) + lineSpacing
                    * 2 + 5;
            if (game.menu.index == item) {
                // For 350 ms after blinkStart the selector plays animation 1 timed from
                // blinkStart; after that it loops animation 0 on the game clock.
                if (now - game.blinkStart < 350L) {
                    sprites[6].drawAnimated(g, 1, now - game.blinkStart, 0, rowY
                            - fonts[0].lineHeight / 2, false);
                } else {
                    sprites[6].drawAnimated(g, 0, game.currentTime, 0, rowY
                            - fonts[0].lineHeight / 2, true);
                }
            }

            fonts[0].drawString(g, game.texts[game.menu.itemAt(item).kind].toCharArray(), 5, rowY,
                    textColorDark);
            ++row;
        }

        g.setClip(4, 121, 123, 123);
        g.setColor(0xFFFFFF);
        g.drawLine(5, 122, 121, 122);
        fonts[2].drawString(g,
                new StringBuffer().append(game.texts[66]).append(" : ").append(game.coinCount)
                        .toString().toCharArray(), 64, 133, anchorCenter);
        if (game.menu.selectedKind == 38 && !game.confirmed) {
            game.showAlert(game.texts[102], game.texts[103], game.screenState);
        } else {
            if (game.footerOnly) {
                drawSoftKeys(g, "", game.texts[13]);
            } else {
                drawSoftKeys(g, game.texts[34], game.texts[13]);
            }

        }
    }

    /**
     * Common menu list at (x, y): a title from the selected item, a separator, the visible items
     * with the selector, money icon and volume gauges, then soft keys by state and scroll arrows.
     * It reads and clamps listScroll and sets visibleItems for drawMenuArrows.
     */
    private static void drawList(Graphics g, int x, int y) {
        int row = 0;
        // The selector is drawn one 'M' width to the left of the item text.
        int markerWidth = fonts[0].charWidth('M');
        if (game.menu.selectedKind == -1) {
            if (game.screenState == 5) {
                fonts[0].drawString(g, game.texts[89].toCharArray(), x, y, 20);
            }
        } else {
            fonts[0].drawString(g, game.texts[game.menu.selected().textId()].toCharArray(), x, y, 20);
        }

        g.setClip(16, y + lineSpacing + 5, 112, y + lineSpacing + 5);
        g.setColor(0xFFFFFF);
        g.drawLine(16, y + lineSpacing + 5, 112, y + lineSpacing + 5);
        long now = System.currentTimeMillis();
        // Unlike drawChampionshipHub, the list here shows exactly maxVisibleRows rows, or fewer
        // when the menu is shorter.
        visibleItems = maxVisibleRows;
        if (game.menu.size() < visibleItems)
            visibleItems = game.menu.size();
        if (game.menu.size() - listScroll < visibleItems)
            listScroll = game.menu.size() - visibleItems;

        for (int item = listScroll; item < listScroll + visibleItems; ++item) {
            if (game.menu.index == item) {
                if (now - game.blinkStart < 350L) {
                    sprites[6].drawAnimated(g, 1, now - game.blinkStart, x - markerWidth, y + row
                            * (sprites[6].originY(0) - fonts[0].gap) - fonts[0].lineHeight / 2
                            + lineSpacing * 2 + 5, false);
                } else {
                    sprites[6].drawAnimated(g, 0, game.currentTime, x - markerWidth, y + row
                            * (sprites[6].originY(0) - fonts[0].gap) - fonts[0].lineHeight / 2
                            + lineSpacing * 2 + 5, true);
                }
            }

            // Kind 21 gets the animated coin icon, with its text shifted right by moneyWidth.
            if (game.menu.itemAt(item).kind == 21) {
                int iconY = y + row * (sprites[6].originY(0) - fonts[0].gap) + lineSpacing * 2 + 4;
                sprites[14].drawAnimated(g, 1, game.currentTime, x + moneyWidth / 2, iconY + moneyHeight / 2,
                        true);
                fonts[0].drawString(g, game.texts[game.menu.itemAt(item).kind].toCharArray(), x + moneyWidth, y + row
                        * (sprites[6].originY(0) - fonts[0].gap) + lineSpacing * 2 + 5, textColorDark);
            } else if (SoundManager.enabled) {
                // With sound on, kinds 8 and 9 get a five-bar gauge after their label; the arrows
                // appear only while one of those two items is selected.
                if (game.menu.itemAt(item).kind != 8 && game.menu.itemAt(item).kind != 9) {
                    fonts[0].drawString(g, game.texts[game.menu.itemAt(item).kind].toCharArray(), x, y + row
                            * (sprites[6].originY(0) - fonts[0].gap) + lineSpacing * 2 + 5, textColorDark);
                } else {
                    // The bars start 16 pixels past the width of text 9, the same place for both
                    // gauge items.
                    int barX = x + fonts[0].textWidth(game.texts[9].toCharArray()) + 16;
                    int barY = y + row * (sprites[6].originY(0) - fonts[0].gap) + lineSpacing * 2 + 5;
                    if (game.menu.selected().kind == 8 || game.menu.selected().kind == 9) {
                        // A left arrow while the value is above 0, a right arrow while it is below
                        // 100.
                        if (game.gaugeValue > 0) {
                            drawArrow(g, 2, 10, y + row * (sprites[6].originY(0) - fonts[0].gap) + lineSpacing * 2
                                            + 5);
                        }

                        if (game.gaugeValue < 100) {
                            drawArrow(g, 3, 113, y + row * (sprites[6].originY(0) - fonts[0].gap)
                                    + lineSpacing * 2 + 5);
                        }

                        g.setClip(barX, barY - lineSpacing / 5, barX + 14, barY + lineSpacing);
                        g.setColor(0xFFFFFF);
                        // Five bars, filled up to the current level.
                        switch (game.gaugeValue) {
                        // Bar i has height lineSpacing - (4 - i) * lineSpacing / 5 and all bottoms
                        // align, so lineSpacing 10 gives heights 2, 4, 6, 8 and 10. Values other
                        // than multiples of 20 up to 100 draw no bars.
                        case 0:
                            g.drawRect(barX, barY + 4 * lineSpacing / 5 - lineSpacing / 5, 2, lineSpacing - 4
                                    * lineSpacing / 5 - 1);
                            g.drawRect(barX + 4, barY + 3 * lineSpacing / 5 - lineSpacing / 5, 2, lineSpacing
                                    - 3 * lineSpacing / 5 - 1);
                            g.drawRect(barX + 8, barY + 2 * lineSpacing / 5 - lineSpacing / 5, 2, lineSpacing
                                    - 2 * lineSpacing / 5 - 1);
                            g.drawRect(barX + 12, barY + lineSpacing / 5 - lineSpacing / 5, 2, lineSpacing
                                    - lineSpacing / 5 - 1);
                            g.drawRect(barX + 16, barY - lineSpacing / 5, 2, lineSpacing - 1);
                            break;

                        case 20:
                            g.fillRect(barX, barY + 4 * lineSpacing / 5 - lineSpacing / 5, 3, lineSpacing - 4
                                    * lineSpacing / 5);
                            g.drawRect(barX + 4, barY + 3 * lineSpacing / 5 - lineSpacing / 5, 2, lineSpacing
                                    - 3 * lineSpacing / 5 - 1);
                            g.drawRect(barX + 8, barY + 2 * lineSpacing / 5 - lineSpacing / 5, 2, lineSpacing
                                    - 2 * lineSpacing / 5 - 1);
                            g.drawRect(barX + 12, barY + lineSpacing / 5 - lineSpacing / 5, 2, lineSpacing
                                    - lineSpacing / 5 - 1);
                            g.drawRect(barX + 16, barY - lineSpacing / 5, 2, lineSpacing - 1);
                            break;

                        case 40:
                            g.fillRect(barX, barY + 4 * lineSpacing / 5 - lineSpacing / 5, 3, lineSpacing - 4
                                    * lineSpacing / 5);
                            g.fillRect(barX + 4, barY + 3 * lineSpacing / 5 - lineSpacing / 5, 3, lineSpacing
                                    - 3 * lineSpacing / 5);
                            g.drawRect(barX + 8, barY + 2 * lineSpacing / 5 - lineSpacing / 5, 2, lineSpacing
                                    - 2 * lineSpacing / 5 - 1);
                            g.drawRect(barX + 12, barY + lineSpacing / 5 - lineSpacing / 5, 2, lineSpacing
                                    - lineSpacing / 5 - 1);
                            g.drawRect(barX + 16, barY - lineSpacing / 5, 2, lineSpacing - 1);
                            break;

                        case 60:
                            g.fillRect(barX, barY + 4 * lineSpacing / 5 - lineSpacing / 5, 3, lineSpacing - 4
                                    * lineSpacing / 5);
                            g.fillRect(barX + 4, barY + 3 * lineSpacing / 5 - lineSpacing / 5, 3, lineSpacing
                                    - 3 * lineSpacing / 5);
                            g.fillRect(barX + 8, barY + 2 * lineSpacing / 5 - lineSpacing / 5, 3, lineSpacing
                                    - 2 * lineSpacing / 5);
                            g.drawRect(barX + 12, barY + lineSpacing / 5 - lineSpacing / 5, 2, lineSpacing
                                    - lineSpacing / 5 - 1);
                            g.drawRect(barX + 16, barY - lineSpacing / 5, 2, lineSpacing - 1);
                            break;

                        case 80:
                            g.fillRect(barX, barY + 4 * lineSpacing / 5 - lineSpacing / 5, 3, lineSpacing - 4
                                    * lineSpacing / 5);
                            g.fillRect(barX + 4, barY + 3 * lineSpacing / 5 - lineSpacing / 5, 3, lineSpacing
                                    - 3 * lineSpacing / 5);
                            g.fillRect(barX + 8, barY + 2 * lineSpacing / 5 - lineSpacing / 5, 3, lineSpacing
                                    - 2 * lineSpacing / 5);
                            g.fillRect(barX + 12, barY + lineSpacing / 5 - lineSpacing / 5, 3, lineSpacing
                                    - lineSpacing / 5);
                            g.drawRect(barX + 16, barY - lineSpacing / 5, 2, lineSpacing - 1);
                            break;

                        case 100:
                            g.fillRect(barX, barY + 4 * lineSpacing / 5 - lineSpacing / 5, 3, lineSpacing - 4
                                    * lineSpacing / 5);
                            g.fillRect(barX + 4, barY + 3 * lineSpacing / 5 - lineSpacing / 5, 3, lineSpacing
                                    - 3 * lineSpacing / 5);
                            g.fillRect(barX + 8, barY + 2 * lineSpacing / 5 - lineSpacing / 5, 3, lineSpacing
                                    - 2 * lineSpacing / 5);
                            g.fillRect(barX + 12, barY + lineSpacing / 5 - lineSpacing / 5, 3, lineSpacing
                                    - lineSpacing / 5);
                            g.fillRect(barX + 16, barY - lineSpacing / 5, 3, lineSpacing);
                        }
                    }

                    fonts[0].drawString(g, game.texts[game.menu.itemAt(item).kind].toCharArray(), x, barY, textColorDark);
                }
            } else {
                fonts[0].drawString(g, game.texts[game.menu.itemAt(item).kind].toCharArray(), x, y + row
                        * (sprites[6].originY(0) - fonts[0].gap) + lineSpacing * 2 + 5, textColorDark);
            }

            ++row;
        }

        // State 16 shows only the right key, and state 13 shows both. When the selected item's
        // text is "OPTIONS" the left key reads SELECT.
        if (game.screenState == 16) {
            drawSoftKeys(g, "", game.texts[13]);
        } else {
            if (game.screenState == 13) {
                drawSoftKeys(g, game.texts[59], game.texts[13]);
            }

            if (game.menu.selectedKind == -1) {
                if (game.screenState == 5) {
                    drawSoftKeys(g, game.texts[59], "");
                }
            } else if (game.texts[game.menu.selected().textId()].equals("OPTIONS")) {
                drawSoftKeys(g, "SELECT", game.texts[13]);
            } else {
                drawSoftKeys(g, game.texts[59], game.texts[13]);
            }
        }

        drawMenuArrows(g);
    }

    /**
     * Draws an animated arrow from sprites[7] at (x, y). Callers use 0 at list tops, 1 at list
     * bottoms, 2 on the left and 3 on the right; these map to frames 2, 3, 0 and 1, and any other
     * value draws nothing.
     */
    private static void drawArrow(Graphics g, int direction, int x, int y) {
        switch (direction) {
        case 0:
            sprites[7].drawAnimated(g, 2, game.currentTime, x, y, true);
            break;

        case 1:
            sprites[7].drawAnimated(g, 3, game.currentTime, x, y, true);
            break;

        case 2:
            sprites[7].drawAnimated(g, 0, game.currentTime, x, y, true);
            break;

        case 3:
            sprites[7].drawAnimated(g, 1, game.currentTime, x, y, true);
        }

    }

    /**
     * An up arrow while the list is scrolled, and a down arrow while the last visible index comes
     * before the last item.
     */
    private static void drawMenuArrows(Graphics g) {
        if (listScroll > 0) {
            drawArrow(g, 0, 2, logoHeight + lineSpacing * 3);
        }

        if (listScroll + visibleItems - 1 < game.menu.size() - 1) {
            drawArrow(g, 1, 2, 149 - lineSpacing * 2);
        }

    }

    /**
     * rankOffset counts shorts of triples, so the down arrow stays while a full page of
     * pageItemCount triples remains after it.
     */
    private static void drawPageArrows(Graphics g) {
        if (rankOffset > 0) {
            drawArrow(g, 0, 2, logoHeight + lineSpacing * 2 + 11);
        }

        if (rankOffset < game.rankData.length - pageItemCount * 3) {
            drawArrow(g, 1, 2, 149 - lineSpacing * 2 + 7);
        }

    }

    /**
     * On page 26 pageStart counts triple entries and elsewhere it counts rows, so the limit is
     * scaled by 3 there.
     */
    private static void drawListArrows(Graphics g) {
        if (pageStart > 0) {
            drawArrow(g, 0, 2, logoHeight + 41);
        }

        if (game.screenState == 26) {
            if (pageStart < game.rankings.length * 3 - pageSizeSmall * 3) {
                drawArrow(g, 1, 2, 127);
            }
        } else if (pageStart < game.rankings.length - pageSizeSmall) {
            drawArrow(g, 1, 2, 127);
        }

    }

    /**
     * Same as drawListArrows but for drawResults: limited by playerIds on the ranking view and by
     * rankings otherwise, in pages of pageSizeGeneral rows.
     */
    private static void drawListArrowsRight(Graphics g) {
        if (listOffset > 0) {
            drawArrow(g, 0, 2, logoHeight + 41);
        }

        if (game.showRanking) {
            if (listOffset < game.playerIds.length - pageSizeGeneral) {
                drawArrow(g, 1, 2, 127);
            }
        } else if (listOffset < game.rankings.length - pageSizeGeneral) {
            drawArrow(g, 1, 2, 127);
        }

    }

    /**
     * Draws the menu background, plus the centred logo outside the listed states and outside a
     * championship.
     */
    private static void drawBackdrop(Graphics g) {
        g.drawImage(images[3], 0, 0, textColorDark);
        if (game.screenState != 30 && game.screenState != 31 && game.screenState != 71
                && game.screenState != 32 && !game.inChampionship && game.screenState != 14
                && game.screenState != 3 && game.screenState != 1) {
            g.drawImage(images[6], 64, 0, anchorTopLeft);
        }

    }

    /**
     * Splash image centred over the menu background.
     */
    public static void drawSplashScreen(Graphics g) {
        clipScreen(g);
        g.drawImage(images[3], 0, 0, textColorDark);
        g.drawImage(images[0], 64, 74, 3);
    }

    /**
     * Loading screen: a label once the main font exists, and a bar filled in proportion to the
     * steps loaded. stepCount must not be 0; the fill spans 1 pixel at step 0 and 77 pixels when
     * all steps are loaded.
     */
    public static void drawProgressBar(Graphics g) {
        clipScreen(g);
        g.setColor(3433409);
        g.fillRect(0, 0, 128, 149);
        if (getFont() != null) {
            getFont().drawString(g, game.texts[3].toCharArray(), 64, 108, 3);
        }

        clipScreen(g);
        g.setColor(0xFFFFFF);
        g.drawRoundRect(23, 118, 78, progressBarHeight + 3, 10, 10);
        g.fillRoundRect(24, 120, game.stepsLoaded * 76 / game.stepCount + 1, progressBarHeight, 5, 5);
    }

    /**
     * Backdrop, one centred line of text, and the two confirm keys.
     */
    private static void drawTitledScreen(Graphics g, String text) {
        drawBackdrop(g);
        fonts[0].drawString(g, text.toCharArray(), 64, 74, 3);
        drawSoftKeys(g, game.texts[1], game.texts[2]);
    }

    /**
     * Cover image centred on the screen.
     */
    public static void drawCover(Graphics g) {
        clipScreen(g);
        g.drawImage(images[1], 64, 74, 3);
    }

    /**
     * Race results: a ranking of players when showRanking is set, a single lap line in time
     * attack, and otherwise the finish times from rankings. Each list is paged from listOffset by
     * pageSizeGeneral rows.
     */
    public static void drawResults(Graphics g) {
        clipScreen(g);
        drawBackdrop(g);
        fonts[0].drawString(g, game.texts[12].toCharArray(), 64, fonts[0].lineHeight * 2, anchorCenter);
        g.setClip(6, 24, 116, headerRowHeight);
        g.drawImage(images[16], 6, 24, textColorDark);
        fontMenuTitle.drawString(g, game.texts[60].toCharArray(), 64, 24 + headerRowHeight / 2, 3);
        g.setClip(5, 24 + headerRowHeight - 1, 122, 2);
        g.setColor(0xFFFFFF);
        g.drawLine(6, 24 + headerRowHeight, 121, 24 + headerRowHeight);
        g.setClip(6, 24 + headerRowHeight + 1, 116, headerRowHeight * 2);
        g.drawImage(images[16], 6, 24 + headerRowHeight + 1, textColorDark);
        g.setClip(5, 24 + headerRowHeight * 3 - 1, 122, 2);
        g.setColor(0xFFFFFF);
        g.drawLine(6, 24 + headerRowHeight * 3, 121, 24 + headerRowHeight * 3);
        fonts[2].drawString(g, game.texts[163].toCharArray(), 8, 24 + headerRowHeight * 3 - 10, 36);
        fonts[2].drawString(
                g,
                game.texts[62].toCharArray(),
                6
                        + fonts[2].textWidth(new StringBuffer().append(game.texts[163]).append("  ")
                                .toString().toCharArray()), 24 + headerRowHeight * 3 - 10, 36);
        if (!game.showRanking && !game.timeAttack) {
            fonts[2].drawString(g, game.texts[63].toCharArray(), 120, 24 + headerRowHeight
                    * 3 - 10, 40);
        } else {
            fonts[2].drawString(g, game.texts[43].toCharArray(), 120, 24 + headerRowHeight
                    * 3 - 10, 40);
        }

        int rowY = 24 + headerRowHeight * 3 + fontMenuTitle.lineHeight;
        if (game.showRanking) {
            int length;
            // The end is the smaller of the array length and listOffset + pageSizeGeneral, so a
            // short last page stops at the end of the array.
            if ((length = game.playerIds.length) > listOffset + pageSizeGeneral) {
                length = listOffset + pageSizeGeneral;
            }

            for (int entry = listOffset; entry < length; entry++) {
                BitmapFont font = fonts[2];
                fontMenuTitle.drawString(g,
                        new StringBuffer().append(entry + 1).append(".").toString().toCharArray(), 8,
                        rowY, textColorDark);
                font.drawString(g, game.playerName(game.playerIds[entry]).toCharArray(),
                        6
                                + fonts[2].textWidth(new StringBuffer().append(game.texts[163])
                                        .append("  ").toString().toCharArray()), rowY,
                        textColorDark);
                // The value next to each player is playerIds.length - entry - 1, so with 6 players
                // the first row shows 5 and the last row shows 0.
                font.drawString(g,
                        new StringBuffer().append(game.playerIds.length - entry - 1).append("").toString().toCharArray(),
                        120, rowY, textColorLight);
                rowY += fonts[0].lineHeight * 2;
            }


            drawListArrowsRight(g);
        } else {
            if (game.timeAttack) {
                fontMenuTitle.drawString(g, "1.".toCharArray(), 8, rowY, textColorDark);
                fontText.drawString(g, game.playerName(-1).toCharArray(), 17, rowY, textColorDark);
                fontText.drawString(
                        g,
                        new StringBuffer().append(game.player.lapCount - 1).append("").toString().toCharArray(),
                        120, rowY, textColorLight);
            } else {
                int length;
                if ((length = game.rankings.length) > listOffset + pageSizeGeneral) {
                    length = listOffset + pageSizeGeneral;
                }

                for (int entry = listOffset; entry < length; ++entry) {
                    BitmapFont font = fonts[2];
                    fontMenuTitle.drawString(g,
                            new StringBuffer().append(entry + 1).append(".").toString().toCharArray(), 8,
                            rowY, textColorDark);
                    font.drawString(g, game.playerName(game.rankings[entry][0]).toCharArray(),
                            6
                                    + fonts[2].textWidth(new StringBuffer().append(game.texts[163])
                                            .append("  ").toString().toCharArray()), rowY, textColorDark);
                    font.drawString(g,
                            formatTicks(game.rankings[entry][1])
                                    .toCharArray(), 120, rowY, textColorLight);
                    rowY += fonts[0].lineHeight * 2;
                }


                drawListArrowsRight(g);
            }
        }

        drawSoftKeys(g, game.texts[34], "");
    }

    /**
     * Race setup: the track and two option lines for the focused rows, with the highlight and
     * arrows from drawSidePanelA.
     */
    public static void drawRaceSetup(Graphics g) {
        clipScreen(g);
        drawBackdrop(g);
        drawSidePanelA(g);
        fonts[0].drawString(g, game.texts[96].toCharArray(), 64, fonts[0].lineHeight * 2, 1);
        fontText.drawString(g, game.texts[55].toCharArray(), 64, 37, 1);
        fonts[2].drawString(
                g,
                game.optionTexts[game.focusRow][game.cupSelections[game.focusRow]]
                        .toCharArray(), 64, 47, 1);
        fontText.drawString(g, game.texts[85].toCharArray(), 64, 74, 1);
        fonts[2].drawString(
                g,
                game.optionTexts[game.focusRow2][game.cupSelections[game.focusCol]]
                        .toCharArray(), 64, 89, 1);
        fonts[2].drawString(g,
                game.optionTexts[game.focusCol][game.cupSelections[game.focusCol]].toCharArray(), 64,
                99, 1);
        drawSoftKeys(g, game.texts[34], game.texts[13]);
    }

    /**
     * Race options: laps, a second option and the weather. The laps value shows X unless the
     * focused selection is 0, and the second value shows X when it is 1.
     */
    public static void drawRaceOptions(Graphics g) {
        clipScreen(g);
        drawBackdrop(g);
        drawSidePanelA(g);
        fonts[0].drawString(g, game.texts[96].toCharArray(), 64, fonts[0].lineHeight * 2, 1);
        fontText.drawString(g, game.texts[43].toCharArray(), 64, 37, 1);
        if (game.cupSelections[game.focusRow] == 0) {
            fonts[2].drawString(g, game.optionTexts[2][game.cupSelections[2]].toCharArray(), 64,
                    47, 1);
        } else {
            fonts[2].drawString(g, "X".toCharArray(), 64, 47, 1);
        }

        fontText.drawString(g, game.texts[44].toCharArray(), 64, 74, 1);
        if (game.cupSelections[game.focusRow] == 1) {
            fonts[2].drawString(g, "X".toCharArray(), 64, 84, 1);
        } else {
            fonts[2].drawString(g, game.optionTexts[3][game.cupSelections[3]].toCharArray(), 64,
                    84, 1);
        }

        fontText.drawString(g, game.texts[45].toCharArray(), 64, 111, 1);
        fonts[2].drawString(g, game.optionTexts[4][game.cupSelections[4]].toCharArray(), 64,
                121, 1);
        drawSoftKeys(g, game.texts[34], game.texts[13]);
    }

    /**
     * Rider setup: two option rows taken from cupSelections 5 and 6.
     */
    public static void drawRiderSetup(Graphics g) {
        clipScreen(g);
        drawBackdrop(g);
        drawSidePanelA(g);
        fonts[0].drawString(g, game.texts[95].toCharArray(), 64, fonts[0].lineHeight * 2, 1);
        fontText.drawString(g, game.texts[51].toCharArray(), 64, 37, 1);
        fonts[2].drawString(g, game.optionTexts[5][game.cupSelections[5]].toCharArray(), 64,
                47, 1);
        fontText.drawString(g, game.texts[87].toCharArray(), 64, 59, 1);
        fonts[2].drawString(g, game.optionTexts[6][game.cupSelections[6]].toCharArray(), 64,
                69, 1);
        drawSoftKeys(g, game.texts[34], game.texts[13]);
    }

    /**
     * Resets the clip to the 128 by 149 screen area.
     */
    private static void clipScreen(Graphics g) {
        g.setClip(0, 0, 128, 149);
    }

    // Times are counted in ticks of 1/20 second.
    private static String formatTime(int ticks) {
        // Negative ticks show zeros. Otherwise the result is minutes and seconds, each padded to
        // two digits below 10: 1234 ticks are 61 seconds and read "01.01".
        if (ticks < 0) {
            return "00.00";
        } else {
            int seconds = ticks / 20 % 60;
            int minutes = ticks / 20 / 60;
            String minuteText;
            String secondText;

            if (minutes < 10 && minutes >= 0) {
                minuteText = new StringBuffer().append("0").append(minutes).toString();
            } else {
                minuteText = new StringBuffer().append("").append(minutes).toString();
            }

            if (seconds < 10 && seconds >= 0) {
                secondText = new StringBuffer().append("0").append(seconds).toString();
            } else {
                secondText = new StringBuffer().append("").append(seconds).toString();
            }

            return new StringBuffer().append("").append(minuteText).append(".").append(secondText).toString();
        }
    }

    /**
     * Seconds and tenths without minutes, with seconds wrapping at 60: 1234 ticks give 14 / 2 = 7
     * tenths and 1 second, read as "01.7".
     */
    public static String formatLap(int ticks) {
        if (ticks < 0) {
            return "00.00";
        } else {
            // Twenty ticks make a second, so two ticks make a tenth and the tenths run from 0 to
            // 9.
            int tenths = ticks % 20 / 2;
            int seconds = ticks / 20 % 60;
            String secondText;
            String tenthText;

            if (seconds < 10 && seconds >= 0) {
                secondText = new StringBuffer().append("0").append(seconds).toString();
            } else {
                secondText = new StringBuffer().append("").append(seconds).toString();
            }

            tenthText = new StringBuffer().append("").append(tenths).toString();
            return new StringBuffer().append(secondText).append(".").append(tenthText).toString();
        }
    }

    /**
     * Minutes, seconds and tenths: 1234 ticks read "01:01.7". Minutes above 99 print with all
     * their digits.
     */
    public static String formatTicks(int ticks) {
        if (ticks < 0) {
            return "00.00";
        } else {
            int tenths = ticks % 20 / 2;
            int seconds = ticks / 20 % 60;
            int minutes = ticks / 20 / 60;
            String minuteText;
            String secondText;
            String tenthText;

            if (minutes < 10 && minutes >= 0) {
                minuteText = new StringBuffer().append("0").append(minutes).toString();
            } else {
                minuteText = new StringBuffer().append("").append(minutes).toString();
            }

            if (seconds < 10 && seconds >= 0) {
                secondText = new StringBuffer().append("0").append(seconds).toString();
            } else {
                secondText = new StringBuffer().append("").append(seconds).toString();
            }

            tenthText = new StringBuffer().append("").append(tenths).toString();
            return new StringBuffer().append(minuteText).append(":").append(secondText).append(".")
                    .append(tenthText).toString();
        }
    }

    /**
     * Highlights the selected row of the setup screens and draws left and right arrows while the
     * choice can still move. The highlight width is estimated from the character count: 6
     * characters at line height 9 give 6 * 9 / 3 + 10 = 28 pixels on each side.
     */
    private static void drawSidePanelA(Graphics g) {
        int rowY = 0;
        int halfWidth = game.optionTexts[game.selectedRow][game.cupSelections[game.selectedRow]].toCharArray().length
                * fonts[2].lineHeight / 3 + 10;
        switch (game.selectedRow) {
        case 0:
            rowY = 47;
            break;

        // Row 1 is the map row: it sits lower, uses a fixed half-width of 48 and gets a 20 pixel
        // tall highlight.
        case 1:
            rowY = 84 + mapHeight / 2 + 10;
            halfWidth = 48;
            break;

        case 2:
            rowY = 47;
            break;

        case 3:
            rowY = 84;
            break;

        case 4:
            rowY = 121;
            break;

        case 5:
            rowY = 47;
            break;

        case 6:
            rowY = 69;
        }

        if (game.selectedRow == 1) {
            g.setClip(64 - halfWidth, rowY - 11, halfWidth * 2, 20);
            g.drawImage(images[16], 64, rowY - 11, 17);
        } else {
            g.setClip(64 - halfWidth, rowY - 7, halfWidth * 2, 10);
            g.drawImage(images[16], 64, rowY - 7, 17);
        }

        // Rows 2 and 3 show X for some focused choices, as drawRaceOptions does, and their arrows
        // are hidden in those cases.
        if ((game.cupSelections[game.focusRow] == 0 || game.selectedRow != 2)
                && (game.cupSelections[game.focusRow] != 1 || game.selectedRow != 3)) {
            if (game.cupSelections[game.selectedRow] != 0) {
                sprites[7].drawAnimated(g, 0, System.currentTimeMillis(), 64 - halfWidth - arrowWidth / 2, rowY
                        - 1 - 6, true);
            }

            // A right arrow only while a later option exists in that row's list.
            if (game.cupSelections[game.selectedRow] < game.optionTexts[game.selectedRow].length - 1) {
                sprites[7].drawAnimated(g, 1, System.currentTimeMillis(), 64 + halfWidth, rowY - 1 - 6, true);
            }

        }
    }

    /**
     * Garage version of drawSidePanelA for rows 0 and 1, using cupPicks for the current choice and
     * option lists 5 and 6.
     */
    private static void drawSidePanelB(Graphics g) {
        int rowY = 0;
        int halfWidth = game.optionTexts[5 + game.cupSlot][game.cupSelections[5 + game.cupSlot]]
                .toCharArray().length * fonts[2].lineHeight / 3 + 10;
        switch (game.cupSlot) {
        case 0:
            rowY = 47;
            break;

        case 1:
            rowY = 69;
        }

        g.setClip(64 - halfWidth, rowY - 1 - 6, halfWidth * 2, 10);
        g.drawImage(images[16], 64, rowY - 1 - 6, 17);
        if (game.cupPicks[game.cupSlot] != 0) {
            sprites[7].drawAnimated(g, 0, System.currentTimeMillis(), 64 - halfWidth - arrowWidth / 2, rowY
                    - 1 - 6, true);
        }

        if (game.cupPicks[game.cupSlot] < game.optionTexts[game.cupSlot + 5].length - 1) {
            sprites[7].drawAnimated(g, 1, System.currentTimeMillis(), 64 + halfWidth, rowY - 1 - 6, true);
        }

    }

    /**
     * Bordered, filled box built like drawPanel but with its own colours; it also leaves the clip
     * set to the box.
     */
    public static void drawBox(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        g.setColor(14458924);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(3094394);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
    }

    /**
     * Up and down arrows for the in-race menu, placed at the right edge of the panel, or at the
     * left edge in right-to-left layouts.
     */
    private static void drawScrollArrows(Graphics g) {
        int arrowX;
        if (!Config.rightToLeft) {
            arrowX = 128 - menuPanelX - arrowWidth;
        } else {
            arrowX = menuPanelX + arrowWidth;
        }

        if (game.menuCursor > 0) {
            drawArrow(g, 0, arrowX - 5, menuPanelY + 3 * lineSpacing);
        }

        // A down arrow while the cursor is not on the last item.
        if (game.menuCursor < game.menuItems.length - 1) {
            drawArrow(g, 1, arrowX - 5, menuPanelY + 2 * lineSpacing + fonts[0].lineHeight
                    + lineSpacing * 2 + 5 + arrowHeight + 20);
        }


    }
}
