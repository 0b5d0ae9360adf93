package galmevel.viewController;

import android.view.KeyEvent;
import android.view.View;

/**
 * A screen part built in code. The constructor does nothing: a subclass sets its fields and
 * calls init itself.
 */
public abstract class ViewController {

	public abstract void init();

	public abstract View getView();

	/**
	 * True when the key was handled.
	 */
	public abstract boolean onKeyEvent(KeyEvent event);

	public abstract void setVisible(boolean visible);
}
