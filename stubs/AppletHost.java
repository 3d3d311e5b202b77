/*
 * Stand-in for the applet host (a browser's applet plug-in or an applet viewer), which no registry
 * serves for Java 17. It does the host's part and no more: it is Billi's AppletStub and AppletContext,
 * puts Billi in a Frame, calls init() and start(), and calls stop() and destroy() when the window is
 * closed. There is no browser here, so showDocument prints a line instead of opening a page.
 *
 * Start: java -cp target/classes stubs/AppletHost.java [codebase folder, default target/classes]
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext
{
	final Frame frame = new Frame("Billi");
	final Billi applet = new Billi();
	final URL codebase;

	AppletHost(File folder) throws MalformedURLException
	{
		codebase = folder.getAbsoluteFile().toURI().toURL();
	}
	public static void main(String[] args) throws Exception
	{
		start(new File(args.length > 0 ? args[0] : "target/classes"));
	}
	/** Opens the window on the codebase folder and starts the applet in it. */
	public static AppletHost start(File folder) throws MalformedURLException
	{
		AppletHost host = new AppletHost(folder);
		host.applet.setStub(host);
		// Billi.applet_size; the source launcher loads this class apart from Billi, so it can't be read here
		host.applet.setPreferredSize(new Dimension(350,500));
		host.frame.add(host.applet);
		host.frame.setResizable(false);
		host.frame.pack();
		host.frame.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e)
			{
				// Between two frames: they are synchronized on Billi, and a Thread.stop() inside one can
				// leave AWT's lock held by the stopped thread.
				synchronized(host.applet){
					host.applet.stop();
				}
				host.applet.destroy();
				host.frame.dispose();
			}
		});
		host.frame.setVisible(true);
		host.applet.init();
		host.applet.start();
		return host;
	}

	/* AppletStub */
	public boolean isActive() { return frame.isDisplayable(); }
	public URL getDocumentBase() { return codebase; }
	public URL getCodeBase() { return codebase; }
	public String getParameter(String name) { return null; }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) {}

	/* AppletContext */
	public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
	public void showDocument(URL url) {}
	public void showDocument(URL url, String target) { System.out.println("showDocument " + url + " " + target); }
	public void showStatus(String status) {}
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
