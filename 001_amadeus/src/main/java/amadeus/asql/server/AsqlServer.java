package amadeus.asql.server;

import amadeus.biz.session.AsqlAuthenticator;
import amadeus.biz.session.AsqlAuthenticatorRemote;
import amadeus.biz.session.AsqlSession;
import amadeus.biz.session.AsqlSessionRemote;
import amadeus.biz.session.ServerCleanUpManager;
import amadeus.common.ApplicationController;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ServerSocketFactory;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * The ASQL Server. The Servlet listens on port DEFAULT_PORT and spawns a {@link AsqlProtocol} thread for each connection.
 * 
 */
public class AsqlServer extends HttpServlet {
   private static final long serialVersionUID = 1L;
   private static final int DEFAULT_PORT = 2212;
   private AmadeusSocket amadeusSocket = null;
   
   static {
      ServerCleanUpManager.cleanUp();
   }

   @Override
   public void init() throws ServletException {
      super.init();
      final ServletConfig servletConfig = getServletConfig();
      if (null != servletConfig) {
         final String port = servletConfig.getInitParameter("asqlprotocol.port");
         if (null != port) {
            try {
               amadeusSocket = new AmadeusSocket(this, Integer.parseInt(port));
            } catch (NumberFormatException e) {
               e.printStackTrace();
            }
         }
      }
      if (null == amadeusSocket) {
         amadeusSocket = new AmadeusSocket(this);
      }
      amadeusSocket.start();
   }

   /**
    * @see javax.servlet.GenericServlet#destroy()
    */
   @Override
   public void destroy() {
      if (amadeusSocket != null && amadeusSocket.isAlive()) {
         amadeusSocket.done();
      }
      super.destroy();
   }


   /**
    * @return a new ASQL session
    */
   public AsqlSessionRemote getAsqlSession() {
      return new AsqlSession();
   }

   public AsqlAuthenticatorRemote getAsqlAuthenticator() {
      return new AsqlAuthenticator();
   }

   /**
    * 
    * The Socket Listener
    * 
    */
   public static class AmadeusSocket extends Thread {
      private AsqlServer asqlServer = null;
      private int port = DEFAULT_PORT;
      
      public AmadeusSocket(final AsqlServer asqlServer) {
         this(asqlServer, DEFAULT_PORT);
      }
      
      /**
       * @param asqlServer
       * @param port 
       */
      public AmadeusSocket(final AsqlServer asqlServer, final int port) {
         super(AmadeusSocket.class.getSimpleName());
         this.asqlServer = asqlServer;
         this.port = port;
         setDaemon(true);
      }
      
      /**
       * @see java.lang.Thread#run()
       */
      public void run() {
         try {
            startSocket();
         } catch (final IOException exc) {
            exc.printStackTrace();
         }
      }
      
      private boolean isDone = false;
      
      public void done() {
         isDone = true;
         try {
            serverSocket.close();
         } catch (final IOException e) {
            e.printStackTrace();
         }
      }
         
      private final ServerSocketFactory ssf = ServerSocketFactory.getDefault();
      private ServerSocket serverSocket = null;
      private void startSocket() throws IOException {
         try {
            ApplicationController.getInstance().getEasyLogger().info("asql", "ASQL Server started.", null);
            serverSocket = ssf.createServerSocket(port);
            while (!isDone) {
               try {
                  final Socket client = serverSocket.accept();
                  new AsqlProtocol(client, asqlServer);
               } catch (final SocketException e) {
               } catch (final NullPointerException e) {
               }
            }
         } catch (final BindException exc) {
            exc.printStackTrace();
         }
      }
   }

   /**
    * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   @Override
   protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
      resp.getWriter().write("Amadeus SQL Socket is ");
      if (amadeusSocket != null && amadeusSocket.isAlive() && amadeusSocket.serverSocket != null && !amadeusSocket.serverSocket.isClosed()) {
         resp.getWriter().write("up and running.");
      } else {
         resp.getWriter().write("down.");
      }
   }
}
