/*
 * Domain object that describes a stock unit as a long measure plus a metric unit and a package
 * kind, each taken from a nested enum.
 */
package amadeus.branch.article;

import amadeus.common.DomainObject;

public interface StockArticleUnit extends DomainObject {

  public enum MetricUnit {
    piece, ml, cl, dl, l, g, kg
  }

  public enum Package {
    bottle, piece, pack
  }

  public long getMeasure();

  public void setMeasure(final long measure);

  public MetricUnit getUnit();

  public void setUnit(final MetricUnit unit);

  public Package getPackage();

  public void setPackage(final Package pkg);


}
