/*
 * Defers a toast: run shows the string resource id through CDisplayApp.showToastResource using the
 * stored owner.
 */
package app.content;

public final class ShowToastRunnable implements Runnable {
	public final int id;
	
	public final CDisplayApp owner;
	
	public ShowToastRunnable(CDisplayApp owner, int id) {
		this.owner = owner;
		this.id = id;
	}
	
	@Override
	public final void run() {
		CDisplayApp.showToastResource(owner, id);
	}
}
