/** Общий кэш; бой сбрасывает его при создании */
public class Cache {
	/**
	 * Static, so it outlives every single screen until something sets it again.
	 */
	static Object current;
}
