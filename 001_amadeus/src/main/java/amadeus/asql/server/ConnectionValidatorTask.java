package amadeus.asql.server;

import amadeus.authentication.GlobalAcfConnectionStatus;
import amadeus.common.ApplicationController;

import java.io.IOException;

/**
 * 
 * Checks the server connection during a Listening ASQL session.
 * 
 */
public class ConnectionValidatorTask extends Thread {
   private final AsqlProtocol owner;
   
   public ConnectionValidatorTask(final AsqlProtocol owner) {
      super(ConnectionValidatorTask.class.getSimpleName());
      this.owner = owner;
   }

   private boolean goOn = true;
   
   public void setGoOn(final boolean goOn) {
      this.goOn = goOn;
   }
   
   /**
    * @see java.lang.Thread#run()
    */
   @Override
   public void run() {
      if (owner.getAsqlSession() == null) {
         return;
      }
      while (goOn) {
         GlobalAcfConnectionStatus status = null;
         try {
            synchronized (owner.getAsqlSession()) {
               status = owner.getAsqlSession().getStatus();
            }
         } catch (final IllegalStateException exc) {
            try {
               owner.shutdown();
            } catch (final IOException iexc) {
               ApplicationController.getInstance().getEasyLogger().fatal(iexc, null);
            }
         } catch (final NullPointerException exc) {
            try {
               owner.shutdown();
            } catch (final IOException iexc) {
               ApplicationController.getInstance().getEasyLogger().fatal(iexc, null);
            }
         }
         if (status == GlobalAcfConnectionStatus.CLOSE) {
            try {
               ApplicationController.getInstance().getEasyLogger().info("asql", "Connection to {0} reset by server.", new Object[] {owner.getClient().getInetAddress()});
               owner.shutdown();
            } catch (final IOException e) {
               ApplicationController.getInstance().getEasyLogger().fatal(e, null);
            }
         }
         try {
            Thread.sleep(10000);
         } catch (final InterruptedException e) {
            e.printStackTrace();
         }
      }
   }
}
