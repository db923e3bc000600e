/*
 * A three-button confirm dialog layer that owns its selection and paints itself. handleInput maps
 * one key mask to moving the selection up, another to moving it down, a third to firing the
 * navigator's system event with argument 0, and a fourth to acting on the selected button.
 * paintIdle loads the nine-patch and sprites and then calls setState(1); paintActive draws the
 * buttons and text. layoutButtons must run before paintActive, because it creates the button
 * position arrays. The navigator, origin, mode and text are static, so every instance shares them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ConfirmDialogScreen extends GameLayer {
	public static byte mode;
	/**
	 * Static, so each constructor call replaces it for all instances.
	 */
	private static GamePanel navigator;
	public static String dialogText;
	private NinePatch background;
	/**
	 * Set by layoutButtons and used by paintActive as the base for the background, prompt and
	 * label positions.
	 */
	public static short originX;
	public static short originY;
	/**
	 * Absolute screen positions of the three buttons, filled by layoutButtons; null until it runs.
	 */
	private short[] buttonXs;
	private short[] buttonYs;
	private static short dialogWidth;
	private static short dialogHeight;
	/**
	 * Kept within 0..2 by handleInput, and used directly as an index into the button arrays.
	 */
	public byte selectedIndex;
	
	public ConfirmDialogScreen(final int width, final int height, final GamePanel navigator) {
		super(width, height);
		this.selectedIndex = 0;
		ConfirmDialogScreen.navigator = navigator;
		// clearBackground also returns the layer to state 0, while paintIdle moves it to state 1.
		this.setState(0);
	}
	
	public void update() {
		// Only mode 0 reads input; any other mode makes update do nothing.
		switch (ConfirmDialogScreen.mode) {
			case 0: {
				this.handleInput();
				break;
			}
		}
	}
	
	public void handleInput() {
		// The else-if chain handles at most one key per update, in this priority order.
		if (KeyState.consume(65664)) {
			// Clamped at 2 with no wrap-around, so repeated presses stay on the last button.
			if (this.selectedIndex < 2) {
				++this.selectedIndex;
			}
		}
		else if (KeyState.consume(32800)) {
			if (this.selectedIndex > 0) {
				--this.selectedIndex;
			}
		}
		else if (KeyState.consume(524288)) {
			// This fires the same event as confirming button 0, whatever is selected.
			ConfirmDialogScreen.navigator.handleEvent(ConfirmDialogScreen.navigator.systemEventId, 0, 0, "");
		}
		else if (KeyState.consume(262144)) {
			// Confirming button 1 does nothing; that page only shows dialogText.
			switch (this.selectedIndex) {
				case 0: {
					ConfirmDialogScreen.navigator.handleEvent(ConfirmDialogScreen.navigator.systemEventId, 0, 0, "");
					break;
				}
				case 2: {
					// The awaited-key list is emptied and dropped before the event with argument 1
					// is sent.
					if (GameScene.awaitedKeys != null) {
						GameScene.awaitedKeys.removeAllElements();
						GameScene.awaitedKeys = null;
					}
					ConfirmDialogScreen.navigator.handleEvent(ConfirmDialogScreen.navigator.systemEventId, 1, 0, "");
					break;
				}
			}
		}
	}
	
	public void updateActive() {
	}
	
	public void paintIdle(final Graphics graphics) {
		if (this.background == null) {
			this.background = new NinePatch();
			this.background.load("/ui/k3.ini");
		}
		// Sprites load on every paintIdle, but the nine-patch loads only while it is null.
		Painter.loadSprite(151);
		Painter.loadSprite(186);
		Painter.loadSprite(187);
		this.setState(1);
	}
	
	public void paintActive(final Graphics graphics) {
		switch (ConfirmDialogScreen.mode) {
			case 0: {
				MenuScreen2.paintBackground(graphics);
				this.background.draw(ConfirmDialogScreen.originX + 10, ConfirmDialogScreen.originY + 30, 157, 162);
				// Draws the two unselected buttons. With selection 0, indices 3 - i reverse the
				// order: i = 1 draws button 2 and i = 2 draws button 1.
				for (int i = 0; i < 3; ++i) {
					if (this.selectedIndex != i) {
						if (this.selectedIndex == 0) {
							Painter.drawIcon(187, this.buttonXs[3 - i], this.buttonYs[3 - i], 20);
							Painter.drawImageRegion(151, this.buttonXs[3 - i] + 11, this.buttonYs[3 - i] + 4, 0, 13 * (3 - i), 25, 13, 20);
						}
						else {
							Painter.drawIcon(187, this.buttonXs[i], this.buttonYs[i], 20);
							Painter.drawImageRegion(151, this.buttonXs[i] + 11, this.buttonYs[i] + 4, 0, 13 * i, 25, 13, 20);
						}
					}
				}
				// The selected button is drawn last, with sprite 186 and 2 pixels higher, so it
				// sits on top.
				Painter.drawIcon(186, this.buttonXs[this.selectedIndex], this.buttonYs[this.selectedIndex] - 2, 20);
				// Each label is a 25 by 13 strip of sprite 151 at row offset 13 * index, for
				// example y = 26 for button 2.
				Painter.drawImageRegion(151, this.buttonXs[this.selectedIndex] + 11, this.buttonYs[this.selectedIndex] + 4, 0, 13 * this.selectedIndex, 25, 13, 20);
				// Selections 0 and 2 show a prompt with confirm and cancel labels; selection 1
				// wraps dialogText inside the panel.
				switch (this.selectedIndex) {
					case 0:
					case 2: {
						if (this.selectedIndex == 0) {
							Painter.drawText("继续游戏?", GamePanel.screenWidth / 2, ConfirmDialogScreen.originY + 95, 17, 16777215, 2000);
						}
						else {
							Painter.drawText("返回主菜单?", GamePanel.screenWidth / 2, ConfirmDialogScreen.originY + 95, 17, 16777215, 2000);
						}
						Painter.drawText("确定", ConfirmDialogScreen.originX + 18, ConfirmDialogScreen.originY + 190, 36, 16777215, 2000);
						Painter.drawText("取消", ConfirmDialogScreen.originX + 160, ConfirmDialogScreen.originY + 190, 40, 16777215, 2000);
						break;
					}
					case 1: {
						TextUtil.drawWrapped(ConfirmDialogScreen.dialogText, ConfirmDialogScreen.originX + 20, ConfirmDialogScreen.originY + 37, 137, 148, 20, 0);
						break;
					}
				}
				break;
			}
		}
	}
	
	public void clearBackground() {
		// With the reference dropped, the next paintIdle reloads the nine-patch.
		this.background = null;
		this.setState(0);
	}
	
	/**
	 * This centres a width by height dialog in the view. For example, a view 240 wide with width =
	 * 176 gives originX = 32.
	 */
	public void layoutButtons(final int width, final int height) {
		ConfirmDialogScreen.dialogWidth = (short)width;
		ConfirmDialogScreen.dialogHeight = (short)height;
		ConfirmDialogScreen.originX = (short)((GameLayer.viewWidth - width) / 2);
		ConfirmDialogScreen.originY = (short)((GameLayer.viewHeight - height) / 2);
		// Offsets from the origin. For example, originX = 32 gives button x positions 48, 78 and
		// 110.
		this.buttonXs = new short[] { 16, 46, 78 };
		this.buttonYs = new short[] { 14, 14, 14 };
		// button offsets are relative to the dialog origin
		for (int i = 0; i < this.buttonXs.length; ++i) {
			this.buttonXs[i] += ConfirmDialogScreen.originX;
			this.buttonYs[i] += ConfirmDialogScreen.originY;
		}
	}
}
