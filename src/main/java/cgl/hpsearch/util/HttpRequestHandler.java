/*
 * Serves one client connection as a small HTTP/1.0 and 1.1 file server that answers GET requests
 * from a root directory. run loops once per request: parseRequestLine resets the per-request
 * fields and checks method, URI and version, parseHeaderLines reads headers and decides
 * persistence, processRequest opens the file or builds a directory listing, and sendOutput writes
 * status, headers and body. The steps share the instance fields, and errorNum carries the status
 * code from one step to the next, so they must run in that order. The loop repeats while the
 * connection is to be kept alive, then the socket is closed.
 */
package cgl.hpsearch.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

// Simple HTTPServer
class HttpRequestHandler implements Runnable  {

    static Logger log = Logger.getLogger("HttpRequestHandler");

    /**
     * Buffer size for draining request bodies (chars) and copying response bodies (bytes).
     */
    static final int SIZE = 1024;
    static final String CRLF = "\r\n";
    /**
     * Used as the number of entries of requestTypes that parseRequestLine searches, so GET is the
     * only method recognised.
     */
    static final int FUNC_IMPL = 1;
    static final int FUNC_NOT_IMPL = 0;

    // request method related values
    static final int GET = 0;
    /**
     * The index in this array becomes requestType, so GET must stay at index 0.
     */
    static final String requestTypes[]={"GET"};

    // request version
    static final int HTTP10 = 0;
    static final int HTTP11 = 1;

    // Request data
    int requestType;
    int requestVer;
    String uriHostName;
    String uriFullFileName;
    String hostHeader;
    String contentType;
    int contentLength;
    boolean connectHeader = false;
    /**
     * HTTP status code of the current request: init sets 200, each step that fails overwrites it,
     * and sendOutput picks the status line from it.
     */
    int errorNum;

    // Socket related data
    Socket socket;
    InputStream input;
    OutputStream output;
    BufferedReader br;

    // Response related data
    String serverLine;
    String statusLine;
    String contentTypeLine;
    String contentLengthLine;
    String persistConnection;
    String allowLine;
    InputStream entityBody;
    long entityLength;

    // misc
    boolean willPersist = true;
    boolean local = true;
    String destHost;
    int destPort;
    String destPath;

    File root;
    String rootDir;
    /**
     * Set when reading the request line throws; run then leaves its loop without sending a
     * response.
     */
    boolean connectionFailed = false;
        
    // Constructor
    public HttpRequestHandler(Socket socket, String rootDirectory) throws Exception {

        this.socket=socket; 

        input = socket.getInputStream();
        output = socket.getOutputStream();
        br = new BufferedReader(new InputStreamReader(socket.getInputStream()));

        root = new File(rootDirectory);
        rootDir = rootDirectory;

        // The canonical root path is what parseRequestLine compares each requested path against;
        // getCanonicalPath can throw, which makes the constructor fail.
        System.out.println("ROOT PATH: " + root.getCanonicalPath()); 
        init();
    } 

    // Reset the per-request fields to default values
    private void init() {
 
        // Runs at the start of every request so no header, body or status from an earlier request
        // on the same connection reaches the next one; willPersist and connectionFailed are not
        // touched.
        serverLine=null;
        statusLine=null;
        persistConnection=null;
        contentTypeLine=null;
        contentLengthLine=null;
        allowLine=null;
        connectHeader=false;
        requestType=-1;
        requestVer=-1;	
        uriHostName=null;
        uriFullFileName=null;
        hostHeader=null;
        contentType=null;
        contentLength=-1;
        errorNum = 200;
        local=true;
        destHost=null;
        destPort=80;
        destPath=null;
        entityBody=null;
        entityLength=0;
    }

    // Run this thread
    public void run() {
        // Each pass handles one request; a request-line error always closes the connection after
        // the response, while a header error keeps it open only if a declared body can be skipped
        // first.
        do {
            try {
                parseRequestLine();
                if(errorNum!=200)
                    {
                        // Bad request line: answer and close the connection
                        willPersist=false;
                    } 
                else  {
                    // Parse the headers
                    errorNum=parseHeaderLines();
                    if(errorNum!=200) {
                        if(willPersist&&contentLength!=-1) {
                            // Discard the request body
                            int chunk=SIZE;
                            int bytesRead=0; 

                            char rBuf[] = new char[SIZE];
                            // Drains the declared body so the next request line starts at the
                            // right place: at most SIZE at a time, never past the body, and stops
                            // early at end of stream.
                            for(int left=contentLength; left > 0; left -= bytesRead) {
                                bytesRead = br.read(rBuf,0,Math.min(chunk,left)); 

                                if(bytesRead==-1) { 
                                    break;   
                                }
                            } 
                        } else {
                            willPersist=false;
                        } 
                    } else {
                        processRequest();
                        // The request line could not be read, so no response is written and
                        // control goes straight to terminateConnection.
                        if(connectionFailed) {
                            break;
                        }
                    }
                }
                sendOutput();
            } catch(Exception e) {
                // An exception thrown before sendOutput, such as a non-numeric Content-Length,
                // means no response is written for that request and the connection is closed.
                willPersist = false;
                log.error("", e);
                errorNum=400;

            }

        } while (willPersist); 

        terminateConnection();
    }

    // Parse the first http request line
    private void parseRequestLine() throws Exception {

        // Initialize all request fields
        String token=null;
        String requestLine=null;
        init();

        // read request line
        try {

            requestLine = br.readLine();

        } catch(Exception e1) { 

            log.warn("Could not read: " + e1.getMessage());

            connectionFailed = true;
            return;
        }

        log.debug(requestLine);  

        // A null line means the client closed its side of the stream.
        if(requestLine==null) {

            errorNum=400;
            return;
        }

        if(requestLine.equals("")) {

            errorNum = 400;
            return;	
        } 

        // line breakup;
        StringTokenizer st=new StringTokenizer(requestLine);
        StringTokenizer uriST;

        // Method, URI and version must all be present: "GET /a.txt HTTP/1.1" gives three tokens,
        // while a path containing a raw space gives four and is rejected.
        if(st.countTokens()!=3) {

            errorNum = 400;
            return;			 
        }

        // request type next
        token=st.nextToken(); 

        // requestType keeps the -1 set by init when nothing matches, e.g. for POST.
        for(int count=0; count<FUNC_IMPL; count++) {

            if(token.equals(requestTypes[count])) {

                requestType=count;
                break;
            }
        } 

        if(requestType==-1) {

            errorNum=400;
            return;		  
        } 

        token=st.nextToken();

        uriST=new StringTokenizer(token," \t\f");

        if(uriST.countTokens()!=1) {
            errorNum=400;
            return;	  
        } 

        // Either an absolute URI or a plain path:
        // http://machine/path or
        // /path
        if(!token.equals("/")) {
            // check for http in request
            uriST=new StringTokenizer(token,"/");

            if(uriST.nextToken().equalsIgnoreCase("http:")) {			 

                uriHostName = uriST.nextToken();

                uriFullFileName = "";
                // FULL URI: e.g. http://localhost:4552/XYZ
                while(uriST.hasMoreTokens()) {
                    uriFullFileName=uriFullFileName + "/" + uriST.nextToken();
                }
                if(uriFullFileName==null)
                    uriFullFileName="/";
            }
            else
                {
                    // local request
                    uriFullFileName=token;
                }	     
        } else {
            uriFullFileName="/";
        }

        try {
            // The path arrives percent-encoded
            uriFullFileName = URLDecoder.decode(uriFullFileName.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            errorNum = 400;
            return;
        }

        log.debug("Requested URI: " + uriFullFileName); 

        try {
            // Reject paths that resolve outside the root directory
            File checkFile = new File(rootDir + "/" + uriFullFileName);

            // Both paths are canonical, so "." and ".." segments are resolved before comparing:
            // with root "/srv", "/docs/../a.txt" becomes "/srv/a.txt" and passes, while "/../etc"
            // becomes "/etc" and gets 403. Adding the separator stops a sibling such as "/srv2"
            // from matching the prefix "/srv".
            String rootPath = root.getCanonicalPath();
            String checkPath = checkFile.getCanonicalPath();
            if (!checkPath.equals(rootPath)
                    && !checkPath.startsWith(rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator)) {
                errorNum = 403;
                return;
            }
        } catch (Exception e) {
            errorNum = 403;
        }

        // get request version
        token=st.nextToken();

        StringTokenizer verST=new StringTokenizer(token,"/");

        if(!verST.nextToken().equals("HTTP")) {
            errorNum=400;
            return;				  
        } 

        // "HTTP/1.1" splits into "HTTP" and "1.1"; a bare "HTTP" has no second token, so nextToken
        // throws and run ends the connection.
        String verString=verST.nextToken();

        if(verString.equals("1.1"))
            {
                requestVer = HTTP11;
            }
        else if(verString.equals("1.0"))
            requestVer = HTTP10;
        else
            {
                errorNum=400;
                return;
            }
    }

    // Parse the rest of the http header
    private int parseHeaderLines() {

        int errVal=200;//no error
        boolean allHeadersParsed = true;
        String token=null;
        String headerLine=null;
        boolean headerParsed=false;

        while(true) {
            headerParsed = false;
            try {
                headerLine = br.readLine();
            } catch (Exception e) {
                errVal=400;
                break;
            }

            if(headerLine==null)
                break;

            // End of stream or the blank line ends the header block.
            if(headerLine.equals(""))
                break;

            StringTokenizer headST=new StringTokenizer(headerLine);

            // Headers are matched case-insensitively on their first whitespace-separated word
            // including the colon, so "Content-Length: 42" sets contentLength to 42 but
            // "Content-Length:42" is not recognised; a missing value makes nextToken throw, a
            // non-numeric length makes parseInt throw, and both reach run's handler.
            token=headST.nextToken();
            if(token.equalsIgnoreCase("Content-Length:")) {
                contentLength=Integer.parseInt(headST.nextToken());
                headerParsed=true;
            }

            if(token.equalsIgnoreCase("Content-Type:")) {
                contentType = headST.nextToken();
                headerParsed=true;
            }

            if(token.equalsIgnoreCase("Host:")) {	
                hostHeader=headST.nextToken(); 
                headerParsed=true;
            }

            // Values other than Keep-Alive and Close leave willPersist as it is but still count as
            // a Connection header for the HTTP/1.0 rule below.
            if(token.equalsIgnoreCase("Connection:")) { 
                String connect=headST.nextToken();

                if(connect.equalsIgnoreCase("Keep-Alive")){
                    willPersist=true;
                }

                if(connect.equalsIgnoreCase("Close")){ 
                    willPersist=false;
                } 

                connectHeader = true;

            }
            allHeadersParsed &= headerParsed;

        }
        // An HTTP/1.1 request without a Host header is rejected with 400.
        if(requestVer==HTTP11 && hostHeader==null && errVal==200) {
            errVal=400;
        } 

        // An HTTP/1.0 client that sent no Connection header has its connection closed after this
        // response.
        if(requestVer==HTTP10 && connectHeader==false) {
            willPersist=false;
        }

        return errVal;
    }

    private void processRequest() {

        // Every processed request gets this Server header, even when the GET ends as a 404.
        serverLine = "Server: Simple HTTPServer" + CRLF;

        switch(requestType) {

        case GET: {


            //Read the requested file
            // This is the same path that parseRequestLine already checked against the root.
            File checkFile = new File(rootDir + "/" + uriFullFileName);
            try {
                if (checkFile.isDirectory()) {
                    // Build an HTML listing of the directory

                    if (!uriFullFileName.endsWith("/")) {
                        // The trailing slash lets each link be the directory path plus the entry
                        // name, e.g. "/docs" and "a.txt" give "/docs/a.txt".
                        uriFullFileName = uriFullFileName + "/";
                    } 
                    contentTypeLine = "Content-Type: text/html" + CRLF;
                    String data = "<HTML><HEAD><style>body { font-family:Trebuchet ms; font-size: 10pt; }</style><TITLE>Directory of " + escapeHtml(uriFullFileName) + "</TITLE></HEAD><BODY><H3>Directory of " + escapeHtml(uriFullFileName) + "</H3>";

                    // If the directory cannot be listed, listFiles returns null and reading its
                    // length throws, which the outer catch turns into 404.
                    File[] fileList = checkFile.listFiles();
                    int fileCount = fileList.length;

                    String line = fileCount + " items<p>";
                    line = line + "<table border='0' width='600' cellspacing='0' cellpadding='5'><tr bgcolor=\"#9999ff\"><td><b style='color:white'><span size='12pt'>N</span>AME</b></td><td><b style='color:white'><span size='12pt'>T</span>YPE</b></td><td><b style='color:white'><span size='12pt'>S</span>IZE (bytes)</b></td></tr>";

                    data = data + line;

                    for (int counter=0; counter<fileCount; counter++) {
                            // Links are absolute, built from this socket's local host name and
                            // port, and both the href and the visible name are HTML-escaped.
                            line = "<tr><td><a href=\"http://" + socket.getLocalAddress().getHostName() + ":" + socket.getLocalPort() + escapeHtml(uriFullFileName + fileList[counter].getName()) + "\">" + escapeHtml(fileList[counter].getName()) + "</a></td>";

                            if (fileList[counter].isDirectory()) {
                                line = line + "<td><b>DIR</b></td><td></td>";
                            } else {
                                line = line + "<td></td><td>" + fileList[counter].length() + "</td></tr>";
                            }
                            data = data + line;
                    } 

                    data = data + "</table><hr width='30%' align='left' color='#9999ff' size='2'/>";

                    data = data + "<span style='font-size: 10pt; font-weight:bold'>HPSearch: HTTP based File Browser</span>";
                    data=data + "</BODY></HTML>";

                    // The length comes from the encoded bytes rather than the string, so
                    // Content-Length matches what writeBytes sends.
                    byte[] dataBytes = data.getBytes();
                    entityBody = new ByteArrayInputStream(dataBytes);
                    entityLength = dataBytes.length;	      
                    break;
                } else {

                    log.debug("Trying to open a file : " + uriFullFileName);


                    try {
                        // sendOutput closes this stream after copying it; the file's length
                        // becomes Content-Length.
                        entityBody = new FileInputStream(rootDir + "/" + uriFullFileName);

                        entityLength = checkFile.length();
                        log.debug("File Length: " + entityLength);

                        contentTypeLine = "Content-type: " +
                            contentType( uriFullFileName ) + CRLF;

                    } catch (Exception e) {
                        // When the file cannot be opened entityBody stays null, so sendOutput
                        // substitutes its generated 404 page.
                        errorNum = 404;
                    }

                }
            } catch (Exception e) {
                errorNum = 404;
                entityBody = null;
            }          
            break;	
        }
        default:
            errorNum=400; 
            break;
        }

    } 

    // Send the response
    private void sendOutput() 
    {
        // A code without a case leaves statusLine null and no status line is written; this class
        // itself produces 200, 400, 403 and 404.
        switch(errorNum) {
        case 100: statusLine = "HTTP/1.1 100 Continue" + CRLF; break;
        case 200: statusLine = "HTTP/1.1 200 OK" + CRLF; break;
        case 201: statusLine = "HTTP/1.1 201 Created" + CRLF; break;
        case 204: statusLine = "HTTP/1.1 204 No Content" + CRLF; break;
        case 207: statusLine = "HTTP/1.1 207 Multi-Status" + CRLF; break;
        case 400: statusLine = "HTTP/1.1 400 Bad Request" + CRLF; break;
        case 403: statusLine = "HTTP/1.1 403 Forbidden" + CRLF;break;
        case 404: statusLine = "HTTP/1.1 404 File not found" + CRLF; break;
        case 405: statusLine = "HTTP/1.1 405 Method not allowed" + CRLF; break;
        case 409: statusLine = "HTTP/1.1 409 Conflict" + CRLF; break;
        case 412: statusLine = "HTTP/1.1 412 Precondition Fail" + CRLF; break;
        case 422: statusLine = "HTTP/1.1 422 Unprocessable Entity" + CRLF; break;
        case 500: statusLine = "HTTP/1.1 500 Internal Server Error" + CRLF; break;
        case 501: statusLine = "HTTP/1.1 501 Not Implemented" + CRLF; break;
        case 502: statusLine = "HTTP/1.1 502 Bad Gateway" + CRLF; break;
        case 503: statusLine = "HTTP/1.1 503 Service Unavailable" + CRLF; break;
        case 504: statusLine = "HTTP/1.1 504 Gateway Timeout" + CRLF; break;
        case 507: statusLine = "HTTP/1.1 507 Insufficient Storage" + CRLF; break;
        }

        // Errors and 204 responses that have no body of their own get a small HTML page showing
        // the status line.
        if(errorNum>=400   ||
           errorNum==204
           )
            {
                if(entityBody==null)
                    {
                        contentTypeLine = "Content-Type: text/html" + CRLF;			
                        String data = "<HTML><HEAD><TITLE> " + statusLine + " </TITLE>" + "<style>" + "body { font-family:Trebuchet ms; font-size: 12pt; }" + "</style>" +   "</HEAD>" + "<BODY><H1> " + statusLine + " <H1>" + "</BODY></HTML>";

                        entityBody = new ByteArrayInputStream(data.getBytes());
                        entityLength = data.length();
                    }
            }

        // Content-Length is sent only when there is a body; entityLength is the file length, the
        // listing's byte count or the error page length.
        if(contentLengthLine == null && entityBody != null) {

            this.contentLengthLine="Content-Length: " + entityLength + CRLF; 
                
        }

        // Tells the client whether run will read another request on this socket.
        if(willPersist==true)
            persistConnection= "Connection: Keep-Alive" + CRLF;
        else
            persistConnection= "Connection: Close" + CRLF;
		
        // try writing response
        try {

            // write status line
            if(statusLine!=null) {
                // Headers go out in a fixed order: status, Server, Allow, Connection,
                // Content-Type, Content-Length, then the blank line and the body.
                output.write(statusLine.getBytes());
                log.info(statusLine);
            }

            // write server line
            if(serverLine!=null)
                output.write(serverLine.getBytes());

            // write Allow line
            if(allowLine!=null)
                output.write(allowLine.getBytes());

            // write persist connection status
            if(persistConnection!=null)
                output.write(persistConnection.getBytes());

            // write Cotent-Type
            if(contentTypeLine!=null)
                output.write(contentTypeLine.getBytes());

            // write Cotent-Length
            if(contentLengthLine!=null)
                output.write(contentLengthLine.getBytes());

            // Write a CRLF
            output.write(CRLF.getBytes()); 

            // write the entity body
            if(entityBody!=null) {
                try {
                    writeBytes(entityBody, output);
                } finally {
                    // The body stream is closed even if copying fails, which releases an open
                    // file.
                    entityBody.close();
                }
            }

        } catch (IOException e) { }
    }

    // All done with this connection, close it
    private void terminateConnection() {	
        // Output and reader are closed before the socket; exceptions are ignored.
        try {
            output.close();
            br.close();
            socket.close();
        } catch (Exception e) { }
    }

    // Write bytes from stream r to stream o
    private void writeBytes(InputStream r, OutputStream o) throws IOException {

        byte[] b = new byte[SIZE];
        int n = 0;

        // Copies in chunks of up to SIZE bytes until end of stream; neither stream is closed here.
        while ((n = r.read(b)) != -1) { 
            o.write(b,0,n);
        }

    }

    // Encode text for inclusion in HTML content and attribute values
    private static String escapeHtml(String s) {
        // Replaces the five characters that are special in HTML text and quoted attributes, e.g.
        // a<b & "c" becomes a&lt;b &amp; &quot;c&quot;; a null argument throws.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // Identify the Mime Type
    private String contentType( String fileName ) {
        // Suffixes are matched case-sensitively, so "photo.JPG" is sent as
        // application/octet-stream.
        if ( fileName.endsWith( ".htm" ) || fileName.endsWith( ".html" ) ) 
            return( "text/html" );
        else if ( fileName.endsWith( ".jpg" ) ||  fileName.endsWith( ".jpeg" ) ) 
            return( "image/jpeg" );
        else if ( fileName.endsWith( ".gif" ) ) 
            return( "image/gif" );
        else if ( fileName.endsWith( ".txt" ) ) 
            return( "text/plain" );
        else
            return( "application/octet-stream" );
    }

}
