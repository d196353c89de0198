/*
 * Declares a link between two profiles with its roles and a Direction. The Direction is NOTSET,
 * runs from the first profile to the second, runs from the second to the first, or runs both ways.
 */
package amadeus.crm.relation;

import amadeus.common.ApplicationContext;
import amadeus.crm.profile.Profile;
import amadeus.crm.role.RelationRole;

import java.util.Collection;

public interface ProfileProfileRelation extends Profile {
  
  public Profile getProfile1(ApplicationContext appctx);
  public Profile getProfile2(ApplicationContext appctx);
  public Collection <RelationRole> getRoles();
  public Direction getDirection();
  public void detDirection(Direction direction);
  
  public static enum Direction {
    NOTSET, ONE_TO_TWO, TWO_TO_ONE, BIDIRECTIONAL
  }
  
}
