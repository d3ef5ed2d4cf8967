package extensions.epson.ers;

/**
 * ERS does not know the device, or the customer may not access it.
 */
public class ERSDeviceNotFound extends Exception {
	private static final long serialVersionUID = 1L;

	public ERSDeviceNotFound(String message) {
		super(message);
	}
}
