/*
 * Serializable view of a connection strategy, giving its identity, name, connectivity mode and
 * failure timeout.
 */
package amadeus.types.strategies;

import java.io.Serializable;

public interface ConnectionStrategy extends Serializable {

	public enum Connectivity {

		ALWAYS_ON, ON_DEMAND
	}

	int getId();

	int getNumber();

	String getName();

	Connectivity getConnectivity();

	int getFailureTimeout();
}
