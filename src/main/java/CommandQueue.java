/*
 * Runs a polling thread that passes queued track indexes to the canvas's playSound and keeps the
 * head entry until that call returns true. enqueue and run share the Vector and both lock on it.
 * stop ends the loop, and run then clears the queue and drops both references.
 */
import java.util.Vector;

/*
 * Background thread that hands queued track indexes to the canvas for playback,
 * retrying a track until the canvas accepts it.
 */
public final class CommandQueue implements Runnable {
	private volatile boolean running = false;

	private Vector queue = new Vector(5);

	private GameCanvas canvas;

	public CommandQueue(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public final void enqueue(int trackIndex) {
		synchronized (this.queue) {
			// Requests beyond two pending entries are dropped, so at most two tracks ever wait.
			if (this.queue.size() < 2) {
				this.queue.addElement(new Integer(trackIndex));
			}

		}
	}

	public final void start() {
		if (!this.running) {
			this.running = true;
			(new Thread(this)).start();
		}
	}

	public final void stop() {
		this.running = false;
	}

	public final void run() {
		int counter = 0;
		boolean failedToPlay = false;

		while (this.running) {
			failedToPlay = false;
			synchronized (this.queue) {
				if (this.queue.size() == 0) {
					Thread.yield();
				}
				else {
					try {
						int trackIndex = (Integer)this.queue.firstElement();
						// Indexes of 12 or more are removed without playing. If playSound throws
						// IllegalStateException, playedNow stays true and the entry is removed.
						if (trackIndex < 12) {
							boolean playedNow = true;

							try {
								playedNow = this.canvas.playSound(trackIndex);
							}
							catch (IllegalStateException e) {
							}

							if (playedNow) {
								this.queue.removeElementAt(0);
							}
							else {
								failedToPlay = true;
							}
						}
						else {
							this.queue.removeElementAt(0);
						}
					}
					catch (Exception e) {
					}
				}
			}

			if (failedToPlay) {
				try {
					Thread.sleep(40L);
				}
				catch (Exception e) { }
			}

			try {
				Thread.sleep(50L);
			}
			catch (Exception e) { }

			Thread.yield();
		}

		this.queue.removeAllElements();
		this.queue = null;
		this.canvas = null;
	}
}
