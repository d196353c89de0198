package amadeus.branch;

import amadeus.authentication.GlobalAcf;
import amadeus.common.DomainObject;

/**
 * An ACF instance.
 */
public interface AcfInstance
    extends DomainObject {

  /**
   * Is the ACF the root configuration?
   */
  public boolean isRoot();

  /**
   * Infrastructure this ACF belongs to
   */
  public String getInfrastructureConfig();

  /**
   * Get the global configuration this ACF belongs to.
   */
  public GlobalAcf getGlobalAcf();

  /**
   * Get the parent of this ACF in the hierarchy.
   */
  public AcfInstance getParentAcf();

}
