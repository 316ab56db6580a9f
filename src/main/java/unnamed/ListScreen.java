/*
 * Draws the achievement screens: a status page with the unlocked count, the score and a scrolling
 * list of 18 entries, and a detail page for the selected entry. paint picks the page from
 * RaceState.screenState. All names, descriptions, completion flags and texts come from RaceState's
 * static arrays. scrollUp and scrollDown move selectedIndex, and each paintItems call eases
 * scrollY toward a target derived from it, so the list only animates while paint is called every
 * frame. The static drawX, drawY and textBuffer are a shared cursor and scratch buffer that each
 * paint method resets before use.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ListScreen {
    private static RaceState game;
    /**
     * Pulsing highlight for the selected row, advanced one entry per frame through
     * RaceState.frameCount % 6; the sequence runs out and back symmetrically.
     */
    private static final int[] highlightColors = {0xFFE262, 0xBE9E4E, 0x887E60, 0x606C90, 0x887E60, 0xBE9E4E};
    private static int originX = 6;
    private static int defaultOriginX = 6;
    /**
     * Current y of row 0 in pixels; it trails targetScrollY and paintItems clamps it to -497..30.
     */
    private static int scrollY = 30;
    private static int targetScrollY = 30;
    /**
     * Highlighted entry, kept within 0..17 by scrollUp and scrollDown; the detail page shows this
     * entry.
     */
    public static int selectedIndex = 0;
    private static int drawX = 0;
    private static int drawY = 0;
    public static StringBuffer textBuffer = new StringBuffer();

    /**
     * Snaps the list to its target offset so no easing plays when the screen is first shown.
     */
    public ListScreen(RaceState game2) {
        game = game2;
        originX = defaultOriginX;
        scrollY = targetScrollY;
    }

    /**
     * Returns to the first entry with both offsets at the top, again with no easing.
     */
    public static void reset() {
        selectedIndex = 0;
        scrollY = 30;
        targetScrollY = 30;
    }

    /**
     * Moves the highlight one row toward index 0; the next paintItems recomputes targetScrollY
     * from selectedIndex, replacing this adjustment.
     */
    public static void scrollDown() {
        targetScrollY += 30;
        selectedIndex = Math.max(0, selectedIndex - 1);
    }

    /**
     * Moves the highlight one row down, stopping at the last of the 18 entries.
     */
    public static void scrollUp() {
        targetScrollY -= 30;
        selectedIndex = Math.min(selectedIndex + 1, 17);
    }

    /**
     * Only states 13, 16 and 17 draw anything; 17 draws one line of text at the bottom left,
     * anchored by its baseline.
     */
    public static void paint(Graphics g) {
        switch (RaceState.screenState) {
            case 13:
                paintStatus(g);
                return;
            case 16:
                paintDetail(g, selectedIndex);
                return;
            case 17:
                GameView.fonts[0].drawString(g, RaceState.texts[28].toCharArray(), 2, 147, 64 | 4);
                return;
            default:
                return;
        }
    }

    /**
     * Detail page for entry i: title bar, name, wrapped description, a completion sprite (frame 1
     * if completed, frame 0 if not), the reward followed by texts[57], and a status line, with
     * drawY moving down after each part.
     */
    private static void paintDetail(Graphics g, int i) {
        GameView.drawBox(g, 2, 5, 124, 129);
        g.setColor(0);
        // Clip to the title bar so the rounded rectangle and title stay inside it; the clip is
        // widened before the body is drawn.
        g.setClip(6 + 1, 10, 124 - 10, GameView.menuFontHeight + 6);
        g.fillRoundRect(6 + 2, 10 + 1, 124 - 10 - 2, GameView.menuFontHeight + 4, 10, 10);
        GameView.fonts[0].drawString(g, RaceState.texts[107].toCharArray(), 62, 12, 1 | 16);
        drawX = 64;
        drawY = 25;
        g.setClip(0, 0, 128, 16 + 133);
        g.setColor(16777215);
        g.setStrokeStyle(1);
        g.drawLine(6 + 14, 36, 120 - 12, 36);
        GameView.fonts[2].drawString(g, RaceState.names[i].toCharArray(), drawX, drawY + 2, 1 | 16);
        drawY += GameView.smallLineSpacing;
        // Description wraps into an 88-pixel-wide block at x 20 with a height of three line
        // spacings, and drawY skips that full height however many lines are used.
        GameView.fonts[2].drawWrappedLines(g, RaceState.descriptions[i].toCharArray(), 6 + 14, drawY, 124 - 12 - 24, GameView.smallLineSpacing * 3, 1 | 16);
        drawY += GameView.smallLineSpacing * 3;
        if (RaceState.completed[i]) {
            GameView.sprites[14].drawAnimated(g, 1, System.currentTimeMillis(), drawX, drawY + 2, true);
        } else {
            GameView.sprites[14].drawAnimated(g, 0, System.currentTimeMillis(), drawX, drawY + 2, true);
        }
        drawY += 10;
        textBuffer.setLength(0);
        textBuffer.append(RaceState.achievementRewards[i]);
        textBuffer.append(" ");
        textBuffer.append(RaceState.texts[57]);
        GameView.fonts[0].drawString(g, textBuffer.toString().toCharArray(), drawX, drawY, 1 | 16);
        drawY += 10;
        textBuffer.setLength(0);
        textBuffer.append(RaceState.achievementRewards[i]);
        textBuffer.append(" ");
        textBuffer.append(RaceState.texts[57]);
        // Completed entries show texts[108] and return; others fall through to texts[109].
        if (RaceState.completed[i]) {
            textBuffer.setLength(0);
            textBuffer.append(RaceState.texts[108]);
            {
                GameView.fonts[0].drawString(g, textBuffer.toString().toCharArray(), drawX, drawY, 1 | 16);
                return;
            }
        }
        textBuffer.setLength(0);
        textBuffer.append(RaceState.texts[109]);
        GameView.fonts[0].drawString(g, textBuffer.toString().toCharArray(), drawX, drawY, 1 | 16);
    }

    /**
     * Status page: title bar, separator, labels left-aligned and values right-aligned 10 pixels
     * from each edge, showing unlocked as n/18 and score as n/5000, then the scrolling list above
     * them.
     */
    private static void paintStatus(Graphics g) {
        GameView.drawBox(g, 2, 5, 124, 129);
        g.setColor(0);
        g.setClip(6 + 1, 10, 124 - 10, GameView.menuFontHeight + 6);
        g.fillRoundRect(6 + 2, 10 + 1, 124 - 10 - 2, GameView.menuFontHeight + 4, 10, 10);
        GameView.fonts[0].drawString(g, RaceState.texts[14].toCharArray(), 62, 12, 1 | 16);
        drawX = 8 + 2;
        drawY = 78;
        g.setClip(drawX, drawY + 14, 128 - 2 * drawX + 1, 15);
        g.setColor(16777215);
        g.setStrokeStyle(0);
        g.drawLine(drawX, drawY + 14, 128 - drawX, drawY + 14);
        drawY += 20;
        textBuffer.setLength(0);
        textBuffer.append(RaceState.unlockedCount);
        textBuffer.append("/");
        textBuffer.append(18);
        GameView.fonts[2].drawString(g, RaceState.texts[111].toCharArray(), drawX, drawY, 16 | 4);
        GameView.fonts[2].drawString(g, textBuffer.toString().toCharArray(), 128 - drawX, drawY, 16 | 8);
        drawY += 14;
        textBuffer.setLength(0);
        textBuffer.append(RaceState.achievementScore);
        textBuffer.append("/5000");
        GameView.fonts[2].drawString(g, RaceState.texts[112].toCharArray(), drawX, drawY, 16 | 4);
        GameView.fonts[2].drawString(g, textBuffer.toString().toCharArray(), 128 - drawX, drawY, 16 | 8);
        paintItems(g);
    }

    /**
     * Draws 18 rows into a window from y 30 to 81 plus a scrollbar. Each call moves scrollY a
     * third of the way to targetScrollY, at least 1 pixel, so a 30-pixel gap closes in steps of
     * 10, 6, 4, 3, 2, then single pixels.
     */
    private static void paintItems(Graphics g) {
        int amount = targetScrollY - scrollY;
        if (amount != 0) {
            int step = Math.max(1, Math.abs(amount / 3));
            if (Math.abs(amount) < step) {
                scrollY = targetScrollY;
            } else if (amount > 0) {
                scrollY += step;
            } else if (amount < 0) {
                scrollY -= step;
            }
        }
        // Both branches set targetScrollY to 38 - 32 * selectedIndex, placing the selected row's
        // top at y 38; index 3 gives -58.
        if (targetScrollY + 32 * selectedIndex < 30 + 8) {
            targetScrollY += (30 + 8) - targetScrollY - 32 * selectedIndex;
        } else if (targetScrollY + 32 * selectedIndex > 30 + 8) {
            targetScrollY -= (targetScrollY + 32 * selectedIndex) - 14 - 24;
        }
        // Keeps row 0 no lower than y 30 and the list's end (18 rows of 32 pixels, 576) no higher
        // than y 79; index 0's target of 38 is therefore held at 30.
        if (scrollY > 30) {
            scrollY = 30;
        }
        if (scrollY + 32 * 18 < 79) {
            scrollY = 79 - 32 * 18;
        }
        drawX = originX;
        drawY = scrollY;
        for (int item = 0; item < 18; item++) {
            // Each row is clipped to the window, so a partly scrolled row is cut off instead of
            // covering the header or status text.
            g.setClip(drawX, 30, 120 - 10, 30 + 21);
            if (item == selectedIndex) {
                g.setColor(highlightColors[RaceState.frameCount % 6]);
                g.fillRect(drawX, drawY, 100, 21);
            }
            // The separator 22 pixels below the row top, the row text and the marker are each
            // drawn only when their reference y lies within 30..79.
            if (30 <= drawY + 50 - 30 && drawY + 50 - 30 <= 79) {
                g.setColor(16777215);
                g.setStrokeStyle(1);
                g.drawLine(drawX, drawY + 22, drawX + 128 - 40, drawY + 22);
            }
            if (30 <= drawY && drawY <= 79) {
                if (RaceState.available[item]) {
                    // Names containing a space (character 32) are shortened to their first word
                    // plus " . . ."; unavailable entries show texts[113] instead.
                    int cut = RaceState.names[item].indexOf(32);
                    if (cut != -1) {
                        String name = new StringBuffer().append(RaceState.names[item].substring(0, cut)).append(" . . .").toString();
                        GameView.fontMenuTitle.drawTruncated(g, name.toCharArray(), drawX + 2, drawY + 2, 16 | 4, 128 + 10 + 12);
                    } else {
                        GameView.fontMenuTitle.drawTruncated(g, RaceState.names[item].toCharArray(), drawX + 2, drawY + 2, 16 | 4, 128 + 10 + 12);
                    }
                } else {
                    GameView.fontText.drawTruncated(g, RaceState.texts[113].toCharArray(), drawX + 2, drawY + 2, 16 | 4, 128 + 10 + 12);
                }
            }
            // The marker appears only for entries that are completed but not yet flagged as seen.
            if (30 <= drawY + 5 && drawY + 5 <= 79 && RaceState.completed[item] && !RaceState.seen[item]) {
                GameView.sprites[14].drawAnimated(g, 0, System.currentTimeMillis(), drawX + 110 - 20, drawY + GameView.moneyHeight, true);
            }
            drawY += 32;
        }
        g.setColor(11297560);
        g.setStrokeStyle(0);
        g.setClip(112, 32, 5, 51);
        g.drawRect(112, 32, 5 - 1, 51 - 2);
        // Thumb offset maps the row position onto the 49-pixel track, capped at 45 so the 4-pixel
        // thumb stays inside: index 9 gives 24, index 17 gives 46, held at 45.
        g.fillRect(113, 32 + Math.min(45, ((49 * (32 * selectedIndex)) / 576)), 5 - 2, 4);
    }
}
