/*
 * Declares no members, so implementing it requires no methods.
 */
package app.background;

public interface UiMarker {
}
