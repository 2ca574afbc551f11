package infrastructure;

/**
 * Tells the console user in one line what failed.
 */
public class ExceptionHandler {

	public static void Handle(Exception ex) {
		System.out.println("Error: " + ex.getMessage());
	}
}
