/*
 * When run, shows the captured path as a message through the owner class's static showMessage
 * helper.
 */
package app.content;

public final class FileLoadTask implements Runnable {
	public final CDisplayApp owner;
	public final String path;
	
	public FileLoadTask(CDisplayApp owner, String path) {
		this.owner = owner;
		this.path = path;
	}
	
	@Override
	public final void run() {
		CDisplayApp.showMessage(owner, path);
	}
}
