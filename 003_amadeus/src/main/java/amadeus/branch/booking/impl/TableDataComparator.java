/*
 * Orders table data by ascending article id and puts entries without an article after all others;
 * two article-less entries count as equal.
 */
package amadeus.branch.booking.impl;

import amadeus.branch.booking.TableData;

import java.util.Comparator;

public class TableDataComparator implements Comparator<TableData>  {
  public TableDataComparator() {
  }

   @Override
   public int compare(TableData b1, TableData b2) {
     if(b1.getArticle() == null && b2.getArticle() == null)
       return 0;
     if(b1.getArticle() == null)
       return 1;
     if(b2.getArticle() == null)
       return -1;

     // compareTo on the boxed ids cannot overflow, unlike subtracting them.
     return Integer.valueOf(b1.getArticle().getId()).compareTo(Integer.valueOf(b2.getArticle().getId()));
   }

}
