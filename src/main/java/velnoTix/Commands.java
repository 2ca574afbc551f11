package velnoTix;

/**
 * Enum class which represents the different commands this server works for.
 */
public enum Commands {
	PUT, GET;
}
