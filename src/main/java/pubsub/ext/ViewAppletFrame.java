package pubsub.ext;

import javax.swing.JFrame;

// Stands in for the host of the applet (a browser's plug-in, appletviewer): a window that holds a ViewApplet and starts it.
public class ViewAppletFrame {

	public static void main(String[] args) {
		JFrame frame = new JFrame("pubsub viewer");
		ViewApplet applet = new ViewApplet();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// The window takes the applet's size. init runs before the window is shown.
		frame.setSize(applet.width, applet.height);
		frame.add(applet);
		applet.init();
		frame.setVisible(true);
	}

}
