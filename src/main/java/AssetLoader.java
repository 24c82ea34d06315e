import javax.microedition.lcdui.Image;

/** Общий набор спрайтов: 43 кадра, их области в sprites.bin */
public class AssetLoader {
	static Image spriteImage;
	static byte[] spriteData;

	static void load() {
		// Loaded only on the first call; later calls reuse the same image and frame table.
		if (spriteImage == null) {
			spriteData = GameBase.loadResource("/sprites.bin");
			spriteImage = GameBase.loadImage("/sprites.png");
		}
	}
}
