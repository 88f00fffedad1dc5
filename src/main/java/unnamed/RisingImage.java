package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
	Image that rises upward over a period of time
*/
public final class RisingImage {

	public Image image;
	public int x, y;
	
	// TYPES:
	// 0 = hold still for the first second, then rise
	// 1 = rise from the start
	public int mode;  
	
	// How much to move up by
	public int rise;
	
	// The duration of this effect
	public int duration;
	
	// How much time has elapsed
	public int elapsed;
	
	
	// Create a new rising image
	public RisingImage(Image i, int x, int y, int rise_amt) {
		
		mode = 1;
		
		image = i;
		this.y = x;
		this.x = y;

		rise = rise_amt;
	
		duration = Balance.floatDuration;
		elapsed = 0;
		
	}
	
	// Create a new rising image
	public RisingImage(Image i, int x, int y) {
		
		mode = 0;
		
		image = i;
		this.x = x;
		this.y = y;
		
		rise = 8;
		
		duration = 1200;
		elapsed = 0;
		
	}
	
	/*
		Update animation time
	
		@return	true when animation finishes, false otherwise
	*/
	public final boolean advance(final int time) { 

		// the current step has finished
		if (elapsed >= duration) { return true; }
		
		elapsed += time;
		
		// Clamping keeps the drawn offset from going past rise. True comes only on the call after
		// this one.
		if (elapsed > duration) { elapsed = duration; }
		
		return false;
		
	}	
	
	/*
		Draw to screen
		
		@param g	Graphics to draw images with
		@param x	X coordinate to start rising from
		@param y	Y coordinate to start rising from
	*/
	public final void draw( final Graphics g, final int x, final int y ) {
		
		switch (mode) {
			
			case 0: 
				// Mode 0 holds still for the first 1000 ms, then rises over the rest of duration,
				// so duration must exceed 1000. With the defaults, elapsed 1100 gives 8*100/200 =
				// 4 pixels up.
				g.drawImage(image, x + this.x, y + this.y - (elapsed < 1000 ? 0 : rise * (elapsed - 1000) / (duration - 1000)), Graphics.LEFT | Graphics.BOTTOM);				
				break;
			
			case 1: 
				g.drawImage(image, x + this.x, y + this.y - (rise * elapsed) / duration, 0);
				break;
				
		}
		
	}
	
}
