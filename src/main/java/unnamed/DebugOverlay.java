/*
 * Draws a debug overlay each frame: a 128-pixel-wide black strip at the top with memory use and
 * averaged frame rate, and one ending at y = 149 with the last key code, the w by h passed in, and
 * a fixed label. All counters are static, so the frame rate is meaningful only when drawOverlay
 * runs once per frame.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shows an overlay with debug info:
 * - right top: fps
 * - left top: memory peak/used/total
 * - right bottom : canvas dimension
 * - left bottom: last pressed key code
 * 
 */
public final class DebugOverlay {

	/**
	 * Created once per class load and reused for every call.
	 */
	private static Font actFrameFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static int actFrameFont_H = actFrameFont.getHeight();

	private static long total = 0;
	private static long free = 0;
	/**
	 * Highest used memory (total minus free) seen so far, in bytes; shown in kilobytes.
	 */
	private static long peak = 0;
	private static long last = 0;
	/**
	 * Sum of per-frame rates in tenths of a frame per second, cleared every 10 frames.
	 */
	private static long fpsSum = 0;
	private static long fps = 0;
	private static long fpsTenths = 0;
	private static long lastFrameTime = 0;
	private static long currentFrameTime = System.currentTimeMillis();
	private static long framesCounted = 0;
	private static StringBuffer text = new StringBuffer();

	public static void drawOverlay(Graphics g, int w, int h) {
		total = Runtime.getRuntime().totalMemory();
		free = Runtime.getRuntime().freeMemory();

		if ((total - free) > peak)
			peak = total - free;
		last = total - free;

		currentFrameTime = System.currentTimeMillis();
		// 10000 over the frame time in milliseconds gives tenths of fps: 50 ms gives 200, or 20.0
		// fps; a zero interval adds nothing but still counts as a frame.
		if (currentFrameTime - lastFrameTime > 0)
			fpsSum += 10000 / (currentFrameTime - lastFrameTime);
		lastFrameTime = currentFrameTime;
		framesCounted++;

		g.setFont(actFrameFont);
		g.setColor(0x000000);
		// The strips use a fixed 128-pixel width whatever w is.
		g.setClip(0, 0, 128, actFrameFont_H);
		g.fillRect(0, 0, 128, actFrameFont_H);
		g.setColor(0xFFFFFF);

		text.setLength(0);
		text.append(peak >> 10);
		text.append("/");
		text.append((total - free) >> 10);
		text.append("/");
		text.append(total >> 10);
		text.append("KB.");
		g.drawString(text.toString(), 0, 0, Graphics.TOP | Graphics.LEFT);
		// Every 10 frames the sum becomes an average split into whole fps and tenths: an average
		// of 187 shows as 18.7fps.
		if (framesCounted == 10) {
			fpsSum /= framesCounted;
			fps = fpsSum / 10;
			fpsTenths = fpsSum % 10;
			fpsSum = 0;
			framesCounted = 0;
		}

		text.setLength(0);
		text.append(fps);
		text.append(".");
		text.append(fpsTenths);
		text.append("fps");
		g.drawString(text.toString(), 128, 0, Graphics.TOP | Graphics.RIGHT);

		g.setColor(0x000000);
		g.setClip(0, 149 - actFrameFont_H, 128, actFrameFont_H);
		g.fillRect(0, 149 - actFrameFont_H, 128, actFrameFont_H);
		g.setColor(0xFFFFFF);

		// A key code of 0 is treated as no key and hides the line.
		if (KeyState.keyCode != 0) {
			text.setLength(0);
			text.append("keyCode: ");
			text.append(KeyState.keyCode);
			g.drawString(text.toString(), 0, 149, Graphics.BOTTOM | Graphics.LEFT);
		}

		text.setLength(0);
		text.append(w);
		text.append("x");
		text.append(h);
		text.append("px");
		g.drawString(text.toString(), 128, 149, Graphics.BOTTOM | Graphics.RIGHT);

		text.setLength(0);
		text.append("[");
		text.append("] ");
		text.append("r/f=");
		g.drawString(text.toString(), 64, 149, Graphics.BOTTOM | Graphics.HCENTER);

	}

}
