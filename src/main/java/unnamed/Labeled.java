/*
 * Lets a component expose its text label.
 */
package unnamed;

public interface Labeled {
	public String getLabel ();
}
