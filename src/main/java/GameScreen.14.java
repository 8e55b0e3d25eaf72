import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	static final int[] levelOrder = {1, 5, 3, 4, 2, 6, 7};


	static Graphics graphics = null;
	
	static boolean flagRendered = false, buttonPressed, autoShift;
	
	static int cameraTarget, cameraPos;

	static int[] pixelBuffer;
	static int[][] dustParticles = new int[5][2];
	
	static int pointerX2, pointerY2, circleSize = 5;
	static int idleColor = 16378801, activeColor = 16764416;
	
	static boolean pointerDown = false, pointerDragged = false;

	private static void drawCursor() {
		
		if (pointerX2 > 0 && pointerY2 > 60 && pointerX2 < 240 && pointerY2 < 207) {
			
			if (!pointerDown || pointerDragged) {

				if (circleSize >= 0) {
					graphics.setColor(idleColor);
					
					graphics.drawArc(pointerX2 - circleSize / 2, pointerY2 - circleSize / 2, circleSize, circleSize, 0, 360);
					graphics.drawArc(pointerX2 - (circleSize - 1) / 2, pointerY2 - (circleSize - 1) / 2, circleSize - 1, circleSize - 1, 0, 360);
					graphics.drawArc(pointerX2 - (circleSize - 2) / 2, pointerY2 - (circleSize - 2) / 2, circleSize - 2, circleSize - 2, 0, 360);
					graphics.drawArc(pointerX2 - (circleSize - 3) / 2, pointerY2 - (circleSize - 3) / 2, circleSize - 3, circleSize - 3, 0, 360);
					// The idle ring shrinks by 5 per frame and stops being drawn once the size
					// goes negative.
					circleSize -= 5;
					
				}
				
			} else {
				
				graphics.setColor(activeColor);
						
				graphics.drawArc(pointerX2 - circleSize / 2, pointerY2 - circleSize / 2, circleSize, circleSize, 0, 360);
				graphics.drawArc(pointerX2 - (circleSize - 1) / 2, pointerY2 - (circleSize - 1) / 2, circleSize - 1, circleSize - 1, 0, 360);
				graphics.drawArc(pointerX2 - (circleSize - 2) / 2, pointerY2 - (circleSize - 2) / 2, circleSize - 2, circleSize - 2, 0, 360);
				graphics.drawArc(pointerX2 - (circleSize - 3) / 2, pointerY2 - (circleSize - 3) / 2, circleSize - 3, circleSize - 3, 0, 360);
			
				// The pressed ring grows by 5 per frame up to 20.
				if (circleSize < 20) {
					circleSize += 5;
				}
				
			}
			
		}
		
		// A pointer in this strip below the play area only sets buttonPressed; nothing here clears
		// it.
		if (pointerX2 > 0 && pointerY2 > 220 && pointerX2 < 240 && pointerY2 < 230) {
			buttonPressed = true;
		}
		
	}

	private static void initRandomPoints() {
		
		for (int i = 0; i < 5; i++) {
			dustParticles[i][0] = Utils.randomInt(0, 2048);
			dustParticles[i][1] = Utils.randomInt(0, 50);
		}
	}

	// Processes the image in horizontal strips that fit into the pixel buffer
	private static void fadeToGray(Image checkbox, int brightency) {
		
		int ph = 0, ch = 0;
		
		Graphics g = checkbox.getGraphics();
		// Whole rows that fit in pixelBuffer; if the buffer is shorter than one row this is 0 and
		// the loop below never advances.
		int bufferSize = pixelBuffer.length / checkbox.getWidth();
		
		while (ph < checkbox.getHeight()) {
			
			ch += bufferSize;
			
			if (ch > checkbox.getHeight()) {
				ch = checkbox.getHeight();
			}
			
			// Each strip is (ch - ph) full rows of the image; the last strip is clamped so it
			// never reads past the bottom edge.
			shiftPixels(checkbox, pixelBuffer, 0, checkbox.getWidth(), 0, ph, checkbox.getWidth(), ch - ph);
			
			for (int i = 0; i < (ch - ph) * checkbox.getWidth(); i++) {
				
				// Averages the three channels; alpha is dropped, so the strip is written back
				// opaque.
				int gray = ((pixelBuffer[i] & 0xFF) + (pixelBuffer[i] >> 8 & 0xFF) + (pixelBuffer[i] >> 16 & 0xFF)) / 3;
				// brightency is fixed-point with 4096 as unchanged, e.g. gray 200 at 2048 gives
				// 100; values above 4096 can exceed 255 and spill into the next channel.
				int temp = gray * brightency >> 12;
				pixelBuffer[i] = temp + (temp << 8) + (temp << 16);
				
			}
			
			g.drawRGB(pixelBuffer, 0, checkbox.getWidth(), 0, ph, checkbox.getWidth(), ch - ph, false);
			ph = ch;
			
		}
		
	}

	// Channel factors are fixed-point values where 4096 means unchanged
	private static void tintImage(Image checkbox, int rR, int rG, int rB) {
		
		int ph = 0, ch = 0;
		
		Graphics g = checkbox.getGraphics();
		int bufferSize = pixelBuffer.length / checkbox.getWidth();
		
		while (ph < checkbox.getHeight()) {
			
			ch += bufferSize;
			
			if (ch > checkbox.getHeight()) {
				ch = checkbox.getHeight();
			}
			
			shiftPixels(checkbox, pixelBuffer, 0, checkbox.getWidth(), 0, ph, checkbox.getWidth(), ch - ph);
			
			int red, green, blue;
			for (int i = 0; i < (ch - ph) * checkbox.getWidth(); i++) {
				
				red = pixelBuffer[i] >> 16 & 255;
				green = pixelBuffer[i] >> 8 & 255;
				blue = pixelBuffer[i] >> 0 & 255;
				
				// A factor above 4096 can push a channel past 255 into its neighbour's bits; alpha
				// is discarded here too.
				pixelBuffer[i] = (red * rR >> 12 << 16) | (green * rG >> 12 << 8) | (blue * rB >> 12 << 0);
				
			}
			
			g.drawRGB(pixelBuffer, 0, checkbox.getWidth(), 0, ph, checkbox.getWidth(), ch - ph, false);
			ph = ch;
			
		}
		
	}

	private static int scaleValue(int j) {
		// Both branches scale j and then drop 12 fractional bits; e.g. j = 40960 gives 36*40960/10
		// >> 12 = 36, or 2237*40960/1000 >> 12 = 22.
		return (j != 0) ? (autoShift ? 36 * j / 10 >> 12 : 2237 * j / 1000 >> 12) : 0;
	}
}
