/*
 * Empty marker interface; implementing classes add no methods for it.
 */
package app.ui;

public interface ToolbarStateListener {
}
