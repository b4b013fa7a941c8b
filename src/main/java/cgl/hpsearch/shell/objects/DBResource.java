/*
 * Wraps a database connection as a script object that can either run SQL directly or be packaged
 * into a workflow step. jsConstructor or Connect sets the JDBC URI and opens the local
 * DBReadHandler, which runSQLQuery uses synchronously. getRequestSpec instead hands the URI, the
 * query text in SQLQuery and a generated result topic to a DBConnHandler proxy as XML. The id and
 * publish topic are generated at construction and can be overwritten through their script
 * properties before the resource is registered with a Flow.
 */
package cgl.hpsearch.shell.objects;

import cgl.hpsearch.common.UIDGenerator;
import cgl.hpsearch.common.objects.DBConnSpec;
import cgl.hpsearch.common.objects.RequestSpecification;
import cgl.hpsearch.engine.URIBindings.DBReadHandler;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class DBResource extends ScriptableObject implements Resource {
    
    static Logger log = Logger.getLogger("DBResource");
    private String jdbcURI;
    /**
     * Used only by runSQLQuery; getRequestSpec passes jdbcURI to the handler instead of this
     * reader.
     */
    private DBReadHandler dbq = new DBReadHandler();
    private String id;
    private String publish;
    private ResourcePort notify = new ResourcePort();
    private String SQLQuery;

    /*** Marks the zero-argument constructor for ScriptableObjects
     *@jsCCtor**/
    public DBResource(){
        
    }
    /*** JavaScript Constructor. Takes an optional string arg - the
     * JDBC connection URI
     *@jsCtor**/
    public static Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
        DBResource dbconn = new DBResource();
        // A missing or undefined argument leaves jdbcURI empty and opens no connection, so Connect
        // must supply it later.
        if (args.length != 0 && args[0]!=Context.getUndefinedValue()) {
               dbconn.jdbcURI = Context.toString(args[0]);
               dbconn.dbq.Connect(dbconn.jdbcURI);
        }
        else {
               dbconn.jdbcURI = "";
        }
        dbconn.id = UIDGenerator.getUID();
        // Each instance gets its own result topic, so separate query steps publish to separate
        // destinations.
        dbconn.publish = "topic:///CGL/WORKFLOW/DB-QUERY-RESULT/result_" + UIDGenerator.getUID();
        return dbconn;
    }
    public String getClassName() { return "DBResource";}
    
    public static void jsFunction_Connect(Context cx, Scriptable thisObj, Object[] args, Function funObj){
        DBResource dbconn = (DBResource)thisObj;
        // Arguments are cast to String, so the port must be passed from script as a string;
        // parseInt then throws NumberFormatException on non-numeric text.
        if (args.length == 1){
            String uri = (String)args[0];
            dbconn.jdbcURI = uri;
            dbconn.dbq.Connect(uri);
        }
        else if (args.length == 5){
            //host,port,tableName,username, password 
            String host = (String)args[0];
            int port = Integer.parseInt((String)args[1]);
            String tableName = (String)args[2];
            String username = (String)args[3];
            String password = (String)args[4];
            // the flow handler connects from this one URI
            dbconn.jdbcURI = "jdbc:mariadb://" + host + ":" + port + "/" + tableName + "?user=" + username + "&password=" + password;
            dbconn.dbq.Connect(host, port, tableName, username, password);
        }
        else {
          // Any other argument count changes nothing and only logs.
          log.error("Invalid argument");
        }
    }
    
    public static Object jsFunction_runSQLQuery(Context cx, Scriptable thisObj, Object[] args, Function funObj){
        String query = (String) args[0];
        log.info("Executing Query...");
        DBResource dbconn = (DBResource)thisObj;
        // Runs on the local reader and blocks until the result text comes back; it uses neither
        // SQLQuery nor the publish topic.
        return dbconn.dbq.executeToString(query);
    }
    
    
    //Resource interface functions
    
    public RequestSpecification getRequestSpec() {
        // Builds a fresh spec from the current field values on each call, so changes to SQLQuery
        // or publish made after a Flow has taken the spec are not seen by it.
        RequestSpecification f = new RequestSpecification();
        f.setId(id);
        DBConnSpec dbConnector = new DBConnSpec();
        dbConnector.setSource(jdbcURI);
        dbConnector.setDest(publish);
        dbConnector.setQuery(SQLQuery);
        f.setHandlerProxy("cgl.hpsearch.engine.handlers.DBConnHandler");
        // Connection details travel as DBConnSpec XML in the parameter, and the proxy class name
        // tells the engine which handler to load.
        f.setParameter(dbConnector.toXML());
        return f;
    }

    
    public String jsGet_id() { return id;}
    public void jsSet_id (String value) { id=value;}
    public Object jsGet_notify() { return notify; }
    /**
     * The value must be a ResourcePort; anything else fails the cast.
     */
    public void jsSet_notify(Object value) { notify = (ResourcePort)value; }
    public void jsSet_publish(String value) { publish = value; }
    public String jsGet_publish() { return publish; }
    public String jsGet_SQLQuery() { return SQLQuery;}
    public void jsSet_SQLQuery(String value) { SQLQuery = value;}
    public void usage() {System.out.println("\tDBConnection(connectionURI)");}
    public String getResourceID() { return id; }
    //End Resource interface functions
    
}
