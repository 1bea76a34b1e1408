/*
 * Shows a live animated map of a publish/subscribe broker network. A polling thread fetches a
 * topology and message-path snapshot every 30 seconds and sets stateChanged. The next paint,
 * triggered every 50 ms by run, rebuilds everything under lock: broker icons on a circle, each
 * message's broker list split into root-to-leaf branches, and those branches turned into pixel
 * paths. A third thread, also under lock, steps each branch's message icon 3 pixels per 35 ms
 * tick, holding the branches of one message at their origin until all have returned. Neighbour
 * lines are drawn into an off-screen image that serves as the panel background.
 */
package pubsub.ext;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JPanel;

import pubsub.BrokerRef;

public class ViewApplet extends JApplet implements Runnable {

	/**
	 * Set once from NetQuery when init builds the polling thread object; paint reads it to decide
	 * on the disconnected notice.
	 */
	private boolean serverConnected = false;

	/**
	 * Tree of the brokers a message visited, rooted at its first broker; every node carries the
	 * message id so dfs can name the branches it extracts.
	 */
	class PathTreeNode {
		private String rawMsgID;
		private InetSocketAddress data;
		private Vector<PathTreeNode> children;
		
		public PathTreeNode(String rawMsgID, InetSocketAddress data){
			this.rawMsgID = rawMsgID;
			this.data = data;
			children = new Vector<PathTreeNode>();
		}
		
		public InetSocketAddress getData() {
			return data;
		}

		public Vector<PathTreeNode> getChildren() {
			return children;
		}

		/**
		 * Attaches the child here if the two brokers are neighbours, otherwise offers it to every
		 * existing child recursively. A node that matches in no subtree is dropped, and one that
		 * matches under several branches is added under each. Needs brokers to be loaded, because
		 * areNbs looks up this node's address there.
		 */
		public void addChild(PathTreeNode child) {
			if (!areNbs(data, child.getData())) {
				for (int i = 0; i < children.size(); i++)
					children.get(i).addChild(child);
			} else {
				children.add(child);
			}
		}
		
		/**
		 * Destructively splits the tree into root-to-leaf paths keyed rawMsgID_0, rawMsgID_1 and
		 * so on. Each pass follows first children down to a leaf and remembers the deepest node
		 * with more than one child as fork. Example: if A has children B and C, and B has child D,
		 * the result is A_0 = A,B,D then A_1 = A,C. A root without children yields an empty map,
		 * so every path has at least two brokers.
		 */
		public Map<String, ConcurrentLinkedQueue<InetSocketAddress>> dfs() {
			Map<String, ConcurrentLinkedQueue<InetSocketAddress>> result = 
				new HashMap<String, ConcurrentLinkedQueue<InetSocketAddress>>();
			int vNum = 0;
			while(children.size() > 0) {
				ConcurrentLinkedQueue<InetSocketAddress> path = new 
					ConcurrentLinkedQueue<InetSocketAddress>();
				PathTreeNode current=this, next=current.getChildren().get(0), fork=this;
				while(current.getChildren().size()>0) {
					path.add(current.getData());
					if(current.getChildren().size() > 1) fork = current;
					if(next.getChildren().size() > 0) {
						current=next;
						next=next.getChildren().get(0);
					} else {
						path.add(next.getData());
						// Below fork the path is a single chain, so cutting fork's first child
						// removes exactly the brokers just emitted; when nothing branches, fork
						// stays at the root and the outer loop ends once the root is emptied.
						fork.getChildren().remove(0);
						break;
					}
				}
				result.put(rawMsgID+"_"+vNum++, path);	
			}
			return result;
		}
	}
	
	private int interval = 30000;
	/**
	 * Set by the polling thread and cleared in paint; tells paint to rebuild everything from
	 * response.
	 */
	private boolean stateChanged = false;
	final int width = 700;
	final int height = 500;
	Map response = null;
	Map<InetSocketAddress, JLabel> labels = new HashMap<InetSocketAddress, JLabel>();
	/**
	 * Broker address to its neighbour array, read as BrokerRef[] by areNbs and drawLines.
	 */
	Map<InetSocketAddress, Object[]> brokers = null;
	Map<String, ConcurrentLinkedQueue<InetSocketAddress>> msgPaths = null;
	/**
	 * One row per branch: broker centre coordinates as x,y pairs in path order.
	 */
	int[][] pathsMatrix = null;
	/**
	 * Per row, index of the x of the broker the icon last left; the target is the following pair.
	 */
	int[] pathPos = null;
	int speed = 3;
	JLabel[] msgLabels = new JLabel[0];
	/**
	 * Per row, the message id, which is the branch key up to its first underscore.
	 */
	String[] seeds;
	boolean[] wait;
	/**
	 * Per message id, the branches not yet back at their origin in this round; counter holds the
	 * full branch count that complete is refilled from.
	 */
	Map<String, Integer> complete = new HashMap<String, Integer>();
	Map<String, Integer> counter = new HashMap<String, Integer>();
	int imgSize = 24;
	int timeslice = 0;

	MyLayeredPanel lp = new MyLayeredPanel();

	// the lock for synchronization between MsgMovingThread and updateNetwork
	Object lock = new Object();

	/**
	 * Null layout so broker and message labels are placed by setBounds; the line image set by
	 * refresh is painted first, beneath the child labels.
	 */
	class MyLayeredPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		private Image img = null;

		public MyLayeredPanel() {
			setLayout(null);
			setBounds(0, 0, width, height);
		}

		public void setImage(Image img) {
			this.img = img;
			repaint();
		}

		public void paintComponent(Graphics g) {
			super.paintComponent(g);

			if (img != null) {
				g.drawImage(img, 0, 0, null);
			}
		}
	}

	/**
	 * The PollingThread is constructed here, so serverConnected is set before any thread starts.
	 */
	public void init() {
		new Thread(new PollingThread()).start();
		new Thread(this).start();
		new Thread(new MsgMovingThread()).start();

		setLayout(null);
		setSize(width, height);

		add(lp);
		setVisible(true);
	}

	/**
	 * Each repaint lets paint apply a pending snapshot and redraw the line image.
	 */
	public void run() {
		while(true) {
			repaint();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	class PollingThread implements Runnable {
		// sending polling message to server
		private NetQuery nq = new NetQuery();

		public PollingThread() {
			serverConnected = nq.isConnected();
		}

		public void run() {
			while (true) {
				// query the network topology and message paths
				System.out.println("querying...");
				// The new snapshot takes effect only at the next paint, which rebuilds everything
				// from it.
				response = nq.queryResult();
				stateChanged = true;
				System.out.println("got query response:" + response);
				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	class MsgMovingThread implements Runnable {
		public void run() {
			int unit;
			float slope, angle;
			while (true) {
				try {
					Thread.sleep(35);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (response == null) {
					continue;
				}
				// lock on the response data
				synchronized (lock) {
					// Several rows share a seed when a message forked.
					for (int i = 0; i < msgLabels.length; i++) {
						// release the message once its complete counter
						// has been reset or is exhausted
						if ((complete.get(seeds[i]) == 0)
								|| (complete.get(seeds[i]) == counter
										.get(seeds[i]))) {
							wait[i] = false;
						}
						// if the message is waiting, skip it
						if (wait[i]) {
							continue;
						}
						// arrived at the next broker: advance to the next segment
						if ((Math.abs(pathsMatrix[i][pathPos[i] + 2]
								- msgLabels[i].getX() - imgSize / 2) <= speed)
								&& (Math.abs(pathsMatrix[i][pathPos[i] + 3]
										- msgLabels[i].getY() - imgSize / 2) <= speed)) {
							// Wraps so that reaching the last broker resets pathPos to 0 and snaps
							// the icon back to the origin: with three brokers the row has 6
							// entries and pathPos goes 0, 2, then (2+2)%4 = 0.
							pathPos[i] = (pathPos[i] + 2)
									% (pathsMatrix[i].length - 2);
							msgLabels[i].setBounds(pathsMatrix[i][pathPos[i]]
									- imgSize / 2,
									pathsMatrix[i][pathPos[i] + 1] - imgSize
											/ 2, imgSize, imgSize);
							// if the current broker is the one sending this
							// msg,
							// decrease the complete counter
							if (pathPos[i] == 0) {
								// The branch then waits; once every branch of the message has
								// returned, complete reaches 0. The loop below refills it from
								// counter, and on the next tick complete equals counter, so all
								// branches restart together.
								complete.put(seeds[i],
										complete.get(seeds[i]) - 1);
								wait[i] = true;
							}
						} else {
							// Target directly above or below the segment start, where the slope
							// would divide by zero, so the icon moves straight along y.
							if (pathsMatrix[i][pathPos[i] + 2] == pathsMatrix[i][pathPos[i]]) {
								unit = pathsMatrix[i][pathPos[i] + 1]
										< pathsMatrix[i][pathPos[i] + 3] ? speed
										: -speed;
								msgLabels[i].setBounds(msgLabels[i].getX(),
										msgLabels[i].getY() + unit, imgSize,
										imgSize);
							} else {
								// Measured from the icon's current centre, so after each rounded
								// step the direction is re-aimed at the target.
								slope = (float) (pathsMatrix[i][pathPos[i] + 3]
										- msgLabels[i].getY() - imgSize / 2)
										/ (float) (pathsMatrix[i][pathPos[i] + 2]
												- msgLabels[i].getX() - imgSize / 2);
								angle = (float) Math.atan(slope);
								// atan only covers -π/2..π/2, so a target to the left needs π
								// added. Example: at 45 degrees each step is round(3·0.707) = 2
								// pixels on both axes.
								if (pathsMatrix[i][pathPos[i] + 2]
										< pathsMatrix[i][pathPos[i]]) {
									angle += Math.PI;
								}
								msgLabels[i].setBounds(
										msgLabels[i].getX()
												+ Math.round(speed
														* (float) Math
																.cos(angle)),
										msgLabels[i].getY()
												+ Math.round(speed
														* (float) Math
																.sin(angle)),
										imgSize, imgSize);
							}
						}
					}
					// Refill finished messages so their waiting branches can restart next tick.
					for (Map.Entry<String, Integer> en : counter.entrySet()) {
						if (complete.get(en.getKey()) == 0) {
							complete.put(en.getKey(), en.getValue());
						}
					}
				}
			}
		}
	}

	/**
	 * Runs only from paint under lock. brokers must be set before decomposePaths because areNbs
	 * reads it, and labels must be placed before constructPaths, which maps addresses to label
	 * centres.
	 */
	private void updateNetwork() {
		lp.removeAll();
		labels.clear();
		if (response == null) {
			return;
		}
		brokers = (Map<InetSocketAddress, Object[]>) response.get("network");
		msgPaths = (Map<String, ConcurrentLinkedQueue<InetSocketAddress>>) response
				.get("messages");
		// decompose paths
		msgPaths = decomposePaths(msgPaths);

		int i = 0;
		int count = brokers.size();
		for (Map.Entry<InetSocketAddress, Object[]> en : brokers.entrySet()) {
			JLabel l = new JLabel(new ImageIcon(this.getClass().getResource(
					"img/server.png")));
			// Brokers sit on a radius-200 circle around the applet centre, shifted by 24 to give
			// the 48-pixel icon's top-left corner. Broker 0 is at the top and later ones go
			// counter-clockwise; with four brokers the second gets x = 350-200-24 = 126, y =
			// 250-24 = 226.
			int x = (int) (width / 2 - 200 * Math.sin(2 * Math.PI * i / count))
					- 24;
			int y = (int) (height / 2 - 200 * Math.cos(2 * Math.PI * i / count))
					- 24;
			i++;
			l.setBounds(x, y, 48, 48);
			l.setToolTipText(getInfo(en.getKey()));
			l.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			lp.add(l);
			labels.put(en.getKey(), l);
		}

		// construct paths matrix with labels positions
		pathsMatrix = constructPaths();
	}

	/**
	 * Replaces each raw broker list with its branches. The queues in copy are the same objects as
	 * in rawPaths and are drained here. complete and counter receive each message's branch count;
	 * entries are added or overwritten, never removed.
	 */
	private Map<String, ConcurrentLinkedQueue<InetSocketAddress>> decomposePaths(
			Map<String, ConcurrentLinkedQueue<InetSocketAddress>> rawPaths) {
		Map<String, ConcurrentLinkedQueue<InetSocketAddress>> copy = 
			new HashMap<String, ConcurrentLinkedQueue<InetSocketAddress>>();
		copy.putAll(rawPaths);
		
		for (Map.Entry<String, ConcurrentLinkedQueue<InetSocketAddress>> en : rawPaths.entrySet()) {
			// construct the tree from the chaos
			String rawMsgID=en.getKey();
			ConcurrentLinkedQueue<InetSocketAddress> curPath = copy.get(rawMsgID);
			// The first broker in the list becomes the root; an empty list makes remove throw.
			PathTreeNode root = new PathTreeNode(rawMsgID, curPath.remove());
			while(!curPath.isEmpty())
				root.addChild(new PathTreeNode(rawMsgID, curPath.remove()));
			
			// do the depth first search and collect the paths
			Map<String, ConcurrentLinkedQueue<InetSocketAddress>> addition = root.dfs();
			
			// delete the raw path, add subpaths decomposed
			copy.remove(rawMsgID);
			copy.putAll(addition);
			complete.put(rawMsgID, addition.size());
		}

		counter.putAll(complete);
		return copy;
	}

	// This method returns true if b1 and b2 are neighbors; returns false
	// otherwise
	private boolean areNbs(InetSocketAddress b1, InetSocketAddress b2) {
		// b1 must be a key in brokers.
		BrokerRef[] nbSet = (BrokerRef[]) brokers.get(b1);
		for (int i = 0; i < nbSet.length; i++) {
			if (nbSet[i].getAddress().equals(b2)) {
				return true;
			}
		}
		return false;
	}

	// construct path coordinates matrix
	// The result is fetched by processing the raw path got from network
	private int[][] constructPaths() {
		// path matrix
		int[][] paths = new int[msgPaths.size()][];
		// construct the paths matrix from the original paths,
		// where the direction of paths have already been corrected
		seeds = new String[msgPaths.size()];
		wait = new boolean[msgPaths.size()];
		// row counter for the paths matrix
		int row = 0;
		for (Map.Entry<String, ConcurrentLinkedQueue<InetSocketAddress>> en : msgPaths
				.entrySet()) {
			// All branches of one message share a seed, so they share a colour and a completion
			// count.
			seeds[row] = en.getKey().substring(0, en.getKey().indexOf('_'));
			wait[row] = false;
			ConcurrentLinkedQueue<InetSocketAddress> curPath = en.getValue();
			paths[row] = new int[curPath.size() * 2];
			// column iterator
			int col = 0;
			// Each broker contributes its label centre, the label position plus half the 48-pixel
			// icon; the queue is emptied in the process.
			while (!curPath.isEmpty()) {
				JLabel curLabel = labels.get(curPath.remove());
				paths[row][col++] = curLabel.getX() + 24;
				paths[row][col++] = curLabel.getY() + 24;
			}
			row++;
		}

		// initialize messages labels according to the paths matrix
		msgLabels = new JLabel[row];
		pathPos = new int[row];
		for (int i = 0; i < msgLabels.length; i++) {
			msgLabels[i] = new JLabel();
			msgLabels[i].setBounds(paths[i][0] - imgSize / 2, paths[i][1]
					- imgSize / 2, imgSize, imgSize);
			msgLabels[i].setIcon(new ImageIcon(this.getClass().getResource(
					"img/data.png")));
			// The negative gap pulls the dot text back over the icon.
			msgLabels[i].setIconTextGap(-22);
			msgLabels[i].setText("<html><font size=\"5\">\u25CF</font></html>");
			// Seeding Random with the id's hash gives every branch of a message, on every rebuild,
			// the same colour.
			Random rdm = new Random(seeds[i].hashCode());
			msgLabels[i].setForeground(new Color(rdm.nextInt(256), rdm
					.nextInt(256), rdm.nextInt(256)));
			lp.add(msgLabels[i]);
		}
		return paths;
	}

	// update the image according to the new state
	public void paint(Graphics g) {
		if (stateChanged) {
			// lock and update states before paint
			synchronized (lock) {
				updateNetwork();
				stateChanged = false;
			}
			// display some notification when appropriate
			super.paint(g);
			// Notices are added to the panel and paint returns before refresh, so no lines are
			// drawn in these cases.
			if (!serverConnected) {
				JLabel tl = new JLabel(
						"Disconnected from the network, please retry later");
				tl.setBounds(30, 30, 400, 30);
				lp.add(tl);
				lp.repaint();
				return;
			}
			if (labels.isEmpty()) {
				JLabel tl = new JLabel("No broker in the network now");
				tl.setBounds(30, 30, 400, 30);
				lp.add(tl);
				lp.repaint();
				return;
			}
		}
		if (response == null) {
			return;
		}
		// refresh the topology map
		refresh(g);
	}

	// refresh the topology map's appearance
	private void refresh(Graphics g) {
		// A fresh off-screen image is built on every call, about every 50 ms, and becomes the
		// panel background.
		Image img = createImage(width, height);
		Graphics ig = img.getGraphics();
		drawLines(ig);
		ig.dispose();
		lp.setImage(img);
	}

	// draw the lines between nodes
	private void drawLines(Graphics g) {
		Graphics2D gd = (Graphics2D) g;
		BrokerRef[] nbs = null;
		Set<InetSocketAddress> scanned = new HashSet<InetSocketAddress>();
		double angle;
		int x1, x2, y1, y2;

		for (Map.Entry<InetSocketAddress, JLabel> en : labels.entrySet()) {
			// Broker icons are also drawn into the image, at the same spots as their labels.
			gd.drawImage(new ImageIcon(this.getClass().getResource(
					"img/server.png")).getImage(), en.getValue().getX(), en
					.getValue().getY(), 48, 48, null);
			nbs = (BrokerRef[]) brokers.get(en.getKey());
			for (int i = 0; i < nbs.length; i++) {
				// lines to already scanned brokers have been drawn; a neighbour that has not reported has no label
				if (scanned.contains(nbs[i].getAddress()) || !labels.containsKey(nbs[i].getAddress())) {
					continue;
				}
				x1 = en.getValue().getX() + 24;
				y1 = en.getValue().getY() + 24;
				x2 = labels.get(nbs[i].getAddress()).getX() + 24;
				y2 = labels.get(nbs[i].getAddress()).getY() + 24;
				// Direction from broker to neighbour: vertical pairs use ±π/2 since the slope is
				// undefined, and a neighbour to the left adds π. Example: (100,100) to (50,150)
				// gives atan(-1) + π = 3π/4.
				if (x1 == x2) {
					angle = y1 < y2 ? Math.PI / 2 : -Math.PI / 2;
				} else if (x1 > x2) {
					angle = Math.PI + Math.atan((double) (y2 - y1) / (x2 - x1));
				} else {
					angle = Math.atan((double) (y2 - y1) / (x2 - x1));
				}
				// Rotating about the start point lets line.png be drawn horizontally, stretched to
				// the distance and 2 pixels thick; the rotation is then undone.
				gd.rotate(angle, x1, y1);
				gd.drawImage(new ImageIcon(this.getClass().getResource(
						"img/line.png")).getImage(), x1, y1, (int) Math
						.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1)),
						2, null);
				gd.rotate(-angle, x1, y1);
				// A broker is marked scanned only after it has drawn at least one line.
				scanned.add(en.getKey());
			}
		}

	}

	private String getInfo(InetSocketAddress b) {
		// Tooltip for a broker icon: host name, IP address and port, as HTML.
		return "<html><b>Broker Information:</b><br>Host Name:"
				+ b.getHostName() + "<br>" + "Address:"
				+ b.getAddress().getHostAddress() + ":" + b.getPort() + "<br>"
				+ "</html>";
	}
}
