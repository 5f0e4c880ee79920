package app.api.payload;

/**
 * Marker for payloads that can be serialized to JSON.
 */
public interface JsonSerializable {
}
