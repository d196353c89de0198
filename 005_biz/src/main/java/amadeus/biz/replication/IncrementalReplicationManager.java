/*
 * Marker subtype of ReplicationManager that adds no methods.
 */
package amadeus.biz.replication;

public interface IncrementalReplicationManager extends ReplicationManager {
}
