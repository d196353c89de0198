package amadeus.tools;

/**
 * The code's own cipher for the strings it keeps in stored form (database accounts, dumps).
 * Its key and algorithm are not part of this code base, so both directions hand the stored
 * form back unchanged: the accounts are created under their stored forms.
 */
public class AmaCrypt {

  private static final AmaCrypt instance = new AmaCrypt();

  public static AmaCrypt getInstance() {
    return instance;
  }

  /**
   * Returns its input unchanged, including null.
   */
  public String decrypt(String text) {
    return text;
  }

  public String encrypt(String text) {
    return text;
  }
}
