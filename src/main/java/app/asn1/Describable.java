package app.asn1;

/**
 * Lets an implementing value supply a human-readable description of itself.
 */
public interface Describable {
	/**
	 * Returns a string describing the instance.
	 */
	String describe();
}
