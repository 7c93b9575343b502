package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

/** The open wizard's progress bars: a lookup that runs out of time shows its timeout note once. */
class ProgressBarTest {

	@Test
	void expiredBarResetsOnce() throws Exception {
		int[] notes = new int[1];
		ProgressBar bar = new ProgressBar() {
			public void reset() {
				notes[0]++; // the wizard shows its modal "Timeout!" note here
			}
		};
		bar.setBounds(0, 0, 200, 20);
		bar.start(1);
		Thread.sleep(20);
		BufferedImage image = new BufferedImage(200, 20, BufferedImage.TYPE_INT_RGB);
		bar.paint(image.getGraphics());
		bar.paint(image.getGraphics());
		assertEquals(1, notes[0]);
	}
}
