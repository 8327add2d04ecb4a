/*
 * JUnit tests that write a TIFF to a temporary file, run Jetraw_plugin on it in batch mode through
 * macro options, and check the image the plug-in leaves current. A valid 16-bit stack must come
 * back with identical size and pixels, and bytes that are not a TIFF must leave no image.
 */
import static org.junit.Assert.*;

import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.WindowManager;
import ij.io.FileSaver;
import ij.macro.Interpreter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class Jetraw_pluginTest
{
	// Runs the plug-in as a macro would, with the file given by the "open" option.
	private ImagePlus runOn(File file) {
		// ImageJ's Macro.getOptions returns options only on threads whose name starts with
		// "Run$_", so the name must be set before the plug-in runs.
		Thread.currentThread().setName("Run$_test");
		Macro.setOptions("open=[" + file.getAbsolutePath() + "]");
		Interpreter.batchMode = true;
		WindowManager.setTempCurrentImage(null);
		new Jetraw_plugin().run("");
		return WindowManager.getCurrentImage();
	}

	@Test
	public void decodesEveryPageOfA16BitStack() throws Exception {
		ImageStack stack = ImageStack.create(5, 4, 3, 16);
		// Pixel i lands on slice i/20+1 at offset i%20; i=45 gives slice 3, offset 5, value 45000,
		// stored as short -20536, so values above 32767 are covered.
		for (int i = 0; i < 60; ++i)
			((short[])stack.getPixels(i / 20 + 1))[i % 20] = (short)(i * 1000);
		File file = File.createTempFile("stack", ".tif");
		assertTrue(new FileSaver(new ImagePlus("stack", stack)).saveAsTiffStack(file.getPath()));

		ImagePlus decoded = runOn(file);
		assertEquals("Jetraw decoded image", decoded.getTitle());
		assertEquals(5, decoded.getWidth());
		assertEquals(4, decoded.getHeight());
		assertEquals(3, decoded.getStackSize());
		for (int i = 0; i < 60; ++i)
			assertEquals((short)(i * 1000), ((short[])decoded.getStack().getPixels(i / 20 + 1))[i % 20]);
	}

	@Test
	public void showsNothingForAFileThatIsNotATiff() throws Exception {
		File file = File.createTempFile("text", ".tif");
		Files.write(file.toPath(), "not a tiff".getBytes());
		assertNull(runOn(file));
	}
}
