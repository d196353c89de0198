/*
 * Marker subtype of ReplicationManager that adds no methods.
 */
package amadeus.biz.replication;

public interface FullReplicationManager extends ReplicationManager {
}
