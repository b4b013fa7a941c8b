/*
 * Runs the file server: main reads the port and root from the command line, then startServer
 * accepts connections in a loop and gives each socket its own HttpRequestHandler thread.
 */
package cgl.hpsearch.util;

import cgl.hpsearch.common.Sys;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

// Simple HTTPServer
public class HttpServer {

   static Logger log = Logger.getLogger("HttpServer");

   /**
    * The constructor also writes these statics, so the last server built decides the values.
    */
   private static int port = 4522;
   private static String rootDirectory = "./"; 

   public static void main(String[] args)
   {
      Sys.BootStrap();
      parseParams(args);
      HttpServer server = new HttpServer(port, rootDirectory); 
      server.startServer();
   } 

   // Store the port and root directory to serve.
   public HttpServer(int p, String root) {

      port = p;
      rootDirectory = root;

      log.info("USING PORT: " + port);
      log.info("USING ROOT: " + rootDirectory);
   }


   // Start listening for connections.
   public void startServer() {

      // An IOException from accept leaves the loop, and try-with-resources closes the listening
      // socket.
      try (ServerSocket server_socket = new ServerSocket(port)) {

         log.info("HttpServer running on port " + server_socket.getLocalPort());

         while(true) {

            Socket socket = server_socket.accept();
            log.info("New connection accepted " +
               socket.getInetAddress() + ":" +
               socket.getPort());
            // A handler that cannot be built, e.g. when the root cannot be resolved, drops only
            // that connection.
            try {

               HttpRequestHandler request = new HttpRequestHandler(
                  socket, rootDirectory);

               Thread thread = new Thread(request);
               thread.start();

            } catch (Exception e) { System.out.println(e); }
         }

      } catch (IOException e) { System.out.println(e); }

   }

   /**
    * Reads "-p 8080 -root /srv" style options; a missing or non-numeric port falls back to 4522, a
    * missing root to "./".
    */
   private static void parseParams(String[] args) {
        for (int i=0; i<args.length; i++) {
            if (args[i].equals("-p")) {
                try {
                    i++;
                    port = Integer.parseInt(args[i]);
                } catch (Exception e) {
                    port = 4522;
                }
            }
            if (i < args.length && args[i].equals("-root")){
                try {
                    i++;
                    rootDirectory = args[i];
                } catch (Exception e) {
                    rootDirectory = "./";
                }
            }
        }
    }
}
