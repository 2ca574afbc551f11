/*
 * States ECS assigns to each configured server; only ADDED servers receive broadcasts.
 */
package brasaBex;

public enum ServerStatus {
	ADDED, REMOVED, NONE, ERROR, REMOVING,
}
