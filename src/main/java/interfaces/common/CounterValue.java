/*
 * A single named counter and its reading.
 */
package interfaces.common;

public class CounterValue {
	public String name;
	public long value;

	public CounterValue(String name, long value) {
		this.name = name;
		this.value = value;
	}
}
