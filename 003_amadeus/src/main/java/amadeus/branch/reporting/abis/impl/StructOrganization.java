/*
 * Holds an organization's id, number and name, set directly or from one query result row.
 */
package amadeus.branch.reporting.abis.impl;

class StructOrganization {

  private int             id;

  private int             nummer;

  private String          name;

  /**
   * The column order here must match the array indexes the Object[] constructor reads: 0 id, 1
   * number, 2 name.
   */
  private static String   selcect = "id, number, name";

  static String getSelcect() {
    return selcect;
  }

  StructOrganization(int id, int nummer, String name) {
    this.id = id;
    this.nummer = nummer;
    this.name = name;
  }

  /**
   * Each value is turned into text first, so a null id or number becomes "null" and new Integer
   * throws NumberFormatException.
   */
  StructOrganization(Object[] line) {
    String tmpid = "" + line[0];
    this.id = new Integer(tmpid);
    String tmpnr = "" + line[1];
    this.nummer = new Integer(tmpnr);
    this.name = "" + line[2];
  }

  int getId() {
    return this.id;
  }

  void setId(int id) {
    this.id = id;
  }

  int getNummer() {
    return this.nummer;
  }

  void setNummer(int nummer) {
    this.nummer = nummer;
  }

  String getName() {
    return this.name;
  }

  void setName(String name) {
    this.name = name;
  }
}
