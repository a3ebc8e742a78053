import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LandscapeTest {

	/** A canvas that is not 240 wide shows the portrait message and stands still. */
	@Test
	public void wideCanvasAsksForPortraitAndDoesNotUpdate() {
		ArcherCanvas canvas = Game.launchCanvas("320", "240");
		Game.key(canvas, Game.FIRE);
		Game.frames(10);
		assertEquals(0, canvas.frameCount);
		assertEquals(0, canvas.menuScreen.state);
		assertEquals(0xFFFFFF, Game.pixel(canvas, 5, 5));
	}

}
