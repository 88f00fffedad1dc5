/*
 * Tracks and draws the battle cursor, either at a map position or following a unit. updatePosition
 * must run before paint. When targetCell is set, it copies the unit's position plus offset into
 * coords, then converts coords through GameClient.worldMap into cellOffset, the screen
 * anchor that paint draws from.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BattleCursor {

	public int[] coords = new int[2];
	public int[] cellOffset = new int[2];

	public int state;

	public boolean frozen = false;
	public boolean free;

	public boolean visible = true;
	public int targetCell;
	public static final int[][] cellOffsets = new int[][] { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } };
	/**
	 * Per-frame image shifts used while a unit is targeted, indexed by the same frame as
	 * cursorImages; frame 0 draws 2 left and 20 up.
	 */
	public static final int[][] targetOffsets = new int[][] { { -2, -20 }, { -4, -20 }, { 0, -20 }, { 0, 0 }, { -6, -20 }, { 0, 0 }, { -1, -1 }, { -1, -1 }, { 0, 0 } };

	public BattleCursor() {
		// -1 means no target, so the cursor stays at coords.
		this.targetCell = -1;
		this.state = 0;
		this.free = false;
	}

	public final void updatePosition() {
		Creature unit;
		if(this.targetCell > -1 && (unit = Balance.getUnit(this.targetCell)) != null) {
			this.coords[0] = unit.posX + unit.offsetX;
			this.coords[1] = unit.posY + unit.offsetY;
		}

		GameClient.worldMap.clipToRect(GameClient.viewport, this.coords[0], this.coords[1], 0, 0, this.cellOffset);
	}

	public final void paint(Graphics graphics) {
		int frameIndex = this.state;
		// A frozen cursor always draws frame 0, but frame itself is kept for when it unfreezes.
		if(this.frozen) {
			frameIndex = 0;
		}

		if(this.targetCell > -1) {
			Creature unit;
			if((unit = Balance.getUnit(this.targetCell)) != null) {
				graphics.drawImage(Resources.cursorImages[frameIndex], this.cellOffset[0] + targetOffsets[frameIndex][0] + unit.offsetX, this.cellOffset[1] + targetOffsets[frameIndex][1] + unit.offsetY, 0);
			}

		} else {
			graphics.drawImage(Resources.cursorImages[frameIndex], this.cellOffset[0] + cellOffsets[frameIndex][0], this.cellOffset[1] + cellOffsets[frameIndex][1], 0);
		}
	}

}
