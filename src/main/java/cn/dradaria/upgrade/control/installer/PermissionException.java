/*
 * Checked exception carrying only a message, for reporting permission failures to callers.
 */
package cn.dradaria.upgrade.control.installer;

public class PermissionException extends Exception {

	private static final long serialVersionUID = -8713947214162841310L;

	public PermissionException(String message) {
		super(message);
	}
}
