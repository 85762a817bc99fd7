/*
 * A box whose subclass implements access as both getter and setter; get and set are final wrappers
 * that call it with the flag false or true.
 */
package dk.pelvovia.utility;

/**
 * Make it possible to simulate call by reference with simple types by having an object being allocated. 
 */

public abstract class Pointer<Type> {
	/**
	 * Get the value of the underlying simple type
	 */
	public final Type get() {
		return access(null, false);
	}
	
	/**
	 * Set the value of the underlying simple type
	 * @return the given value
	 */
	public final<T extends Type> T set(T x) {
		// Returns x typed as its own subtype, so a set can be used inside an expression.
		access(x, true);
		return x;
	}
	
	/**
	 * Get/Set the value of the underlying simple type, depending on the flag
	 */
	public abstract Type access(Type x, boolean set);

}
