/*
 * Unchecked exception carrying either a message or a wrapped cause, plus an extra-information
 * string that defaults to empty. The nested subclasses each take only a message, so callers can
 * catch failures by the category the subclass names.
 */
package com.velvotro.android.sharing;

public class TwitterException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   /**
    * Empty by default, so the getter returns null only if null is passed to the setter.
    */
   private String additionalInfo = "";

   TwitterException(Exception e) {
      super(e);
      // With assertions enabled, wrapping another TwitterException fails here, so causes are not
      // wrapped twice.
      assert !(e instanceof TwitterException) : e;
   }

   public TwitterException(String message) {
      super(message);
   }

   public TwitterException(String message, String additionalInfo) {
      this(message);
      setAdditionalInfo(additionalInfo);
   }

   public String getAdditionalInfo() {
      return additionalInfo;
   }

   public void setAdditionalInfo(String additionalInfo) {
      this.additionalInfo = additionalInfo;
   }

   /**
    * The subclasses leave the extra information empty unless setAdditionalInfo is called.
    */
   public static class RateLimit extends TwitterException {

      private static final long serialVersionUID = 1L;

      public RateLimit(String message) {
         super(message);
      }
   }

   public static class E404 extends TwitterException {

      private static final long serialVersionUID = 1L;

      public E404(String message) {
         super(message);
      }
   }

   public static class E403 extends TwitterException {

      private static final long serialVersionUID = 1L;

      public E403(String message) {
         super(message);
      }
   }

   public static class E50X extends TwitterException {

      private static final long serialVersionUID = 1L;

      public E50X(String message) {
         super(message);
      }
   }

   public static class Timeout extends TwitterException {

      private static final long serialVersionUID = 1L;

      public Timeout(String message) {
         super(message);
      }
   }
}
