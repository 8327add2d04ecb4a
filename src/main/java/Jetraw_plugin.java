import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class Jetraw_plugin extends ImagePlus implements PlugIn
{
   /**
     * Copies the given native library from the class resources to a temporary file and loads it
     * @param pathInJar unused
     * @param filename Resource name of the library to load, like "libwhatever.dll"
     */
    private void loadLib(String pathInJar, String filename) {
        InputStream in = Jetraw_plugin.class.getResourceAsStream(filename);
        byte[] buffer = new byte[1024];
        int read = -1;
        try {
            File temp = File.createTempFile(filename, "");
            temp.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(temp);
            try {
                while((read = in.read(buffer)) != -1) {
                    fos.write(buffer, 0, read);
                }
            } finally {
                fos.close();
                in.close();
            }
            System.load(temp.getAbsolutePath());
        }
        catch (Exception e) {
            throw new UnsatisfiedLinkError("cannot load " + filename + ": " + e);
        }
    }

	// sub native
	public native long openTiff(String file);
	public native int  readPage(short[] buffer, int page, long tiffHandle);
	public native int  closeTiff(long tiffHandle);


	// info
	public native int  width(long tiffHandle);
	public native int  height(long tiffHandle);
	public native int  numPages(long tiffHandle);


	class dp_tiff{

	}

	class ProgressThread implements Runnable {
	    Thread thread;

	    private volatile boolean running = true;

	    // constructor
	    ProgressThread() {
	        // create a new thread
	        thread = new Thread(this, "");
	        // start the thread running
	        thread.start();
	    }

	    // entry point for the thread
	    public void run() {
	        // try the following
	        try {
	            do {
	                // sleep for 50 ms between checks
	                Thread.sleep(50);
	            } while(running);
	        }
	        catch (Exception exc) { // catch any exceptions
	            System.out.println("Caught:" + exc);
	        }
	    }

	    public void updateProgress(int step, int maximum_step) {
	    	IJ.showProgress(step, maximum_step);
	    }

	    public void stop() {
	    	IJ.showProgress(1.0);
	        // The flag is volatile so the sleeping thread sees it and exits within about 50 ms.
	        this.running = false;
	    }
	}

	private ImageStack decodeFile(String filePathStr) {

		long tiffHandle = 0;
		ProgressThread progress = null;
	    try {
			// The library is copied and loaded again on every decode; a failure to load is caught
			// below.
			loadLib("","jetraw_fiji_plugin.dll");

			tiffHandle = openTiff(filePathStr);

			// A zero handle means the file could not be opened; the exception is caught below, so
			// the method returns null.
			if (tiffHandle == 0) {
				throw new Exception("error opening tiff file : " + filePathStr) ;
			}

			int width = width(tiffHandle);
			int height = height(tiffHandle);
			int num_pages = numPages(tiffHandle);

			// A bit depth of 16 makes each page a short[] of width*height values, which the cast
			// below relies on.
			ImageStack stack_of_pages = ImageStack.create(width, height, num_pages, 16);
			progress = new ProgressThread();

			// read pages into stack
			Object[] page_buffers = stack_of_pages.getImageArray();
			for (int page = 0; page < num_pages; ++page) {
				// The native call writes straight into the stack's own pixel arrays, so no copy is
				// needed.
				readPage((short[])page_buffers[page], page, tiffHandle);
				// The index is 0-based: the bar shows (page+1)/num_pages, the pages read so far.
				progress.updateProgress(page, num_pages);
			}

			return stack_of_pages;

	    } catch (Exception | UnsatisfiedLinkError exception) {
	        IJ.log( "[ERROR] Caught exception while decoding image: " + exception );
	    } finally {
			// The bar is stopped and the file closed on failure too.
			if (progress != null) progress.stop();
			if (tiffHandle != 0) closeTiff(tiffHandle);  // close tiff file
	    }
	    return null;
	}

    private String directory, fileName;

    public void run(String arg) {
        OpenDialog od = new OpenDialog("Open Jetraw Image...", arg);
        directory = od.getDirectory();
        fileName = od.getFileName();
        // A null name means the dialog was cancelled.
        if(fileName== null) {
            return;
        }
        ImageStack decodedImage = decodeFile(directory + fileName);
        if (decodedImage == null) {
            return;
        }
        ImagePlus outputImp = new ImagePlus("Jetraw decoded image", decodedImage);
        outputImp.show();
    }
}
